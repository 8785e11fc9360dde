/*
 * Settings bean read by NoiseFilterImpl, NoiseStore and each new Noises. Every field has a default
 * except storeBase, which must be set to an existing directory before NoiseStore.init.
 */
package com.evvavo.html.dust;

public class NoisedConfig {

	private String storeBase; // 持久化存储的地址
	private int maxNoisePerNs = 1000; // 每个namespace最多存储的可疑噪声字符串的数量
	private int maxNoisesInRam = 1000; // 最多同时存在于内存中的收集namespace的数量
	/**
	 * Number of threads in the pool that writes evicted namespaces to the store.
	 */
	private int persisteThreads = 3;
	private long newNoiseMaxAliveTime = 5 * 60 * 1000; // 新的key加入，在多长时间里还归类为noise.避免所有新key都归为noise被过早删除.
	private int minAccessCountBeforeNoise = 5;	// 至少访问多少次才能变为noise以被查询.
	private long maxIdleTime = 15 * 60 * 1000; // 至少15分钟没有使用过的Noises对象被从内存中持久化到磁盘
	/**
	 * Cache size passed to the Berkeley DB environment, in bytes: 20 * 1024 * 1024 is 20 MiB.
	 */
	private long bdbCacheSize = 20 * 1024 * 1024;
	
	public String getStoreBase() {
		return storeBase;
	}

	public void setStoreBase(String storeBase) {
		this.storeBase = storeBase;
	}

	public int getMaxNoisePerNs() {
		return maxNoisePerNs;
	}

	public void setMaxNoisePerNs(int maxNoisePerNs) {
		this.maxNoisePerNs = maxNoisePerNs;
	}

	public int getMaxNoisesInRam() {
		return maxNoisesInRam;
	}

	public void setMaxNoisesInRam(int maxNoiseInRam) {
		this.maxNoisesInRam = maxNoiseInRam;
	}

	public int getPersisteThreads() {
		return persisteThreads;
	}

	public void setPersisteThreads(int persisteThreads) {
		this.persisteThreads = persisteThreads;
	}

	public long getNewNoiseMaxAliveTime() {
		return newNoiseMaxAliveTime;
	}

	public void setNewNoiseMaxAliveTime(long newNoiseMaxAliveTime) {
		this.newNoiseMaxAliveTime = newNoiseMaxAliveTime;
	}

	public int getMinAccessCountBeforeNoise() {
		return minAccessCountBeforeNoise;
	}

	public void setMinAccessCountBeforeNoise(int minAccessCountBeforeNoise) {
		this.minAccessCountBeforeNoise = minAccessCountBeforeNoise;
	}

	/**
	 * Used both as the period of the scheduled flush and as the age, counted from creation, a
	 * namespace must reach before that flush writes it.
	 */
	public long getMaxIdleTime() {
		return maxIdleTime;
	}

	public void setMaxIdleTime(long maxIdleTime) {
		this.maxIdleTime = maxIdleTime;
	}

	public long getBdbCacheSize() {
		return bdbCacheSize;
	}

	public void setBdbCacheSize(long bdbCacheSize) {
		this.bdbCacheSize = bdbCacheSize;
	}
}

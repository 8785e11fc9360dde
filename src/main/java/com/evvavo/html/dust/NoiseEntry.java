/*
 * Holds the per-key record that Noises keeps for one string: how often it was seen, when it was
 * last seen, and whether it has reached the access count that makes it noise. updateIfNotNoise
 * sets the noise flag once. getIndex gives the score that Noises sorts by when it trims a
 * namespace, and the entries with the lowest scores are removed first. Equality depends only on
 * the key.
 */
package com.evvavo.html.dust;

import java.io.Serializable;

/**
 * 记录每个key的信息，包含: 
 * <ul>
 * <li>key值
 * <li>是否为noise
 * <li>访问次数
 * <li>最近一次访问的时间
 * </ul>
 * <b>非线程安全</b>
 *
 */
public class NoiseEntry implements Serializable {
	private static final long serialVersionUID = -7229106146859717653L;
	
	private String key;
	private boolean noise;
	private int accessedCount;
	private long lastAccess;
	private long newNoiseMaxAliveTime; // 新的key加入，在多长时间里还归类为noise.避免所有新key都归为noise被过早删除.
	
	/**
	 * The flag only ever goes from false to true. With a threshold of 5, the call that brings the
	 * count to 5 sets it.
	 */
	public void updateIfNotNoise(int minAccessCountBeforeNoise) {
		if(noise)
			return;
		
		if(accessedCount >= minAccessCountBeforeNoise) {
			noise = true;
		}
	}
	
	/**
	 * 获取关键字的客观指数,指数越高，成为noise的可能性越大.
	 */
	public double getIndex(long cur) {
		long elapsed = cur - lastAccess;
		
		// A key seen once and idle longer than its grace period gets a very small score. With
		// count 1, 600000 ms elapsed and a 300000 ms period, the score is 0.1 * 1000 / 600000,
		// about 0.00017. By contrast, a key with 5 accesses and 2000 ms elapsed scores 10000.
		if(accessedCount == 1 && elapsed > newNoiseMaxAliveTime) {
			// 如果是新增加的key，避免直接被归为noise再被删除
			return (accessedCount * 0.1) * (1000.0f/elapsed);
		}
		
		return  accessedCount * elapsed;
	}
	
	
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public boolean isNoise() {
		return noise;
	}
	public void setNoise(boolean noise) {
		this.noise = noise;
	}
	public int getAccessedCount() {
		return accessedCount;
	}
	public void setAccessedCount(int accessedCount) {
		this.accessedCount = accessedCount;
	}
	public long getLastAccess() {
		return lastAccess;
	}
	public void setLastAccess(long lastAccess) {
		this.lastAccess = lastAccess;
	}

	public long getNewNoiseMaxAliveTime() {
		return newNoiseMaxAliveTime;
	}

	public void setNewNoiseMaxAliveTime(long newNoiseMaxAliveTime) {
		this.newNoiseMaxAliveTime = newNoiseMaxAliveTime;
	}
	
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("key:\"").append(key).append("\",");
		sb.append("noise:").append(noise).append(",");
		sb.append("accessedCount:").append(accessedCount).append(",");
		sb.append("lastAccess:").append(lastAccess);
		sb.append("}");
		return sb.toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NoiseEntry other = (NoiseEntry) obj;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		return true;
	}
}

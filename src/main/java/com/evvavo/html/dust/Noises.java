/*
 * Tracks, for one namespace, every key seen through filterNoise in a NoiseEntry and reports which
 * keys have been seen often enough to count as noise. A newly seen key is also recorded in tempSet
 * with its arrival time. tinyClean drops such keys when they are not seen again within
 * newNoiseMaxAliveTime. fullClean trims the map once it outgrows maxElementSize. Both cleanups run
 * after every filterNoise call.
 */
package com.evvavo.html.dust;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 存储和维护一个namespace下所有的key的信息.
 *
 */
public class Noises {
	
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	private String ns;
	private long createTime;
	private int maxElementSize;
	private long newNoiseMaxAliveTime; //新的key加入，在多长时间里还归类为noise.避免所有新key都归为noise被过早删除.
	private int minAccessCountBeforeToNoise;
	
	private Map<String, NoiseEntry> map = new ConcurrentHashMap<>();
	/**
	 * Time each key was first seen, kept only until a second counted access removes it.
	 */
	private Map<String, Long> tempSet = new ConcurrentHashMap<>();
	
	public void setNs(String ns) {
		this.ns = ns;
	}
	public String getNs() {
		return ns;
	}
	
	public int size() {
		return map.size();
	}
	
	public void addEntry(NoiseEntry entry) {
		map.put(entry.getKey(), entry);
	}
	
	public void setMaxElementSize(int maxElementSize) {
		this.maxElementSize = maxElementSize;
	}
	
	public void setNewNoiseMaxAliveTime(long newNoiseMaxAliveTime) {
		this.newNoiseMaxAliveTime = newNoiseMaxAliveTime;
	}
	
	public int getMinAccessCountBeforeToNoise() {
		return minAccessCountBeforeToNoise;
	}
	public void setMinAccessCountBeforeToNoise(int minAccessCountBeforeToNoise) {
		this.minAccessCountBeforeToNoise = minAccessCountBeforeToNoise;
	}
	
	public long getCreateTime() {
		return createTime;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	
	public Collection<NoiseEntry> getNoiseEntries () {
		return map.values();
	}
	
	/**
	 * With statistic false nothing is counted or added, but the cleanups still run. A key is
	 * reported only from the access after it reaches the threshold, because the flag is read
	 * before the count rises. With the default of 5, calls 1 to 5 return nothing for a key and the
	 * sixth returns it.
	 */
	public List<String> filterNoise(Collection<String> keys, boolean statistic) {
		if(keys == null || keys.isEmpty())
			return Collections.emptyList();
		
		List<String> result = new ArrayList<>();
		for(String key: keys) {
			NoiseEntry entry = map.get(key);
			if(statistic) {
				if(entry != null) {
					if(entry.isNoise()) {
						result.add(key);
					}
					
					entry.setAccessedCount(entry.getAccessedCount() + 1);
					entry.setLastAccess(System.currentTimeMillis());
					entry.updateIfNotNoise(minAccessCountBeforeToNoise);
					tempSet.remove(key);
				} else {
					entry = new NoiseEntry();
					entry.setKey(key);
					long cur = System.currentTimeMillis();
					entry.setLastAccess(cur);
					entry.setAccessedCount(1);
					entry.setNoise(false);
					entry.setNewNoiseMaxAliveTime(newNoiseMaxAliveTime);
					map.put(key, entry);
					tempSet.put(key, cur);
				}
			} else if(entry != null && entry.isNoise()) {
				result.add(key);
			}
		}
		
		tinyClean();
		fullClean();
		
		logger.info("entry size:{} for key:{}", map.size(), ns);
		return result;
	}
	
	public String toJson() {
		StringBuilder json = new StringBuilder();
		json.append("[");
		for(Map.Entry<String, NoiseEntry> entry: map.entrySet()) {
			json.append(entry.getValue().toJson()).append(",");
		}
		// Drops the trailing comma; an empty map gives [].
		if(json.length() > 1)
			json.setLength(json.length() - 1);
		json.append("]");
		
		return json.toString();
	}
	
	private synchronized void tinyClean() {
		long cur = System.currentTimeMillis();
		for(Iterator<String> iterator = tempSet.keySet().iterator();iterator.hasNext();) {
			String key = iterator.next();
			Long t = tempSet.get(key);
			// Another filterNoise call may have removed the key since it was iterated.
			if(t != null && cur - t >= newNoiseMaxAliveTime) {
				iterator.remove();
				map.remove(key);
			}
		}
	}
	
	/**
	 * When the map exceeds maxElementSize, entries are sorted by getIndex in ascending order and
	 * removed from the lowest until at most 85% remain. With 1000 allowed and 1001 held, 151
	 * entries are removed, leaving 850.
	 */
	private synchronized void fullClean() {
		if(map.size() <= maxElementSize)
			return;
		
		logger.info("start full clean for ns:{}", ns);
		
		List<NoiseEntry> list = new ArrayList<NoiseEntry>(map.values());
		
		Collections.sort(list, new Comparator<NoiseEntry>() {
			// One timestamp for the whole sort keeps each entry's score fixed across comparisons.
			private long cur = System.currentTimeMillis();
			
			@Override
			public int compare(NoiseEntry e1, NoiseEntry e2) {
				// Compares by sign rather than casting the difference to int, which would turn
				// gaps smaller than 1 into 0.
				double a = e1.getIndex(cur) - e2.getIndex(cur);
				if(a>0)
					return 1;
				
				if(a<0) 
					return -1;
				
				return 0;
			}
		});
		
		Iterator<NoiseEntry> iterator = list.iterator();
		
		int size = map.size();
		int deleted = 0;
		while(size > maxElementSize * 0.85) {
			NoiseEntry entry = iterator.next();
			tempSet.remove(entry.getKey());
			map.remove(entry.getKey());
			size--;
			deleted++;
		}
		
		logger.info("remove {} elements for key:{}", deleted, ns);
	}
	
}

/*
 * Counts namespace lookups and how many of them were served from RAM. AtomicIntegers let lookup
 * threads update the counts without locking.
 */
package com.evvavo.html.dust;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 统计整体的缓存命中率
 *
 */
public class NoisedStat {
	
	private AtomicInteger totalRequest = new AtomicInteger(0);
	private AtomicInteger hits = new AtomicInteger(0);
	
	public void hitCache(boolean hit) {
		totalRequest.incrementAndGet();
		if(hit) {
			hits.incrementAndGet();
		}
	}
	
	/**
	 * Returns 0 before any lookup rather than dividing by zero.
	 */
	public double getCacheHitRate() {
		if(totalRequest.get() == 0)
			return 0;
		
		return hits.get()*1.0/totalRequest.get();
	}
	
	public int getTotalRequest() {
		return totalRequest.get();
	}
	
	public int hitCache() {
		return hits.get();
	}
}

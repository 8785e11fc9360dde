/*
 * Checks the hit rate before any lookup, after one miss, and after one miss and one hit.
 */
package com.evvavo.html.dust;

import org.junit.Assert;
import org.junit.Test;

public class NoisedStatTest {

	@Test
	public void test() {
		NoisedStat stat = new NoisedStat();
		
		Assert.assertEquals(0.0, stat.getCacheHitRate(), 0.001);
		
		stat.hitCache(false);
		Assert.assertEquals(0.0, stat.getCacheHitRate(), 0.001);
		stat.hitCache(true);
		Assert.assertEquals(0.5, stat.getCacheHitRate(), 0.001);
	}
	
}

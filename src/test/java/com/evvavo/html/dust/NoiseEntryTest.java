/*
 * Prints the score of a key seen once, read four minutes after its last access, with no grace
 * period set.
 */
package com.evvavo.html.dust;

import org.junit.Test;

public class NoiseEntryTest {

	@Test
	public void testGetIndex() {
		NoiseEntry entry = new NoiseEntry();
		
		long cur = System.currentTimeMillis();
		
		entry.setLastAccess(cur);
		entry.setKey("#1");
		entry.setAccessedCount(1);
		System.out.println(entry.getIndex(cur+4*60*1000));
	}
	
	
	
}

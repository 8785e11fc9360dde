/*
 * Opens and closes a store under /tmp. It then writes a namespace of ten entries, reopens the
 * store, and checks that the ten entries are read back.
 */
package com.evvavo.html.dust;

import org.junit.Assert;
import org.junit.Test;

public class NoiseStoreTest {

	@Test
	public void test() {
		NoisedConfig config = new NoisedConfig();
		config.setStoreBase("/tmp");
		
		NoiseStore store = new NoiseStore(config);
		
		store.init();
		
		store.close();
	}
	
	@Test
	public void test2() {
		NoisedConfig config = new NoisedConfig();
		config.setStoreBase("/tmp");
		
		NoiseStore store = new NoiseStore(config);
		
		store.init();
		
		Noises e = new Noises();
		e.setNs("#1");
		e.setMaxElementSize(1000);
		for(int i=0;i<10;i++) {
			NoiseEntry entry = new NoiseEntry();
			entry.setAccessedCount(i);
			entry.setKey("##" + i + System.currentTimeMillis());
			entry.setLastAccess(System.currentTimeMillis());
			entry.setNoise(true);
			e.addEntry(entry);
		}
		
		store.update(e.getNs(), e);
		
		// Closing and reopening shows that the record was kept on disk after the deferred-write
		// database closed.
		store.close();
		store.init();

		Noises nos = store.get(e.getNs());
		Assert.assertNotNull(nos);
		Assert.assertEquals(10, nos.size());
		
		store.close();
	}
	
	
}

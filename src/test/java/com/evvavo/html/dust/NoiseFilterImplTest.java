/*
 * Tests a filter that counts, per namespace, how often each key is seen and reports keys as noise
 * once they have been seen enough times. The tests cover the threshold, queries that leave the
 * counts unchanged, and namespaces that are dropped from RAM and later read back from disk. They
 * also cover the LRU map's eviction queue, what close and init do, and how the new-key time window
 * works.
 */
package com.evvavo.html.dust;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NoiseFilterImplTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private List<String> keys = Arrays.asList("nav", "footer");

	/**
	 * Each call gets its own fresh subfolder of the rule's root, so namespaces stored by one test
	 * never reach another.
	 */
	private NoiseFilterImpl open(int maxNoisesInRam) throws IOException {
		NoisedConfig cfg = new NoisedConfig();
		cfg.setStoreBase(folder.newFolder().getPath());
		cfg.setMaxNoisesInRam(maxNoisesInRam);
		NoiseFilterImpl filter = new NoiseFilterImpl(cfg);
		filter.init();
		return filter;
	}

	@Test
	public void testReportedAfterThreshold() throws IOException {
		NoiseFilterImpl filter = open(10);
		// The default threshold is 5: the 5th call makes the keys noise, the 6th reports them.
		for (int i = 0; i < 5; i++) {
			Assert.assertEquals(Collections.emptyList(), filter.findNoise("site", keys));
		}
		Assert.assertEquals(keys, filter.findNoise("site", keys));
		// Counts are kept per namespace, so the first call for "other" reports nothing.
		Assert.assertEquals(Collections.emptyList(), filter.findNoise("other", keys));
		filter.close();
	}

	@Test
	public void testCleanQuery() throws IOException {
		NoiseFilterImpl filter = open(10);
		for (int i = 0; i < 5; i++) {
			filter.findNoise("site", Arrays.asList("nav"));
		}
		// With false as the third argument, the test expects only "nav" back, and the checks below
		// show that this call neither adds "new" nor raises the count of "nav" past 5.
		Assert.assertEquals(Arrays.asList("nav"), filter.findNoise("site", Arrays.asList("nav", "new"), false));
		Noises noises = filter.findNoiseByNs("site");
		Assert.assertEquals(1, noises.size());
		Assert.assertEquals(5, noises.getNoiseEntries().iterator().next().getAccessedCount());
		filter.close();
	}

	@Test
	public void testEvictedNamespaceReloaded() throws Exception {
		// With room for only 2 namespaces, adding "a" and "b" after "site" leaves "site" as the
		// eldest, so it is evicted.
		NoiseFilterImpl filter = open(2);
		for (int i = 0; i < 5; i++) {
			filter.findNoise("site", keys);
		}
		filter.findNoise("a", keys);
		filter.findNoise("b", keys);
		// Lets the persist threads write "site" and drop it from RAM.
		Thread.sleep(1000);
		// Misses are total requests minus cache hits. One more miss after the next call shows that
		// "site" came from disk, not RAM, yet its counts survived.
		int misses = filter.getStat().getTotalRequest() - filter.getStat().hitCache();
		Assert.assertEquals(keys, filter.findNoise("site", keys));
		Assert.assertEquals(misses + 1, filter.getStat().getTotalRequest() - filter.getStat().hitCache());
		filter.close();
	}

	@Test(timeout = 3000)
	public void testEvictionQueuesEachEldestOnceAndDoesNotWait() {
		LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>(2);
		// Both the map and the queue hold 2. Putting "c" evicts "a" and putting "d" evicts "b", so
		// the queue fills exactly, in eviction order, and the timeout catches any put that blocks.
		LRUMap map = new LRUMap(2, queue);
		for (String key : Arrays.asList("a", "b", "c", "d")) {
			map.put(key, new Noises());
		}
		Assert.assertEquals(Arrays.asList("a", "b"), new ArrayList<>(queue));
	}

	@Test(timeout = 3000)
	public void testCloseEndsPersistThreads() throws IOException {
		// The timeout fails the test if close waits on persist threads that never end.
		open(10).close();
	}

	@Test
	public void testCloseStoresNamespacesInRam() throws IOException {
		NoiseFilterImpl filter = open(10);
		for (int i = 0; i < 5; i++) {
			filter.findNoise("site", keys);
		}
		filter.close();
		NoisedConfig cfg = new NoisedConfig();
		// The only subfolder is the one open created, so the new filter reads what close wrote.
		cfg.setStoreBase(folder.getRoot().listFiles()[0].getPath());
		filter = new NoiseFilterImpl(cfg);
		filter.init();
		Assert.assertEquals(keys, filter.findNoise("site", keys));
		filter.close();
	}

	/**
	 * The test expects init to throw a RuntimeException when the store base directory does not
	 * exist.
	 */
	@Test(expected = RuntimeException.class)
	public void testInitOnMissingDir() {
		NoisedConfig cfg = new NoisedConfig();
		cfg.setStoreBase(new File(folder.getRoot(), "missing").getPath());
		new NoiseFilterImpl(cfg).init();
	}

	@Test
	public void test() throws InterruptedException {
		NoisedConfig cfg = new NoisedConfig();
		cfg.setStoreBase("/tmp/");
		cfg.setPersisteThreads(2);
		cfg.setMaxNoisePerNs(1000);
		cfg.setMaxNoisesInRam(10);
		// A new-key window of 1000 ms is shorter than the 2000 ms sleep below.
		cfg.setNewNoiseMaxAliveTime(1000);
		
		NoiseFilterImpl filter = new NoiseFilterImpl(cfg);
		filter.init();
		
		String namespace = "aaaa";
		// Five calls raise each key's count from 1 to 5.
		filter.findNoise(namespace, Arrays.asList("#1", "#2", "#3", "#4"));
		filter.findNoise(namespace, Arrays.asList("#1", "#2", "#3", "#4"));
		filter.findNoise(namespace, Arrays.asList("#1", "#2", "#3", "#4"));
		filter.findNoise(namespace, Arrays.asList("#1", "#2", "#3", "#4"));
		filter.findNoise(namespace, Arrays.asList("#1", "#2", "#3", "#4"));
		
		Thread.sleep(2000);
		
		// The second call took the keys out of the new-key set, so sleeping past the 1000 ms
		// window does not let tinyClean drop #3 or #4, and all four remain.
		filter.findNoise(namespace, Arrays.asList("#1", "#2"));
		
		Noises  noises = filter.findNoiseByNs(namespace);
		System.out.println(noises.toJson());
		
		Assert.assertNotNull(noises);
		Assert.assertEquals(4, noises.getNoiseEntries().size());
	}

	
}

package com.evvavo.html.dust;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class NoiseFilterImplTest {

	@Test
	public void test() throws InterruptedException {
		NoisedConfig cfg = new NoisedConfig();
		cfg.setStoreBase("/tmp/");
		cfg.setPersisteThreads(2);
		cfg.setMaxNoisePerNs(1000);
		cfg.setMaxNoisesInRam(10);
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

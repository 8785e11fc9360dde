/*
 * Checks that NoisesConverter turns a populated Noises into non-empty bytes, and that parsing
 * those bytes gives back the namespace and the number of entries.
 */
package com.evvavo.html.dust;

import org.junit.Assert;
import org.junit.Test;

public class NoisesConverterTest {

    @Test
    public void testToBytes() {
        NoisedConfig cfg = new NoisedConfig();
        // After parsing, the size limit comes from this config value of 2000, not from the 1000
        // set on the entity.
        cfg.setMaxNoisePerNs(2000);
        NoisesConverter converter = new NoisesConverter(cfg);
        Noises e = new Noises();
        e.setNs("#1");
        e.setMaxElementSize(1000);
        for (int i = 0; i < 1000; i++) {
            NoiseEntry n = new NoiseEntry();
            n.setAccessedCount(i);
            // Keys built from the clock alone can repeat within one millisecond, so this test
            // checks only that bytes come out, not how many entries they hold.
            n.setKey("##" + System.currentTimeMillis());
            n.setLastAccess(System.currentTimeMillis());
            n.setNoise(true);
            e.addEntry(n);
        }
        byte[] bytes = converter.toBytes(e);
        Assert.assertNotNull(bytes);
        Assert.assertTrue(bytes.length > 0);
        System.out.println(bytes.length);
    }

    @Test
    public void testPrase() {
        int size = 100;
        NoisedConfig cfg = new NoisedConfig();
        cfg.setMaxNoisePerNs(2000);
        NoisesConverter converter = new NoisesConverter(cfg);
        Noises e = new Noises();
        e.setNs("#1");
        e.setMaxElementSize(1000);
        for (int i = 0; i < size; i++) {
            NoiseEntry n = new NoiseEntry();
            n.setAccessedCount(i);
            // Putting the loop index in each key keeps all 100 keys distinct, and the size check
            // at the end depends on that.
            n.setKey("##" + i + System.currentTimeMillis());
            n.setLastAccess(System.currentTimeMillis());
            n.setNoise(true);
            e.addEntry(n);
        }
        byte[] bytes = converter.toBytes(e);
        Assert.assertNotNull(bytes);
        Assert.assertTrue(bytes.length > 0);
        // The namespace and the entry count are the only values compared after the round trip.
        Noises nos = converter.parse(bytes);
        Assert.assertNotNull(nos);
        Assert.assertEquals("#1", nos.getNs());
        Assert.assertEquals(size, nos.size());
    }

    @Test
    public void test() {
        NoisedConfig cfg = new NoisedConfig();
        cfg.setMaxNoisePerNs(2000);
        NoisesConverter converter = new NoisesConverter(cfg);
        Noises e = new Noises();
        e.setNs("#1");
        e.setMaxElementSize(1000);
        for (int i = 0; i < 1000; i++) {
            NoiseEntry n = new NoiseEntry();
            n.setAccessedCount(i);
            // Keys made from the index alone give 1000 distinct entries, the count expected back
            // after parsing.
            n.setKey("##" + i);
            n.setLastAccess(System.currentTimeMillis());
            n.setNoise(true);
            e.addEntry(n);
        }
        byte[] bytes = converter.toBytes(e);
        Assert.assertNotNull(bytes);
        Assert.assertTrue(bytes.length > 0);
        Noises nn = converter.parse(bytes);
        Assert.assertNotNull(nn);
        Assert.assertNotNull(nn.getNoiseEntries());
        Assert.assertEquals(1000, nn.getNoiseEntries().size());
    }
}

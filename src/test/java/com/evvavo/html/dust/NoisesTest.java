/*
 * Exercises the cleanup that Noises performs through filterNoise. The tests cover expiry of
 * entries older than the alive time, trimming when the size limit is reached, concurrent calls on
 * one instance, and the JSON form of an entry.
 */
package com.evvavo.html.dust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Assert;
import org.junit.Test;

public class NoisesTest {
    @Test
    public void testTinyClean() throws Exception {
        int size = 500;
        Noises noises = new Noises();
        // With a 3000 ms alive time and a 3000 ms sleep, the test expects the next call to drop
        // all 500 earlier keys and keep only the new one, so the size ends at 1.
        noises.setNewNoiseMaxAliveTime(3000);
        noises.setMaxElementSize(size * 2);
        List<String> ss = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            ss.add("####" + i);
        }
        noises.filterNoise(ss, true);
        Assert.assertEquals(size, 500);
        Thread.sleep(3000);
        noises.filterNoise(Arrays.asList(new String[]{"#####"}), true);
        Assert.assertEquals(1, noises.size());
    }

    @Test
    public void testTinyCleanWhileOtherCallsRemoveKeys() throws Exception {
        final Noises noises = new Noises();
        noises.setMaxElementSize(1000);
        // With no new-key window every call drops the keys that another call has just added.
        final List<String> keys = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            keys.add("####" + i);
        }
        // An exception in a worker thread is stored here, because a throw inside run does not fail
        // the test by itself.
        final AtomicReference<Throwable> error = new AtomicReference<>();
        List<Thread> threads = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            threads.add(new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < 2000; i++) {
                            noises.filterNoise(keys, true);
                        }
                    } catch (Throwable e) {
                        error.set(e);
                    }
                }
            }));
        }
        for (Thread thread : threads) {
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // All four threads have been joined by this point, so an error from any of them is visible
        // here.
        Assert.assertNull(error.get());
    }

    @Test
    public void testFullClean() throws Exception {
        int size = 500;
        Noises noises = new Noises();
        // An alive time of 3000000 ms keeps the entries from expiring during the test, so only the
        // size limit can remove them.
        noises.setNewNoiseMaxAliveTime(3000000);
        noises.setMaxElementSize(size);
        List<String> ss = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            ss.add("####" + i);
        }
        noises.filterNoise(ss, true);
        Assert.assertEquals(size, 500);
        // This one extra key goes past the limit of 500, and the test expects the collection to be
        // cut to 85% of it: 500 * 0.85 = 425.0, so 425 entries remain.
        noises.filterNoise(Arrays.asList(new String[]{"#####"}), true);
        Assert.assertEquals(Double.valueOf(size * 0.85).intValue(), noises.size());
    }

    @Test
    public void testToJson() {
        Noises noises = new Noises();
        // The noise flag is left unset here, and the expected JSON shows it as false.
        NoiseEntry entry = new NoiseEntry();
        entry.setKey("nav");
        entry.setAccessedCount(3);
        entry.setLastAccess(42);
        noises.addEntry(entry);
        Assert.assertEquals("[{key:\"nav\",noise:false,accessedCount:3,lastAccess:42}]", noises.toJson());
    }
}

/*
 * Gives each namespace a Noises object kept in an LRUMap, loaded from NoiseStore or built fresh on
 * a miss, and asks it to pick out the noise among the given strings. init must run before use: it
 * opens the store, starts the persist threads, and schedules a periodic flush of long-lived
 * namespaces. The persist threads take the keys that the LRUMap queues on eviction and write them
 * out. mutex guards every access to the LRUMap, and a striped lock per namespace orders loading,
 * building and writing of the same namespace. close stops the threads, writes every namespace
 * still in RAM and closes the store.
 */
package com.evvavo.html.dust;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoiseFilterImpl implements NoiseFilter {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private NoisedConfig config;

	private LRUMap noiseMap;
	private NoiseStore noiseStore;
	private LinkedBlockingQueue<String> storeQueue;

	private ExecutorService persisteExecutor;
	private ScheduledExecutorService idleNoisesChecker;

	/**
	 * Guards noiseMap. The map is a LinkedHashMap in access order, so even a get reorders it.
	 */
	private Object mutex = new Object();

	private Object[] locks;
	private NoisedStat stat;

	public NoiseFilterImpl(NoisedConfig config) {
		this.config = config;

		// With capacity 100, an eviction inside LRUMap is deferred while 100 keys are waiting to
		// be written.
		this.storeQueue = new LinkedBlockingQueue<String>(100);
		this.noiseMap = new LRUMap(config.getMaxNoisesInRam(), storeQueue);
		this.noiseStore = new NoiseStore(config);

		persisteExecutor = Executors.newFixedThreadPool(config.getPersisteThreads());
		idleNoisesChecker = Executors.newSingleThreadScheduledExecutor();

		stat = new NoisedStat();

		initLocks(config.getMaxNoisesInRam());
	}

	private void initLocks(int maxInRam) {
		// One lock per 20 namespaces in RAM, kept between 15 and 50. The default of 1000 gives 50,
		// and 200 gives 10, which is raised to 15.
		int lockSize = maxInRam / 20;
		if (lockSize < 15)
			lockSize = 15;
		else if (lockSize > 50)
			lockSize = 50;

		this.locks = new Object[lockSize];
		for (int i = 0; i < lockSize; i++) {
			this.locks[i] = new Object();
		}
	}

	@Override
	public void init() {
		noiseStore.init();

		for (int i = 0; i < config.getPersisteThreads(); i++) {
			persisteExecutor.execute(new Runnable() {
				@Override
				public void run() {
					logger.info("start one persiste thread");
					while (!Thread.currentThread().isInterrupted()) {
						try {
							// take blocks until the LRUMap queues an evicted key. That namespace
							// is then written and dropped from RAM.
							String key = storeQueue.take();
							flushNoises(key, true);
						} catch (InterruptedException e) {
							e.printStackTrace();
							break;
						} catch (Exception e) {
							logger.error("", e);
						}
					}
				}
			});
		}

		// The first run is 30 s after init, then every maxIdleTime ms. Each run writes the
		// namespaces created at least maxIdleTime ago without removing them, then syncs the store.
		idleNoisesChecker.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				logger.info("start schedule flush noises.");

				try {
					flushNoises(config.getMaxIdleTime());
					noiseStore.flush();
				} catch (Exception e) {
					logger.error("schedule flush noise error.", e);
				}
			}
		}, 30 * 1000, config.getMaxIdleTime(), TimeUnit.MILLISECONDS);

	}

	private Object getLock(String namespace) {
		// The lock depends only on the characters, so one namespace always maps to the same
		// lock. For example, "aaaa" gives 4 * 97 = 388, and 388 % 15 = 13, the 14th lock.
		char[] chars = namespace.toCharArray();
		int sum = 0;
		for (char c : chars) {
			sum += c;
		}

		return locks[sum % locks.length];
	}

	/**
	 * Reads once under mutex alone. On a miss, under the namespace lock, it reads again, then
	 * loads from the store, and builds a new namespace only when the store has nothing. Only a
	 * store load is counted as a miss in stat; a newly built namespace is not counted.
	 */
	public Noises findNoiseByNs(String namespace) {
		Noises noises = null;

		synchronized (mutex) {
			noises = noiseMap.get(namespace);
		}

		if (noises != null) {
			stat.hitCache(true);
			return noises;
		}

		Object lock = getLock(namespace);
		synchronized (lock) {
			// Another thread may have loaded or built it while this one waited for the lock.
			synchronized (mutex) {
				noises = noiseMap.get(namespace);
			}
			if (noises != null) {
				stat.hitCache(true);
				return noises;
			}

			noises = noiseStore.get(namespace);

			if (noises == null) {
				noises = buildNew(namespace);
			} else {
				synchronized (mutex) {
					noiseMap.put(namespace, noises);
				}
				stat.hitCache(false);
			}
		}

		return noises;
	}

	private Noises buildNew(String key) {
		Noises noises = new Noises();
		noises.setNs(key);
		noises.setMaxElementSize(config.getMaxNoisePerNs());
		noises.setNewNoiseMaxAliveTime(config.getNewNoiseMaxAliveTime());
		noises.setMinAccessCountBeforeToNoise(config.getMinAccessCountBeforeNoise());
		noises.setCreateTime(System.currentTimeMillis());
		synchronized (mutex) {
			noiseMap.put(key, noises);
		}

		return noises;
	}

	@Override
	public List<String> findNoise(String namespace, Collection<String> list) {
		return findNoise(namespace, list, true);
	}

	@Override
	public List<String> findNoise(String namespace, Collection<String> list, boolean statistic) {
		Noises noises = findNoiseByNs(namespace);
		if (noises != null) {
			return noises.filterNoise(list, statistic);
		}

		return Collections.emptyList();
	}

	/**
	 * Collects the keys under mutex first and then writes each one outside it. This way the
	 * namespace locks taken by the per-key flush are never acquired while mutex is held.
	 */
	private void flushNoises(long aliveTime) {
		long cur = System.currentTimeMillis();
		List<String> flushNoises = new ArrayList<>();
		synchronized (mutex) {
			for (Map.Entry<String, Noises> entry : noiseMap.entrySet()) {
				if (cur - entry.getValue().getCreateTime() >= aliveTime) {
					flushNoises.add(entry.getKey());
				}
			}
		}

		for (String key : flushNoises) {
			flushNoises(key, false);
		}
	}

	/**
	 * The persist threads call this with removeFromRam true; the scheduled and closing flushes
	 * call it with false.
	 */
	public void flushNoises(String key, boolean removeFromRam) {
		Noises noises;
		synchronized (mutex) {
			noises = noiseMap.get(key);
		}

		if (noises == null) {
			logger.error("not find noise for key:{}", key);
			return;
		}

		Object lock = getLock(key);
		synchronized (lock) {
			// A namespace whose write failed stays in RAM, so that it is not lost.
			if (noiseStore.update(key, noises) && removeFromRam) {
				synchronized (mutex) {
					noiseMap.remove(key);
				}
			}
		}
		logger.info("flush to disk for key:{}", key);
	}

	@Override
	public NoisedStat getStat() {
		return stat;
	}

	@Override
	public void close() {
		idleNoisesChecker.shutdown();
		persisteExecutor.shutdownNow();

		try {
			// Waits at most 5 s for the persist threads and the scheduled flush, so that no write
			// is underway when the namespaces still in RAM are written and the store closes.
			persisteExecutor.awaitTermination(5, TimeUnit.SECONDS);
			idleNoisesChecker.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// An alive time of 0 selects every namespace in RAM, because no createTime is later than
		// now.
		flushNoises(0);
		noiseStore.close();

	}

}

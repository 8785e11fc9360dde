package com.evvavo.html.dust;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

/**
 * 简单的LRUMap操作，大小超限后将最近最少使用的Noises对象移除。<br><b>非线程安全。</b>
 * 
 *
 */
public class LRUMap extends LinkedHashMap<String, Noises> {
	/**
	 * LRUMap evicts the least recently accessed namespace and hands its key to the queue, which
	 * writes it out. Entries are only accessed under the caller's mutex.
	 */
	private static final long serialVersionUID = 2731384461050211533L;
	private int maxElementsInRam;
	private BlockingQueue<String> queue;

	public LRUMap(int maxElementsInRam, BlockingQueue<String> queue) {
		// The access-order flag is true, so every get moves an entry to the tail and the eldest
		// entry is the least recently used.
		super(maxElementsInRam, 0.75f, true);
		this.maxElementsInRam = maxElementsInRam;
		this.queue = queue;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<String, Noises> eldest) {
		// Eviction begins once size reaches maxElementsInRam. The entry stays in the map: the
		// persist thread writes it to the store, then removes it. A queued entry is moved to the
		// tail, so the next put queues the next eldest instead of the same one again. Puts run
		// under the caller's locks, which the persist threads also need, so a full queue is not
		// waited for: the entry stays and a later put queues it.
		if (size() < maxElementsInRam)
			return false;

		if (queue.offer(eldest.getKey()))
			get(eldest.getKey());
		return false;
	}

}

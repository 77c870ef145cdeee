/*
 * Bounded map that drops its least recently accessed entry whenever an insertion pushes its size
 * past capacity.
 */
package cg.cz.server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * drzi nejvyse capacity polozek, pri preplneni vypadne nejdele nepouzita
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;
	private final int capacity;

	public LRUCache(int capacity) {
		// Access order (true) makes reads reorder entries, so eviction follows last use.
		super(16, 0.75f, true);
		this.capacity = capacity;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > this.capacity;
	}
}

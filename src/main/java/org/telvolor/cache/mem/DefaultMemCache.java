package org.telvolor.cache.mem;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Thread-safe memory map bounded by the sum of sizeOf(value) over its entries; the least recently
 * used entries go first when it is over maxSize. An entry expires when maxLifetime > 0 and
 * create + maxLifetime < now; expired entries read as absent. Every removal (remove, clear,
 * eviction, expiry) is reported to onRemove after the entry has left the map and outside the
 * map's lock, so onRemove may call back into this map.
 */
public class DefaultMemCache<K, V> extends AbstractMap<K, V> {
	/**
	 * Weight of a value that is not Cacheable.
	 */
	private static final int DEFAULT_SIZE = 16;

	private final Object lock = new Object();
	/** Access order: the first entry is the least recently used one. */
	private final LinkedHashMap<K, Item<V>> map = new LinkedHashMap<K, Item<V>>(16, .75f, true);
	private final int maxSize;
	private volatile long maxLifetime;
	private int currentSize;
	private long lastClean;

	private static final class Item<V> {
		final V value;
		final int size;
		final long create;
		long lastAccess;
		int useCount;

		Item(V value, int size, long create, long lastAccess) {
			this.value = value;
			this.size = size;
			this.create = create;
			this.lastAccess = lastAccess;
		}
	}

	public DefaultMemCache(int maxSize, long maxLifetime) {
		this.maxSize = maxSize;
		this.maxLifetime = maxLifetime;
		this.lastClean = System.currentTimeMillis();
	}

	/**
	 * A lifetime of zero or less means entries never expire.
	 */
	public void setMaxLifetime(long maxLifetime) {
		this.maxLifetime = maxLifetime;
	}

	private boolean isExpired(Item<V> item, long now) {
		long lifetime = maxLifetime;
		return lifetime > 0 && item.create + lifetime < now;
	}

	/**
	 * Weight of a value: getCachedSize() for a Cacheable, a small constant otherwise.
	 */
	protected int sizeOf(Object value) {
		return value instanceof Cacheable ? ((Cacheable) value).getCachedSize() : DEFAULT_SIZE;
	}

	/**
	 * Called for every entry that leaves the map, after it left and outside the map's lock.
	 */
	protected void onRemove(Object key, V data, int useCount, long create, long lastAccess) {
	}

	private void notifyRemoved(List<Map.Entry<Object, Item<V>>> removed) {
		for (Map.Entry<Object, Item<V>> e : removed) {
			Item<V> item = e.getValue();
			onRemove(e.getKey(), item.value, item.useCount, item.create, item.lastAccess);
		}
	}

	@Override
	public V get(Object key) {
		long now = System.currentTimeMillis();
		Item<V> item;
		synchronized (lock) {
			item = map.get(key);
			if (item == null)
				return null;
			if (!isExpired(item, now)) {
				item.useCount++;
				item.lastAccess = now;
				return item.value;
			}
			map.remove(key);
			currentSize -= item.size;
		}
		onRemove(key, item.value, item.useCount, item.create, item.lastAccess);
		return null;
	}

	@Override
	public V put(K key, V value) {
		return put(key, value, System.currentTimeMillis());
	}

	/**
	 * Stores value as created at create, so it expires create + maxLifetime. A null value removes
	 * the key. Returns the previous value unless it had expired.
	 */
	public V put(K key, V value, long create) {
		if (value == null)
			return remove(key);
		long now = System.currentTimeMillis();
		Item<V> item = new Item<V>(value, sizeOf(value), create, now);
		Item<V> old;
		boolean over;
		boolean clean;
		synchronized (lock) {
			old = map.put(key, item);
			if (old != null)
				currentSize -= old.size;
			currentSize += item.size;
			over = currentSize > maxSize;
			// Expired entries are swept when space is short, and otherwise once per lifetime.
			clean = maxLifetime > 0 && (over || now - lastClean >= maxLifetime);
		}
		if (clean)
			cleanExpired();
		if (over)
			trimToSize(maxSize);
		return old == null || isExpired(old, now) ? null : old.value;
	}

	@Override
	public V remove(Object key) {
		Item<V> item;
		synchronized (lock) {
			item = map.remove(key);
			if (item == null)
				return null;
			currentSize -= item.size;
		}
		onRemove(key, item.value, item.useCount, item.create, item.lastAccess);
		return isExpired(item, System.currentTimeMillis()) ? null : item.value;
	}

	@Override
	public void clear() {
		List<Map.Entry<Object, Item<V>>> removed;
		synchronized (lock) {
			if (map.isEmpty())
				return;
			removed = new ArrayList<Map.Entry<Object, Item<V>>>(map.size());
			for (Map.Entry<K, Item<V>> e : map.entrySet())
				removed.add(new SimpleImmutableEntry<Object, Item<V>>(e.getKey(), e.getValue()));
			map.clear();
			currentSize = 0;
		}
		notifyRemoved(removed);
	}

	/**
	 * Drops every expired entry. Entries are taken out first and reported to onRemove afterwards.
	 */
	protected void cleanExpired() {
		long now = System.currentTimeMillis();
		List<Map.Entry<Object, Item<V>>> removed = new ArrayList<Map.Entry<Object, Item<V>>>();
		synchronized (lock) {
			lastClean = now;
			Iterator<Map.Entry<K, Item<V>>> itr = map.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<K, Item<V>> e = itr.next();
				if (isExpired(e.getValue(), now)) {
					itr.remove();
					currentSize -= e.getValue().size;
					removed.add(new SimpleImmutableEntry<Object, Item<V>>(e.getKey(), e.getValue()));
				}
			}
		}
		notifyRemoved(removed);
	}

	/**
	 * Evicts least recently used entries until the total size is at most target.
	 */
	private void trimToSize(int target) {
		List<Map.Entry<Object, Item<V>>> removed = new ArrayList<Map.Entry<Object, Item<V>>>();
		synchronized (lock) {
			Iterator<Map.Entry<K, Item<V>>> itr = map.entrySet().iterator();
			while (currentSize > target && itr.hasNext()) {
				Map.Entry<K, Item<V>> e = itr.next();
				itr.remove();
				currentSize -= e.getValue().size;
				removed.add(new SimpleImmutableEntry<Object, Item<V>>(e.getKey(), e.getValue()));
			}
		}
		notifyRemoved(removed);
	}

	/**
	 * Frees about the given fraction of the content, least recently used first; 0.5 halves it.
	 */
	public void onLowMemory(float percent) {
		int target;
		synchronized (lock) {
			target = (int) (currentSize * (1 - percent));
		}
		trimToSize(target);
	}

	/**
	 * Snapshot of the entries that have not expired; it does not change the access order and
	 * cannot be modified.
	 */
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		long now = System.currentTimeMillis();
		Set<Map.Entry<K, V>> set = new LinkedHashSet<Map.Entry<K, V>>();
		synchronized (lock) {
			for (Map.Entry<K, Item<V>> e : map.entrySet()) {
				if (!isExpired(e.getValue(), now))
					set.add(new SimpleImmutableEntry<K, V>(e.getKey(), e.getValue().value));
			}
		}
		return Collections.unmodifiableSet(set);
	}

	@Override
	public String toString() {
		synchronized (lock) {
			return "DefaultMemCache, size=" + currentSize + ", maxSize=" + maxSize
					+ ", count=" + map.size() + ", maxLifetime=" + maxLifetime;
		}
	}
}

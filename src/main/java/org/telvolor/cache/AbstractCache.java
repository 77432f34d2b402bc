/*
 * Combines a persistent store, whose reads, writes and deletes subclasses supply through the
 * abstract data methods, with a CacheInfoManager that records each url's size and creation time,
 * and puts an in-memory map in front of both. Reads check the memory map first, then the metadata.
 * They drop entries whose age passes the lifetime and load surviving data back into memory stamped
 * with its original creation time. Writes replace any existing metadata and data, then report old
 * and new totals through notifyChanged so subclasses can trim. Each per-url operation runs under a
 * lock keyed by the url, and after close, get, multGet, put and remove do nothing.
 */
package org.telvolor.cache;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.telvolor.cache.mem.DefaultMemCache;
import org.telvolor.cache.mem.MemoryReducible;
import org.telvolor.cache.sqlite.CacheInfoManagerCached;
import org.telvolor.utils.DefaultLockManager;
import org.telvolor.utils.LockManager;

public abstract class AbstractCache<E> implements Cache<E>, MemoryReducible {
	/**
	 * Marker stored in MemCache's thread-local while its expiry sweep runs, so onRemove can tell
	 * sweep removals apart from other evictions.
	 */
	private static final Object CLEAN_EXPIRED = new Object();
	/**
	 * Set by close; checked at the start of get, multGet, put, remove and onLowMemory.
	 */
	private boolean closed;
	protected final CacheInfoManager cacheInfoManager;
	private final LockManager<String> lockManager;
	/**
	 * Milliseconds an entry stays valid after creation; zero or less means isExpired never reports
	 * expiry.
	 */
	private long lifetime;
	/**
	 * Either a DisabledMemCache that stores nothing or a MemCache bounded by capacity and
	 * lifetime; close swaps in a DisabledMemCache.
	 */
	protected Map<String, E> memCache;

	/**
	 * Loads each url through retrieveData into vals and returns how many were found, skipping null
	 * results. Batches of five or more run inside one beginTransaction/endTransaction pair, and
	 * the finally block ends the transaction even if a load throws.
	 */
	protected int multRetrieveData(String[] urls, Map<String, E> vals) {
		int ret = 0;
		// 数量较多时才使用事务
		if (urls.length <= 4) {
			for (String url : urls) {
				E item = retrieveData(url);
				if (item != null) {
					vals.put(url, item);
					ret++;
				}
			}
		} else {
			beginTransaction();
			try {
				for (String url : urls) {
					E item = retrieveData(url);
					if (item != null) {
						vals.put(url, item);
						ret++;
					}
				}
			} finally {
				endTransaction();
			}
		}
		return ret;
	}

	public long lifetime() {
		return lifetime;
	}

	/**
	 * Also pushes the new lifetime into a DefaultMemCache, so memory entries age out on the same
	 * schedule as stored ones.
	 */
	public void setLifetime(long value) {
		lifetime = value;
		if (memCache instanceof DefaultMemCache) {
			((DefaultMemCache<String, E>) memCache).setMaxLifetime(lifetime());
		}
	}

	/**
	 * True only when a positive lifetime has fully elapsed since creation: with lifetime 60000 and
	 * create 1000, the entry counts as expired once the clock passes 61000.
	 */
	protected boolean isExpired(CacheInfo info) {
		long lifetime = lifetime();
		return lifetime > 0 && info.create + lifetime < System.currentTimeMillis();
	}

	public AbstractCache(CacheInfoManager infoManager, long lifetime, int memCacheCapacity) {
		this.cacheInfoManager = infoManager;
		this.lockManager = new DefaultLockManager<>();
		this.lifetime = lifetime;

		// A capacity below one, such as 0, yields a map whose put discards values and whose get
		// returns null, so every read falls through to the metadata and the data store.
		if (memCacheCapacity < 1)
			this.memCache = new DisabledMemCache();
		else
			this.memCache = new MemCache(memCacheCapacity, lifetime());
	}

	public int getSize() {
		return cacheInfoManager.getSize();
	}

	public int getCount() {
		return cacheInfoManager.getCount();
	}

	public Map<String, E> getMemoryCache() {
		return memCache;
	}

	/**
	 * Returns memory data directly. Otherwise it consults the metadata: it deletes both data and
	 * metadata when the entry has expired, and deletes only the metadata when the stored data
	 * can't be loaded.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public E get(String url) {
		if (closed)
			return null;

		lockManager.lock(url);
		try {
			E data = memCache.get(url);
			if (data == null) {
				CacheInfo ci = cacheInfoManager.query(url);
				if (ci == null)
					return null;
				if (isExpired(ci)) {
					deleteData(url);
					cacheInfoManager.delete(ci);
					return null;
				}
				data = retrieveData(url);
				if (data == null) {
					cacheInfoManager.delete(ci);
					return null;
				}
				// A DefaultMemCache receives the stored creation time, so its own lifetime check
				// matches isExpired instead of restarting at load time.
				if (memCache instanceof DefaultMemCache) {
					((DefaultMemCache) memCache).put(url, data, ci.create);
				} else {
					memCache.put(url, data);
				}
			}
			return data;
		} finally {
			lockManager.unlock(url);
		}
	}

	/**
	 * Returns the number of urls whose data ended up in vals. All urls are locked up front and
	 * unlocked in finally, since any of them may be served from memory alone.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public int multGet(String[] urls, Map<String, E> vals) {
		if(closed)
			return 0;
		
		HashMap<String, CacheInfo> caches = new HashMap<>(urls.length);
		//锁定所有url，因为万一全部从内存中取出呢
		for (String url : urls)
			lockManager.lock(url);
		try {
			int ret = 0;
			//第一次查找，只查找内存，再将未在内存中的url整理
			String[] rurls = new String[urls.length];
			int rurlsc = 0;
			for (String url : urls) {
				E data = memCache.get(url);
				if (data == null)
					rurls[rurlsc++] = url;
				else {
					vals.put(url, data);
					ret++;
				}
			}
			// Every url was found in memory, so no metadata query is needed.
			if (rurlsc == 0)
				return ret;
			
			// Trims the miss list to its filled length; for example, 5 urls with 2 memory hits
			// become a 3-element array for multQuery.
			if(rurlsc<rurls.length){
				String[] t=new String[rurlsc];
				System.arraycopy(rurls, 0, t, 0, rurlsc);
				rurls=t;
			}
			
			// c counts urls that have metadata; urls without metadata are simply absent from
			// caches and never reach vals.
			int c = cacheInfoManager.multQuery(rurls, caches);
			if (c == 0)
				return ret;
			if (c == 1) {//只有一个，直接处理
				Map.Entry<String, CacheInfo> me = caches.entrySet()
						.iterator().next();
				String url = me.getKey();
				CacheInfo ci = me.getValue();
				// This single-entry path mirrors the loop below, but without going through
				// multRetrieveData and MapProxy.
				if(isExpired(ci)){
					deleteData(url);
					cacheInfoManager.delete(ci);
					return ret;
				}
				E data = retrieveData(url);
				if (data == null) {
					if (ci.size == 0) {//修复空数据，避免每次都会去取数据库
						E empty=emptyData();
						if (memCache instanceof DefaultMemCache) {
							((DefaultMemCache) memCache).put(ci.url,
									empty, ci.create);
						} else {
							memCache.put(ci.url, empty);
						}
						vals.put(ci.url, empty);
						return ret+1;
					}
					// The entry has a nonzero size but no loadable data, so only its metadata is
					// dropped.
					cacheInfoManager.delete(ci);
				} else {
					if (memCache instanceof DefaultMemCache) {
						((DefaultMemCache) memCache).put(url,
								data, ci.create);
					} else {
						memCache.put(url, data);
					}
					vals.put(url, data);
					return ret+1;
				}
				return ret;
			}
			// Expired entries are removed from caches as well as from storage, so they are neither
			// loaded nor examined by the empty-data pass below.
			Iterator<Map.Entry<String, CacheInfo>> itr = caches.entrySet().iterator();
			while(itr.hasNext()){
				Map.Entry<String, CacheInfo> me=itr.next();
				String url=me.getKey();
				CacheInfo ci=me.getValue();
				if(isExpired(ci)){
					deleteData(url);
					cacheInfoManager.delete(ci);
					itr.remove();
				}
			}
			String[] curls = caches.keySet().toArray(new String[caches.size()]);
			// MapProxy copies each loaded value into memory and removes its url from caches, so
			// after this call caches holds only urls whose data could not be loaded.
			int cc = multRetrieveData(curls, new MapProxy<E>(vals, caches, memCache));
			// Entries still left in caches with size 0 get emptyData() so later reads hit memory,
			// while the others lose their metadata.
			if (cc < c) {
				for (CacheInfo ci : caches.values()) {
					if (ci.size == 0) {//修复空数据，避免每次都会去取数据库
						E empty=emptyData();
						if (memCache instanceof DefaultMemCache) {
							((DefaultMemCache) memCache).put(ci.url,
									empty, ci.create);
						} else {
							memCache.put(ci.url, empty);
						}
						vals.put(ci.url, empty);
						cc++;
					} else { //部分数据已经丢失了
						cacheInfoManager.delete(ci);
					}
				}
			}
			ret += cc;
			return ret;
		} finally {
			for (String url : urls)
				lockManager.unlock(url);
		}
	}

	/**
	 * Reads size and count before locking, removes any existing entry for the url, saves the new
	 * data and records metadata stamped with the current time. A failed insert deletes the
	 * just-saved data. Returns true only when both save and insert succeed.
	 */
	@Override
	public boolean put(String url, E val) {
		if (closed)
			return false;

		boolean ret;
		int size = cacheInfoManager.getSize();
		int count = cacheInfoManager.getCount();
		boolean isRemove = false;
		lockManager.lock(url);
		try {
			CacheInfo ci = cacheInfoManager.query(url);
			if (ci != null) {
				deleteData(ci.url);
				cacheInfoManager.delete(ci);
				isRemove = true;
			}

			// saveData returns the stored size; a negative value means failure.
			int rs = saveData(url, val);
			if (rs < 0) {
				ret = false;
			} else {
				CacheInfo newInfo = new CacheInfo(url, rs,
						System.currentTimeMillis());
				if (cacheInfoManager.insert(newInfo)) {
					ret = true;
				} else {
					deleteData(url);
					ret = false;
				}
			}
			// If the save fails after an old entry was removed, memory is cleared too, so it can't
			// serve data the store no longer holds.
			if (ret)
				memCache.put(url, val);
			else if (isRemove)
				memCache.remove(url);
			// Subclasses are told of the change whenever the store was touched, even if the new
			// save failed.
			if (isRemove || ret) {
				notifyChanged(size, cacheInfoManager.getSize(), count,
						cacheInfoManager.getCount());
			}
		} finally {
			lockManager.unlock(url);
		}
		return ret;
	}

	@Override
	public boolean remove(String url) {
		if (closed)
			return false;

		lockManager.lock(url);
		try {
			memCache.remove(url);
			CacheInfo ci = cacheInfoManager.query(url);
			if (ci == null)
				return false;
			int size = cacheInfoManager.getSize();
			int count = cacheInfoManager.getCount();
			deleteData(url);
			cacheInfoManager.delete(ci);
			notifyChanged(size, cacheInfoManager.getSize(), count,
					cacheInfoManager.getCount());
			return true;
		} finally {
			lockManager.unlock(url);
		}
	}

	@Override
	public void close() {
		// Swapping in a DisabledMemCache makes later memory reads miss; closed is set last, after
		// the metadata manager has closed.
		if (!(memCache instanceof DisabledMemCache)) {
			memCache.clear();
			memCache = new DisabledMemCache();
		}
		cacheInfoManager.close();
		closed = true;
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public String toString() {
		return "AbstractCache, size=" + getSize() + ", count=" + getCount()
				+ "\ncacheInfoManager: " + cacheInfoManager + "\nmemCache: "
				+ memCache;
	}

	@Override
	public void onLowMemory() {
		onLowMemory(.5f);
	}

	/**
	 * percent goes to a DefaultMemCache or CacheInfoManagerCached; other MemoryReducible parts get
	 * the no-argument form. The no-argument overload passes 0.5.
	 */
	public void onLowMemory(float percent) {
		if (closed)
			return;
		if (memCache instanceof DefaultMemCache) {
			((DefaultMemCache<?, ?>) memCache).onLowMemory(percent);
		} else if (memCache instanceof MemoryReducible)
			((MemoryReducible) memCache).onLowMemory();

		if (cacheInfoManager instanceof CacheInfoManagerCached) {
			((CacheInfoManagerCached) cacheInfoManager).onLowMemory(percent);
		} else if (cacheInfoManager instanceof MemoryReducible) {
			((MemoryReducible) cacheInfoManager).onLowMemory();
		}
	}

	/**
	 * Subclass hooks: retrieveData returns null when nothing is stored, saveData returns the
	 * stored size or a negative value, and emptyData supplies the value cached for entries
	 * recorded with size 0.
	 */
	protected abstract void deleteData(String url);

	protected abstract E emptyData();
	
	/**
	 * Called from put and remove with the totals from before and after the change.
	 */
	public abstract void notifyChanged(int oldSize, int newSize, int oldCount,
			int newCount);

	protected abstract E retrieveData(String url);

	protected abstract int saveData(String url, E data);

	/**
	 * Map that holds nothing: put and remove are no-ops that return null, and reads behave as they
	 * would on an empty map.
	 */
	private class DisabledMemCache implements Map<String, E> {

		@Override
		public void clear() {
		}

		@Override
		public boolean containsKey(Object key) {
			return false;
		}

		@Override
		public boolean containsValue(Object value) {
			return false;
		}

		@Override
		public Set<java.util.Map.Entry<String, E>> entrySet() {
			return Collections.emptySet();
		}

		@Override
		public E get(Object arg0) {
			return null;
		}

		@Override
		public boolean isEmpty() {
			return true;
		}

		@Override
		public Set<String> keySet() {
			return Collections.emptySet();
		}

		@Override
		public E put(String key, E value) {
			return null;
		}

		@Override
		public void putAll(Map<? extends String, ? extends E> map) {
		}

		@Override
		public E remove(Object key) {
			return null;
		}

		@Override
		public int size() {
			return 0;
		}

		@Override
		public Collection<E> values() {
			return Collections.emptySet();
		}

		@Override
		public String toString() {
			return "DisabledMemCache";
		}
	}

	/**
	 * Wraps the caller's result map for multRetrieveData. Each put also caches the value in
	 * memory, stamped with the entry's creation time when known, and removes the url from
	 * removeInfo; clear and remove are refused.
	 */
	private static class MapProxy<E> implements Map<String, E> {
		private Map<String, E> map;
		private Map<String, CacheInfo> removeInfo;
		private Map<String, E> memCache;

		public MapProxy(Map<String, E> map,
				Map<String, CacheInfo> removeInfo, Map<String, E> memCache) {
			this.map = map;
			this.removeInfo = removeInfo;
			this.memCache = memCache;
		}

		@Override
		public void clear() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean containsKey(Object key) {
			return map.containsKey(key);
		}

		@Override
		public boolean containsValue(Object value) {
			return map.containsValue(value);
		}

		@Override
		public Set<java.util.Map.Entry<String, E>> entrySet() {
			return map.entrySet();
		}

		@Override
		public E get(Object key) {
			return map.get(key);
		}

		@Override
		public boolean isEmpty() {
			return map.isEmpty();
		}

		@Override
		public Set<String> keySet() {
			return map.keySet();
		}

		@SuppressWarnings("unchecked")
		@Override
		public E put(String key, E value) {
			// Removing the url here is how multGet learns which urls were loaded.
			CacheInfo ci = removeInfo.remove(key);
			if (memCache instanceof DefaultMemCache && ci != null) {
				((DefaultMemCache<String, E>) memCache).put(key, value,
						ci.create);
			} else {
				memCache.put(key, value);
			}

			return map.put(key, value);
		}

		@Override
		public void putAll(Map<? extends String, ? extends E> map) {
			for (Map.Entry<? extends String, ? extends E> e : map.entrySet()) {
				put(e.getKey(), e.getValue());
			}
		}

		@Override
		public E remove(Object key) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int size() {
			return map.size();
		}

		@Override
		public Collection<E> values() {
			return map.values();
		}
	}

	/**
	 * Memory map that, when an entry is evicted during its own expiry sweep, also removes that url
	 * from persistent storage.
	 */
	private class MemCache extends DefaultMemCache<String, E> {
		final ThreadLocal<Object> status = new ThreadLocal<>();

		public MemCache(int maxSize, long maxLifetime) {
			super(maxSize, maxLifetime);
		}

		/**
		 * Restores the previous thread-local value afterwards, so nested sweeps keep the marker
		 * until the outermost one ends.
		 */
		@Override
		protected void cleanExpired() {
			Object old = status.get();
			status.set(CLEAN_EXPIRED);
			try {
				super.cleanExpired();
			} finally {
				if (old == null) {
					status.remove();
				} else {
					status.set(old);
				}
			}
		}

		@Override
		protected void onRemove(Object key, E data, int useCount, long create,
				long lastAccess) {
			Object old = status.get();
			if (old == CLEAN_EXPIRED) {// 清除过程中
				String url = (String) key;
				// A url is removed only if its lock can be taken right away; otherwise the stored
				// entry is left for a later expiry check.
				if (lockManager.tryLock(url)) {
					try {
						AbstractCache.this.remove(url);
					} finally {
						lockManager.unlock(url);
					}
				}
			}
		}
	}
}

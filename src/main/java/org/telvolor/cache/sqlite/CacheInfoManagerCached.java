/*
 * Wraps the sqlite-backed CacheInfoManagerImpl with two in-memory caches. The cache map holds
 * found CacheInfo records by url, and cacheEx remembers urls known to be absent by storing the
 * NULL sentinel. Lookups consult cacheEx, then cache, and only then the database, filling both
 * caches from what they find. Batch lookups pass a MapProxy so that records the database returns
 * land in the caches as they arrive. Insert and delete update the caches before the database and
 * undo that change if the database call fails. Counts, sizes, transactions and iterators go
 * straight to the wrapped manager, and after close lookups and changes return null, zero or false.
 */
package org.telvolor.cache.sqlite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.telvolor.cache.CacheInfo;
import org.telvolor.cache.CacheInfoManager;
import org.telvolor.cache.mem.DefaultMemCache;
import org.telvolor.cache.mem.MemoryReducible;
import org.telvolor.utils.DataCursor;

public class CacheInfoManagerCached implements CacheInfoManager, MemoryReducible{
	private static final int CACHE_INFO_AVERAGE_SIZE = 40;
	private static final int CACHE_EX_MIN_SIZE = 256;
	
	private CacheInfoManagerImpl wrapped;
	private DefaultMemCache<String, CacheInfo> cache;
	private DefaultMemCache<String, Object> cacheEx;
	private boolean closed;
	
	private static final int EX_SIZE = 4;
	/**
	 * Sentinel stored in cacheEx for a url the database does not have. It is compared by identity,
	 * so no other stored value can be mistaken for it.
	 */
	private static final Object NULL = new Object();
	
	public CacheInfoManagerCached(CacheInfoManagerImpl cacheInfoManagerImpl,
			int capacityBytes, long lifetime){
		this.wrapped = cacheInfoManagerImpl;
		
		cache = new DefaultMemCache<>(capacityBytes, lifetime);
		// The absent-url cache gets one unit of capacity per 40 bytes of the main capacity, but
		// never less than 256. For example, 40000 bytes gives 1000 and 4000 bytes gives 256. Every
		// entry is counted as EX_SIZE by the sizeOf override below.
		int cacheExCapacity = Math.max(capacityBytes / CACHE_INFO_AVERAGE_SIZE, CACHE_EX_MIN_SIZE);
		cacheEx = new DefaultMemCache<String, Object>(cacheExCapacity, lifetime){
			@Override
			protected int sizeOf(Object value) {
				return EX_SIZE;
			}
		};
	}

	@Override
	public String getName() {
		return wrapped.getName();
	}

	@Override
	public int getCount() {
		return wrapped.getCount();
	}

	@Override
	public int getSize() {
		return wrapped.getSize();
	}
	
	@Override
	public void beginTransaction() {
		wrapped.beginTransaction();
	}

	@Override
	public void endTransaction() {
		wrapped.endTransaction();
	}

	@Override
	public void close() {
		cache.clear();
		cacheEx.clear();
		wrapped.close();
		// Set last, so lookups after close skip both caches and the closed database.
		closed = true;
	}

	@Override
	public CacheInfo query(String url) {
		CacheInfo ci = null;
		if (!closed){
			// A url already marked absent returns null without touching either the cache or the
			// database.
			if (cacheEx.get(url) != NULL){
				ci = cache.get(url);
				if (ci == null){
					ci = wrapped.query(url);
					if (ci == null){
						// Remember the miss so the next query for this url skips the database.
						cacheEx.put(url, NULL);
					} 
					else {
						cache.put(url, ci);
					}
				}
			}				
		}
		return ci;
	}

	
	@Override
	public int multQuery(String[] urls, Map<String, CacheInfo> vals) {
		int c = 0;
		if (!closed){							
			Collection<String> remains = new ArrayList<String>(urls.length);
			for(String url : urls){
				Object ex = cacheEx.get(url);
				// Urls marked absent are dropped here: they go neither into vals nor into remains.
				if (ex != NULL){
					CacheInfo ci = cache.get(url);
					if (ci != null){
						vals.put(url, ci);
						c++;
					} 					
					else {
						remains.add(url);
					}
				} 
			}							
			if (remains.size() > 0){
				// The array is a snapshot, so the proxy shrinking remains does not disturb what
				// the wrapped manager iterates.
				String[] remainsArr = remains.toArray(new String[remains.size()]);
				// The proxy removes each url the database finds from remains and caches it, so
				// afterwards remains holds only misses. Example: a cached, b marked absent and c
				// unknown give vals={a} and remains=[c]; if the database has c, nothing is marked
				// and the result is 1 plus wc.
				int wc = wrapped.multQuery(remainsArr, new MapProxy(vals, remains));
				for (String remain : remains){
					// Every url still left was not returned by the database, so it is marked
					// absent.
					cacheEx.put(remain, NULL);
				}
				c += wc;
			}
		}
		return c;
	}
	
	
	@Override
	public boolean insert(CacheInfo cacheInfo) {
		boolean result = false;
		if (!closed){
			//Update caches first -
			//if wrapped.insert will fail, they are rolled back.
			Object oldEx = cacheEx.remove(cacheInfo.url);
			CacheInfo oldCI = cache.put(cacheInfo.url, cacheInfo);
			
			if (wrapped.insert(cacheInfo)){
				result = true;
			}
			else{
				//rollback cache
				cache.put(cacheInfo.url, oldCI);
				// A null oldEx means there was no marker to put back.
				if (oldEx != null){
					cacheEx.put(cacheInfo.url, oldEx);
				}
			}
		}
		return result;
	}

	@Override
	public boolean delete(CacheInfo cacheInfo) {
		boolean result = false;
		if (!closed){
			//First mark each cache as null -
			//if wrapped.delete will fail, this will be consistent.
			Object oldEx = cacheEx.put(cacheInfo.url, NULL);
			// If the url was already marked absent there is nothing to delete, so false is
			// returned and the marker stays in place.
			if (oldEx != NULL){
				CacheInfo oldCI = cache.remove(cacheInfo.url);
	
				if (wrapped.delete(cacheInfo)){
					result = true;
				}
				else{
					//rollback cache
					if (oldCI != null){
						cache.put(oldCI.url, oldCI);
					}
					// Without a previous marker, the NULL written above is removed; otherwise the
					// old value goes back.
					if (oldEx == null){
						cacheEx.remove(cacheInfo.url);
					} else {
						cacheEx.put(cacheInfo.url, oldEx);
					}
				}
			}
		}
		return result;
	}

	@Override
	public DataCursor<CacheInfo> iteratorByCreate() {
		return wrapped.iteratorByCreate();
	}

	@Override
	public DataCursor<CacheInfo> iteratorBySize() {
		return wrapped.iteratorBySize();
	}

	@Override
	public String toString() {
		return "CacheInfoManagerCached, size=" + getSize() +
				", count=" + getCount() +
				"\ncache: " + cache +
				"\ncacheEx: " + cacheEx;
	}

	@Override
	public void onLowMemory() {
		// Passes 0.5 as reducePercent to both caches.
		onLowMemory(0.5f);
    }
    
    /**
     * Applies the same reducePercent to the found-records cache and to the absent-url cache; the
     * database is not touched.
     */
    public void onLowMemory(float reducePercent){
    	cache.onLowMemory(reducePercent);
    	cacheEx.onLowMemory(reducePercent);
    }
    
    /** 
     * Map proxy used for wrapped.multQuery:
     *  - items put with a null value are marked as non-existent in cacheEx
     *  - found items are stored in the memory cache and taken off the remove list
     */
    private class MapProxy implements Map<String, CacheInfo> {
		private Map<String, CacheInfo> map;
		/**
		 * The caller's remains list; entries the database finds are taken out of it here.
		 */
		private Collection<String> removeList;
		
		public MapProxy(Map<String, CacheInfo> map, Collection<String> removeList){
			this.map = map;
			this.removeList = removeList;
		}
		
		@Override
		public CacheInfo put(String key, CacheInfo value) {
			if (value == null){
				//Add current item to ex cache as inaccessible
				cacheEx.put(key, NULL);
				cache.remove(key);
			} 
			else{
				//This item exists, clean up ex cache
				cacheEx.remove(key);
				cache.put(key, value);
				//No need to remove this item now
				removeList.remove(key);
			}
			
			// The caller's map always receives the entry too, and its previous value is returned
			// as Map.put requires.
			return map.put(key, value);
		}

		@Override
		public void clear() {
			// Clearing and removal are refused because the proxy has no matching cache update for
			// them.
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
		public Set<java.util.Map.Entry<String, CacheInfo>> entrySet() {
			return map.entrySet();
		}

		@Override
		public CacheInfo get(Object key) {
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

		@Override
		public void putAll(Map<? extends String, ? extends CacheInfo> other) {
			for(Map.Entry<? extends String, ? extends CacheInfo> e : other.entrySet()){
				// Each entry goes through put, so the caches and the remains list are updated key
				// by key.
				put(e.getKey(), e.getValue());
			}			
		}

		@Override
		public CacheInfo remove(Object key) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int size() {
			return map.size();
		}

		@Override
		public Collection<CacheInfo> values() {
			return map.values();
		}
		
	}
}

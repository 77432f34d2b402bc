/*
 * Drives the two cache levels of DefaultCache: a subclass keeps the stored data in a HashMap, and
 * the cache metadata sits in sqlite in an in-memory database behind CacheInfoManagerCached. One
 * test checks that least-recently-used eviction empties only the memory level; the other checks
 * that an expired entry is swept out of memory and storage by a later put.
 */
package org.telvolor.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telvolor.cache.sqlite.CacheInfoManagerCached;
import org.telvolor.cache.sqlite.CacheInfoManagerImpl;
import org.telvolor.data.Tile;

/**
 * The memory level of AbstractCache over the sqlite metadata, joined as TileBaseServiceImpl joins
 * them. Each Tile weighs 4, so a memory capacity of 12 holds three.
 */
@RunWith(RobolectricTestRunner.class)
public class MemCacheTest {
	/**
	 * An in-memory database shared by the table "ci" of each cache that open() builds; tearDown
	 * closes it.
	 */
	private final SQLiteDatabase db = SQLiteDatabase.create(null);

	/** Keeps the data in a map; the rest is the app's DefaultCache. */
	static class TileStore extends DefaultCache<Tile> {
		final Map<String, Tile> stored = new HashMap<>();

		TileStore(CacheInfoManager infoManager, long lifetime) {
			super(infoManager, 1000, lifetime, 12);
		}

		/**
		 * Transactions are no-ops because the stored data lives in a plain map.
		 */
		@Override
		public void beginTransaction() {
		}

		@Override
		public void endTransaction() {
		}

		@Override
		protected void deleteData(String url) {
			stored.remove(url);
		}

		@Override
		protected Tile emptyData() {
			// With a null empty value, a url that is in neither level reads back as null, as the
			// second test's get("old") expects.
			return null;
		}

		@Override
		protected Tile retrieveData(String url) {
			return stored.get(url);
		}

		@Override
		protected int saveData(String url, Tile data) {
			stored.put(url, data);
			return 1;
		}
	}

	private TileStore open(long lifetime) {
		CacheInfoManagerImpl impl = new CacheInfoManagerImpl(db, "ci");
		// The metadata manager and the cache get the same lifetime, so both see an entry as
		// expired at the same moment.
		return new TileStore(new CacheInfoManagerCached(impl, 4000, lifetime), lifetime);
	}

	@After
	public void tearDown() {
		db.close();
	}

	@Test
	public void leastRecentlyUsedLeavesMemoryOnly() {
		TileStore cache = open(60 * 60 * 1000L);
		cache.put("a", new Tile(1));
		cache.put("b", new Tile(2));
		cache.put("c", new Tile(3));
		// Reading "a" makes it the most recently used, so when "d" is the fourth entry in a memory
		// level that holds three, "b" is evicted and not "a".
		assertEquals(new Tile(1), cache.get("a"));
		cache.put("d", new Tile(4));

		Map<String, Tile> memory = cache.getMemoryCache();
		assertNull(memory.get("b"));
		assertEquals(new Tile(1), memory.get("a"));
		assertEquals(new Tile(4), memory.get("d"));
		// Evicted from memory, not from storage: the next get reloads it.
		assertEquals(4, cache.getCount());
		assertEquals(new Tile(2), cache.get("b"));
		// The reload also puts "b" back into the memory level.
		assertEquals(new Tile(2), memory.get("b"));

		cache.onLowMemory();
		// A low-memory call must shrink the memory level below its three entries; the exact number
		// left is not fixed.
		assertTrue(memory.toString(), memory.size() < 3);
		cache.close();
	}

	@Test
	public void expiredEntriesAreSweptFromStorageThroughReentrantRemove() throws Exception {
		// A 300 ms lifetime against a 400 ms sleep leaves "old" expired when the next put runs.
		TileStore cache = open(300);
		cache.put("old", new Tile(1));
		Thread.sleep(400);
		// The put sweeps the memory level; its onRemove calls AbstractCache.remove, which removes
		// the url from the same memory map again and deletes the stored copy.
		cache.put("new", new Tile(2));

		assertFalse(cache.stored.containsKey("old"));
		assertNull(cache.getMemoryCache().get("old"));
		// Only "new" is left in the count, so the expired entry's metadata went along with its
		// data.
		assertEquals(1, cache.getCount());
		assertNull(cache.get("old"));
		assertTrue(cache.stored.containsKey("new"));
		cache.close();
	}
}

/*
 * Serves the pebbles of a tile from a two-level cache (memory plus a SQLite database with one
 * table per layer character), or fetches them from a PebbleServer over the network. Tiles are
 * keyed by URL strings built with Pebble.getUrl. Each cache method parses the key back into an
 * IdInfo to pick the right layer's PebbleDB. Network loads are queued as NetImpl runnables on the
 * network service; a successful fetch is stored in the cache inside a transaction before any
 * callback fires. Cache metadata lives in a separate database that getCachedInfoManager opens, and
 * the constructor must call it before building the TileCache.
 */
package org.telvolor.client.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.telvolor.cache.CacheInfoManager;
import org.telvolor.cache.DefaultCache;
import org.telvolor.cache.sqlite.CacheInfoManagerCached;
import org.telvolor.cache.sqlite.CacheInfoManagerImpl;
import org.telvolor.cache.sqlite.PebbleDB;
import org.telvolor.client.Callback;
import org.telvolor.common.Modes;
import org.telvolor.data.Pebble;
import org.telvolor.data.Tile;
import org.telvolor.data.TilePebbles;
import org.telvolor.net.PebbleServer;
import org.telvolor.utils.DataCursor;
import org.telvolor.utils.IdInfo;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * This class is used to get tile data from local or network.
 */
public class TileBaseServiceImpl implements Closeable {
	/**
	 * One queued download of a tile. Equality and hash use only the layer, tile and category ids,
	 * so a new instance with null callbacks compares equal to a queued one, which is how discard
	 * finds the request to remove.
	 */
	class NetImpl implements NetworkRunnable, PebbleServer.GetProgress {
		private final IdInfo id;
		private final String url;
		private final Callback<Integer> countCallback;
		private final Callback<Pebble> eachCallback;
		private final Callback<TilePebbles> totalCallback;
		private int current;
		private int count;
		private HttpGet get;

		public NetImpl(char layer, int tileId, int categoryId,
				Callback<Integer> countCallback,
				Callback<Pebble> eachCallback,
				Callback<TilePebbles> totalCallback) {
			this.id = new IdInfo(layer, tileId, categoryId);
			// The same URL string is both the cache key written in run and the key passed to every
			// callback.
			this.url = Pebble.getUrl(layer, tileId, categoryId);
			this.countCallback = countCallback;
			this.eachCallback = eachCallback;
			this.totalCallback = totalCallback;
		}

		@Override
		public void pebble(Pebble pb) {
			if (eachCallback != null) {
				eachCallback.call(url, pb);
			}
		}

		@Override
		public void progress(int cur, int cnt) {
			current = cur;
			count = cnt;
		}

		@Override
		public void httpStart(HttpUriRequest request) {
			// Keeps the in-flight GET so cancel can abort it; run clears it once the server call
			// returns.
			if (request instanceof HttpGet) {
				get = (HttpGet)request;
			}
		}

		@Override
		public void cancel() {
			if (get != null) {
				get.abort();
			}
		}

		@Override
		public boolean cancelable(NetworkRunnable higher) {
			// This download never gives way to a higher-priority runnable.
			return false;
		}

		@Override
		public float priority() {
			return 4.0f;
		}

		@Override
		public void run(HttpClient httpClient) {
			// A closed service or a missing server ends the job without invoking any callback.
			if (isClosed() || pebbleServer == null) return ;

			PebbleServer.GetResult result = pebbleServer.get(httpClient, id.layer, id.tileId,
					id.categoryId, NetImpl.this);
			get = null;

			// On failure no callback fires. On success the cache is written first, then the total
			// callback, then the count callback.
			if (result.success) {
				cache.beginTransaction();
				try {
					cache.put(url, result.pebbles);
				} finally {
					cache.endTransaction();
				}
				if (totalCallback != null) totalCallback.call(url, result.pebbles);
				if (countCallback != null) countCallback.call(url, result.pebbles.size());
			}
		}

		@Override
		public boolean equals(Object o) {
			return o == this || (o instanceof NetImpl &&
					((NetImpl)o).id.equals(id));
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}

		@Override
		public String toString() {
			return id.toString();
		}
	}

	private static final String LOG_TAG = "pebkit";

	private static final String PEBBLE_DB = "pebbleCache";
	private static final String PEBBLE_DB_CI = "pebbleCacheInfo";
	private static final String PEBBLE_TABLE = "pb";

	private static final int PREFS_MEM_CAPACITY = 128000;
	/**
	 * 120 seconds, used as the memory lifetime of the cache-info manager.
	 */
	private static final long PREFS_MEM_LIFETIME = 120 * 1000;
	private static final int PREFS_CI_MEM_CAPACITY = 16000;
	private static final int PREFS_CAPACITY = 4000000;
	/**
	 * 30 days in milliseconds, computed as a long so the product cannot overflow int.
	 */
	private static final long PREFS_LIFETIME = (long)30 * 24 * 60 * 60 * 1000;

	static class PebbleDBOpenHelper extends SQLiteOpenHelper {
		public PebbleDBOpenHelper(Context context) {
			// Schema version 2; onCreate builds one pebble table for each character in
			// Modes.LAYER_CHARS.
			super(context, PEBBLE_DB, null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (char c : Modes.LAYER_CHARS) {
				PebbleDB.initPebbleTable(db, PEBBLE_TABLE, c);
			}
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);

			db.setLockingEnabled(true);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only the 1 to 2 path is handled; any other version pair is only logged and the
			// tables are left as they are.
			if (oldVersion == 1 && newVersion == 2) {
				Log.i(LOG_TAG, "PebbleDB: upgrade from " + oldVersion + " to " + newVersion);
				for (char c : Modes.LAYER_CHARS) {
					PebbleDB.upgradePebbleTable(db, PEBBLE_TABLE, c);
				}
			} else {
				Log.e(LOG_TAG, "PebbleDB: failed to upgrade from " + oldVersion + " to " + newVersion);
			}
		}
	}

	class TileCache extends DefaultCache<TilePebbles> {
		public final PebbleDB[] pebbleDb;
		private PebbleDBOpenHelper openHelper;

		public TileCache(Context context, CacheInfoManager infoManager) {
			super(infoManager, PREFS_CAPACITY, PREFS_LIFETIME, PREFS_MEM_CAPACITY);

			// The array is indexed directly by the layer char, so each layer char must be below
			// 255 or the index throws.
			this.pebbleDb = new PebbleDB[255];

			openHelper = new PebbleDBOpenHelper(context);
			SQLiteDatabase db = openHelper.getWritableDatabase();
			for (char c : Modes.LAYER_CHARS) {
				pebbleDb[c] = new PebbleDB(db, PEBBLE_TABLE, c);
			}
		}

		@Override
		public void close() {
			// The guard makes a second close return early instead of closing the databases again.
			if (isClosed()) return ;
			super.close();

			for (char c : Modes.LAYER_CHARS) {
				pebbleDb[c].close();
			}

			openHelper.close();
		}

		@Override
		protected TilePebbles retrieveData(String url) {
			TilePebbles pbs;

			IdInfo id = new IdInfo();
			if (Pebble.parseUrl(url, id) && id.validLayer()) {
				DataCursor<Pebble> c = pebbleDb[id.layer].getTile(id.tileId, id.categoryId);
				pbs = new TilePebbles(c.getCount());
				try {
					while (c.moveToNext()) {
						pbs.add(c.getData());
					}

					pbs.setAll();
				} finally {
					c.close();
				}
			} else {
				Log.e(LOG_TAG, "malformed tile url: " + url);
				pbs = TilePebbles.EMPTY_TILE;
			}

			return pbs;
		}

		@Override
		protected int multRetrieveData(String[] urls, Map<String, TilePebbles> vals) {
			if (urls.length == 0) return 0;

			char layer = Character.MIN_VALUE;
			long[] longIds = new long[urls.length];

			IdInfo id = new IdInfo();
			for (int i = 0; i < urls.length; ++i) {
				String url = urls[i];
				if (Pebble.parseUrl(url, id) && id.validLayer()) {
					// Character.MIN_VALUE is '\0' and marks that no layer has been seen yet.
					if (layer == '\0') {
						layer = id.layer;
					} else if (layer != id.layer) {
						Log.e(LOG_TAG, "invalid tile url, layer must be the same: " + url);
					}

					long longId = Pebble.getLongId(id.tileId, id.categoryId);
					longIds[i] = longId;
				} else {
					Log.e(LOG_TAG, "malformed tile url: " + url);
				}
			}
			// No parsable key means no query is run.
			if (layer == '\0') return 0;

			HashMap<Long, TilePebbles> map = new HashMap<Long, TilePebbles>(urls.length);
			DataCursor<Pebble> c = pebbleDb[layer].getTiles(longIds);
			try {
				while (c.moveToNext()) {
					Pebble p = c.getData();

					long longId;
					// On layer 'f' the stored tile id is used as is; on other layers it is
					// normalized to that layer so it matches the tile id in the requested key.
					if (layer == 'f') {
						longId = Pebble.getLongId(p.tileId(), p.categoryId());
					} else {
						Tile t = new Tile(p.tileId());
						longId = Pebble.getLongId(t.normalizeByLayer(layer).id(), p.categoryId());
					}
					TilePebbles list = map.get(longId);
					if (list == null) {
						list = new TilePebbles();
						map.put(longId, list);
					}

					list.add(p);
				}

				int count = 0;
				for (int i = 0; i < urls.length; ++i) {
					String url = urls[i];
					long longId = longIds[i];

					TilePebbles list = map.get(longId);
					if (list != null) {
						if (list.isEmpty()) {
							list = TilePebbles.EMPTY_TILE;
						} else {
							list.setAll();
						}
						vals.put(url, list);
						++count;
					}
				}

				return count;
			} finally {
				c.close();
			}
		}

		@Override
		protected int saveData(String url, TilePebbles data) {
			IdInfo id = new IdInfo();
			if (Pebble.parseUrl(url, id) && id.validLayer()) {
				if (data.size() == 0) {
					return 0;
				}

				int rc = pebbleDb[id.layer].putPebbles(data);
				if (rc == 0) {
					return -1;
				}
				int size = 0;
				for (Pebble pb : data) {
					size += pb.getCachedSize();
				}

				return size;
			} else {
				Log.e(LOG_TAG, "malformed tile url: " + url);
			}

			return -1;
		}

		@Override
		protected void deleteData(String url) {
			IdInfo id = new IdInfo();
			if (Pebble.parseUrl(url, id) && id.validLayer()) {
				if (!pebbleDb[id.layer].deleteTile(id.tileId, id.categoryId)) {
					Log.e(LOG_TAG, "failed to delete tile: " + url);
				}
			} else {
				Log.e(LOG_TAG, "malformed tile url: " + url);
			}
		}

		@Override
		public void beginTransaction() {
			cacheInfoManager.beginTransaction();
			pebbleDb['f'].beginTransaction();
		}

		@Override
		public void endTransaction() {
			pebbleDb['f'].endTransaction();
			cacheInfoManager.endTransaction();
		}

		@Override
		protected TilePebbles emptyData() {
			return TilePebbles.EMPTY_TILE;
		}

		/**
		 * Deletes the pebble by uuid from every layer table. For each layer where a row went away,
		 * the memory entry for that layer's normalized tile is dropped so the next read reloads it
		 * from the database.
		 */
		public void removePebble(Pebble p) {
			for (char layer : Modes.LAYER_CHARS) {
				if (pebbleDb[layer].deletePebble(p.uuid())) {
					Tile t = new Tile(p.tileId());
					String url = Pebble.getUrl(layer, t.normalizeByLayer(layer).id(), p.categoryId());
					TilePebbles pebbles = memCache.get(url);
					memCache.remove(url);
				}
			}

		}

		/**
		 * Writes the new rating counts by uuid in every layer table and drops the memory entry of
		 * each layer that changed, as removePebble does.
		 */
		public void updateRating(Pebble p) {
			for (char layer : Modes.LAYER_CHARS) {
				if (pebbleDb[layer].putRating(p.uuid(), p.ratingPositive(), p.ratingNegative())) {
					Tile t = new Tile(p.tileId());
					String url = Pebble.getUrl(layer, t.normalizeByLayer(layer).id(), p.categoryId());
					TilePebbles pebbles = memCache.get(url);
					memCache.remove(url);
				}
			}
		}
	}

	private CacheInfoManagerCached cacheInfoManager;
	private TileCache cache;
	private NetworkServiceImpl network;
	private PebbleServer pebbleServer;
	private boolean closed;
	private SQLiteDatabase cacheInfoDB;

	public TileBaseServiceImpl(ServiceCenterImpl serviceCenter) {
		Context c = serviceCenter.getContext();
		// getCachedInfoManager also opens cacheInfoDB, and the TileCache needs the manager it
		// returns, so these two lines must stay in this order.
		cacheInfoManager = getCachedInfoManager(c);
		cache = new TileCache(c, cacheInfoManager);
		network = serviceCenter.getNetworkService();
		pebbleServer = serviceCenter.getPebbleServer();
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public void close() {
		if (isClosed()) return ;
		// The flag is set first so a repeated call returns early. The tile cache closes before the
		// info manager, and the info manager before the database it uses.
		closed = true;

		cache.close();
		cacheInfoManager.close();
		cacheInfoDB.close();
	}

	/**
	 * Looks only in memory; it never touches disk or the network and returns whatever the memory
	 * cache holds for the key.
	 */
	public TilePebbles fetchFromMemory(char layer, int tileId, int categoryId) {
		String key = Pebble.getUrl(layer, tileId, categoryId);
		return cache.getMemoryCache().get(key);
	}

	public int fetchFromCache(String[] urls, Map<String, TilePebbles> values) {
		// A closed service returns 0 without touching the cache.
		return isClosed() ? 0 : cache.multGet(urls, values);
	}

	public boolean delete(char layer, int tileId, int categoryId) {
		String key = Pebble.getUrl(layer, tileId, categoryId);
		return cache.remove(key);
	}

	/**
	 * Removes all keys in one transaction and counts only the keys for which remove reported true.
	 */
	public int delete(String[] urls) {
		int c = 0;
		cache.beginTransaction();
		try {
			for (String url : urls) {
				if (cache.remove(url)) c += 1;
			}
		} finally {
			cache.endTransaction();
		}
		return c;
	}

	public void require(char layer, int tileId, int categoryId,
			Callback<Pebble> eachCallback, Callback<TilePebbles> totalCallback) {
		// Queues a download with no count callback; results arrive through eachCallback per pebble
		// and totalCallback once stored.
		network.add(new NetImpl(layer, tileId, categoryId, null, eachCallback, totalCallback));
	}

	public void discard(char layer, int tileId, int categoryId) {
		network.remove(new NetImpl(layer, tileId, categoryId, null, null, null));
	}

	public CacheInfoManagerCached getCachedInfoManager(Context c) {
		// Opens a private database for cache metadata and wraps its manager in a memory layer with
		// its own capacity and the 120-second lifetime.
		cacheInfoDB = c.openOrCreateDatabase(PEBBLE_DB_CI, Context.MODE_PRIVATE, null);
		CacheInfoManagerImpl cacheInfoManager = new CacheInfoManagerImpl(cacheInfoDB, PEBBLE_DB_CI);
		return new CacheInfoManagerCached(cacheInfoManager, PREFS_CI_MEM_CAPACITY, PREFS_MEM_LIFETIME);
	}

	public void removePebble(Pebble p) {
		cache.removePebble(p);
	}

	public void updateRating(Pebble p) {
		cache.updateRating(p);
	}
}

/*
 * Serves user profiles and lists of shared pebbles, answering from SQLite-backed caches and
 * otherwise queueing network jobs on the network service. Both caches share one cache-info
 * manager, kept in its own database behind an in-memory layer. getProfile returns a cached profile
 * at once or queues a ProfileNetImpl, which caches what it downloads and hands it to the callback.
 * getPebbleList always returns null and queues a PebbleNetImpl, which reads cached pebbles,
 * downloads the rest, caches the available ones and reports in the caller's order. After close,
 * getProfile returns null and queued jobs return without work.
 */
package org.telvolor.client.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.telvolor.cache.CacheInfoManager;
import org.telvolor.cache.DefaultCache;
import org.telvolor.cache.sqlite.CacheInfoManagerCached;
import org.telvolor.cache.sqlite.CacheInfoManagerImpl;
import org.telvolor.cache.sqlite.PebbleDB;
import org.telvolor.cache.sqlite.ProfileDB;
import org.telvolor.client.Callback;
import org.telvolor.client.ProfileService;
import org.telvolor.data.Pebble;
import org.telvolor.data.Profile;
import org.telvolor.net.AccountServer;
import org.telvolor.net.NetProgress;
import org.telvolor.net.PebbleServer;
import org.telvolor.utils.ShareUrlHelper;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Provides caching functions of Shared Pebble and User Profile downloading and caching.  
 */
public class ProfileServiceImpl implements ProfileService, Closeable {

	/**
	 * Byte-style budget for the pebble cache: 500 * 1024 = 512000, in the same units as the sizes
	 * saveData returns.
	 */
	private static final int PEBBLE_CAPACITY = 500 * 1024;
	private static final String PEBBLE_DB = "profilePebbleCache";
	private static final String PEBBLE_TABLE = "pb";
	/**
	 * Entry lifetime handed to DefaultCache; the L suffix makes 300 * 1000 long arithmetic
	 * (300000).
	 */
	private static final long PEBBLE_LIFETIME = 300 * 1000L;
	private static final String LOG_TAG = "pebkit";

	private static final int PROFILE_CAPACITY = 64 * 1000;
	private static final String PROFILE_DB = "profileCache";
	private static final String PROFILE_TABLE = "pf";
	private static final long PROFILE_LIFETIME = 300 * 1000L;
	
	private static final String PROFILE_DB_CI = "profileCacheInfo";
	/**
	 * Memory capacity of the in-memory layer over the cache-info manager, separate from
	 * PROFILE_MEM_CAPACITY used by both data caches.
	 */
	private static final int PROFILE_CI_MEM_CAPACITY = 4000;

	private static final long PROFILE_MEM_LIFETIME = 120 * 1000L;
	private static final int PROFILE_MEM_CAPACITY = 32 * 1000;

	private SQLiteDatabase cacheInfoDB;

	private boolean closed;

	private Context context;
	private AccountServer accountServer;
	private PebbleServer pebbleServer;
	private NetworkServiceImpl networkService;
	private PebbleCache pebbleCache;
	private ProfileCache profileCache;
	private CacheInfoManagerCached cacheInfoManager;
	
	public ProfileServiceImpl(ServiceCenterImpl services) {
		context = services.getContext();
		// Must run before the two caches are built, since both take this manager; it also assigns
		// cacheInfoDB, which close later closes.
		cacheInfoManager = getCachedInfoManager(context);
		pebbleCache = new PebbleCache(context, cacheInfoManager);
		profileCache = new ProfileCache(context, cacheInfoManager);

		this.accountServer = services.getAccountServer();
		this.pebbleServer = services.getPebbleServer();
		this.networkService = services.getNetworkService();
		
		// Listen to user data change events, save changed shared pebbles into local cache
		services.getUserDataCenter().addOnDataChangedListener(userDataListener, false);		
	}

	@Override
	public Profile getProfile(String uid, Callback<Profile> callback) {
		// Once closed, lookups return null without touching the caches.
		if (isClosed()) return null;
		
		Profile profile = profileCache.get(Profile.getUrl(uid));
		if (profile == null) {
			// Without a callback a miss only returns null; nothing is fetched.
			if (callback == null) return null;
			
			ProfileNetImpl net = new ProfileNetImpl(uid, callback);
			NetworkRunnable r = networkService.add(net);
			// A runnable other than the one passed is taken to be an already-queued ProfileNetImpl
			// for this uid; its callback is replaced, so only the latest caller is told the
			// result.
			if (r != net) {
				((ProfileNetImpl) r).callback = callback;
			}
		}
		
		return profile;
	}

	@Override
	public void discardProfile(String uid, Callback<Profile> callback) {
		// The probe equals any queued job by uid alone, so the callback passed here does not
		// affect which job is removed.
		ProfileNetImpl net = new ProfileNetImpl(uid, callback);
		networkService.remove(net);
	}

	class ProfileNetImpl implements NetworkRunnable, NetProgress {
		String uid;
		HttpGet get;
		Callback<Profile> callback;
		
		public ProfileNetImpl(String uid, Callback<Profile> callback) {
			this.uid = uid;
			this.callback = callback;
		}

		@Override
		public boolean cancelable(NetworkRunnable higher) {
			// Profile downloads refuse to be cancelled for higher work, unlike pebble list jobs.
			return false;
		}

		@Override
		public void cancel() {
			// get is only set once httpStart has seen an HttpGet, so cancelling earlier does
			// nothing.
			if (get != null) {
				get.abort();
			}
		}

		@Override
		public void httpStart(HttpUriRequest request) {
			if (request instanceof HttpGet) {
				get = (HttpGet) request;
			}
		}

		@Override
		public void progress(int current, int total) {
		}

		@Override
		public void run(HttpClient httpClient) {
			if (isClosed()) return;
			
			AccountServer.ProfileResult result = accountServer.getPublicProfile(httpClient, uid, this);
			Profile p = null;
			// Only a successful, non-null profile is cached; on failure the callback still runs,
			// with null.
			if (result.success && result.profile != null) {
				p = result.profile;
				profileCache.put(Profile.getUrl(uid), p);
			}
			
			callback.call(uid, p);
		}

		@Override
		public float priority() {
			return 0;
		}

		@Override
		public boolean equals(Object o) {
			// Equality and hashCode both rest on uid, so requests for the same user collapse into
			// one queued job.
			return (o instanceof ProfileNetImpl)&& ((ProfileNetImpl)o).uid.equals(uid);
		}
		
		@Override
		public int hashCode() {
			return uid.hashCode();
		}
		
		@Override
		public String toString() {
			return "profile: uid=" + uid;
		}
	}
	
	@Override
	public List<Pebble> getPebbleList(String key, List<String> shids, Callback<List<Pebble>> callback) {
		// No cache lookup happens here; results, cached or downloaded, arrive only through the
		// callback.
		PebbleNetImpl net = new PebbleNetImpl(key, shids, callback);
		NetworkRunnable r = networkService.add(net);
		if (r != net) {
			((PebbleNetImpl) r).callback = callback;
		}
		return null;
	}

	@Override
	public void discardPebbleList(String key, List<String> shids, Callback<List<Pebble>> callback) {
		PebbleNetImpl net = new PebbleNetImpl(key, shids, callback);
		networkService.remove(net);
	}

	@Override
	public void close() {
		// Repeated calls do nothing; the caches close before the manager and its database because
		// they record entries through that manager.
		if (!isClosed()) {
			closed = true;
			pebbleCache.close();
			profileCache.close();
			cacheInfoManager.close();
			cacheInfoDB.close();
		}
	}
	
	@Override
	public boolean isClosed() {
		return closed;
	}
	
	public CacheInfoManagerCached getCachedInfoManager(Context context) {
		// Private database holding cache bookkeeping, wrapped so recent entries stay in memory for
		// PROFILE_MEM_LIFETIME.
		cacheInfoDB = context.openOrCreateDatabase(
				PROFILE_DB_CI, Context.MODE_PRIVATE, null);
		CacheInfoManagerImpl cacheInfoManager = new CacheInfoManagerImpl(cacheInfoDB, PROFILE_DB_CI);
		return new CacheInfoManagerCached(
				cacheInfoManager, PROFILE_CI_MEM_CAPACITY, PROFILE_MEM_LIFETIME);
	}
	
	static class PebbleDBOpenHelper extends SQLiteOpenHelper {

		public PebbleDBOpenHelper(Context context) {
			// Schema version 2; onUpgrade only logs, so an older database keeps its existing
			// table.
			super(context, PEBBLE_DB, null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			PebbleDB.initPebbleTable(db, PEBBLE_TABLE, 'f');
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			// Enable locking so that only one thread reads or writes the database at a time.
			db.setLockingEnabled(true); 
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.e(LOG_TAG, "ProfilePebbleDB: failed to upgrade from " + oldVersion + " to " + newVersion);
		}
	}
	
	class PebbleCache extends DefaultCache<Pebble> {
		private PebbleDBOpenHelper openHelper;
		public final PebbleDB pebbleDb;
		
		public PebbleCache(Context context, CacheInfoManager infoManager) {
			super(infoManager, PEBBLE_CAPACITY, PEBBLE_LIFETIME, PROFILE_MEM_CAPACITY);
			openHelper = new PebbleDBOpenHelper(context);
			// Opening a writable database runs onCreate the first time, so the table exists before
			// PebbleDB uses it.
			SQLiteDatabase db = openHelper.getWritableDatabase();
			pebbleDb = new PebbleDB(db, PEBBLE_TABLE, 'f');
		}
		
		@Override
		public void close() {
			if (!isClosed()) {
				super.close();
				pebbleDb.close();
				openHelper.close();
			}
		}
		
		@Override
		protected Pebble retrieveData(String shidURL) {
			Pebble p = null;
			try {
				p = ShareUrlHelper.decodeShid(shidURL);
			} catch (MalformedURLException e) {
				return null;
			}
			return pebbleDb.getPebble(p.uuid());
		}
		
		@Override
		protected int saveData(String shidURL, Pebble data) {
			// The returned size is what the cache charges against PEBBLE_CAPACITY; 0 means nothing
			// was stored.
			if (pebbleDb.putPebble(data)) {
				return data.getCachedSize();
			} else {
				return 0;
			}
		}
		
		@Override
		protected void deleteData(String shidURL) {
			Pebble p = null;
			try {
				p = ShareUrlHelper.decodeShid(shidURL);
			} catch (MalformedURLException e) {
				return;
			}
			pebbleDb.deletePebble(p.uuid());
		}
		
		@Override
		public void beginTransaction() {
			// Manager transaction opens first and endTransaction closes it last, keeping the two
			// nested.
			cacheInfoManager.beginTransaction();
			pebbleDb.beginTransaction();
		}
		
		@Override
		public void endTransaction() {
			pebbleDb.endTransaction();
			cacheInfoManager.endTransaction();
		}
		
		@Override
		protected Pebble emptyData() {
			return null;
		}
		
		/**
		 * Both helpers act on the database directly, without the cache's own put or delete
		 * bookkeeping.
		 */
		public void removePebble(Pebble p) {
			pebbleDb.deletePebble(p.uuid());
		}
		
		public void updateRating(Pebble p) {
			pebbleDb.putRating(p.uuid(), p.ratingPositive(), p.ratingNegative());
		}
	}

	static class ProfileDBOpenHelper extends SQLiteOpenHelper {

		public ProfileDBOpenHelper(Context context) {
			super(context, PROFILE_DB, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			ProfileDB.initProfileTable(db, PROFILE_TABLE);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			// Enable locking so that only one thread reads or writes the database at a time.
			db.setLockingEnabled(true); 
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.e(LOG_TAG, "ProfileDB: failed to upgrade from " + oldVersion + " to " + newVersion);
		}
	}
	
	class ProfileCache extends DefaultCache<Profile> {
		private ProfileDBOpenHelper openHelper;
		public final ProfileDB profileDb;
		
		public ProfileCache(Context context, CacheInfoManager infoManager) {
			super(infoManager, PROFILE_CAPACITY, PROFILE_LIFETIME, PROFILE_MEM_CAPACITY);
			openHelper = new ProfileDBOpenHelper(context);
			SQLiteDatabase db = openHelper.getWritableDatabase();
			profileDb = new ProfileDB(db, PROFILE_TABLE);
		}
		
		@Override
		public void close() {
			if (!isClosed()) {
				super.close();
				profileDb.close();
				openHelper.close();
			}
		}

		@Override
		public void beginTransaction() {
		}
		
		@Override
		public void endTransaction() {
		}
		
		@Override
		protected Profile emptyData() {
			return null;
		}
		
		@Override
		protected Profile retrieveData(String url) {
			String uid = Profile.parseUrl(url);
			if (uid == null) return null;
			return profileDb.getProfile(uid);
		}

		@Override
		protected int saveData(String url, Profile data) {
			String uid = Profile.parseUrl(url);
			if (uid == null) return 0;
			// The profile must belong to the uid in its URL: a profile with uid "b" stored under a
			// URL parsing to "a" returns 0 and writes nothing.
			if (!uid.equals(data.uid)) return 0;
			
			// Deleting first lets putProfile replace an existing row for the uid.
			profileDb.deleteProfile(uid);
			if (profileDb.putProfile(data)) {
				return data.getCachedSize();
			} else {
				return 0;
			}
		}

		@Override
		protected void deleteData(String url) {
			String uid = Profile.parseUrl(url);
			if (uid == null) return;
			profileDb.deleteProfile(uid);
		}

	}
	
	class PebbleNetImpl implements NetworkRunnable, PebbleServer.GetProgress {

		String key;
		List<String> shids;
		HttpGet get;
		Callback<List<Pebble>> callback;

		public PebbleNetImpl(String key, List<String> shids, Callback<List<Pebble>> callback) {
			this.key = key;
			this.shids = shids;
			this.callback = callback;
		}

		@Override
		public void httpStart(HttpUriRequest request) {
			if (request instanceof HttpGet) {
				get = (HttpGet) request;
			}
		}

		@Override
		public boolean cancelable(NetworkRunnable higher) {
			return true;
		}

		@Override
		public float priority() {
			return 0;
		}
		
		@Override
		public void cancel() {
			if (get != null) {
				get.abort();
			}
		}

		@Override
		public void progress(int current, int total) {
		}

		@Override
		public void run(HttpClient httpClient) {
			if (isClosed()) return;
			
			// First search in cache database and find out those not exists in cache
			HashSet<String> remains = new HashSet<String>();
			for (String shid: shids) {
				remains.add(shid);
			}
			String[] shidarr = remains.toArray(new String[0]);
			
			HashMap<String, Pebble> results = new HashMap<String, Pebble>(shidarr.length);
			int count = pebbleCache.multGet(shidarr, results);
			// Every unique shid came from the cache, so no download is made.
			if (count == shidarr.length) {
				// We found all of them!
				callback(results);
				return;
			}
			// Whatever the count says, the found keys decide what is still missing.
			remains.removeAll(results.keySet());
			if (remains.size() == 0) {
				// We found all of them!
				callback(results);
				return;
			}
			
			// Download those Shared Pebbles not exists in cache
			shidarr = remains.toArray(new String[0]);
			// Only the shids absent from the cache are requested.
			PebbleServer.ListResult list = pebbleServer.list(httpClient, shidarr, this);
			if (list.success) {
				pebbleCache.beginTransaction();
				try {
					int n = list.shids.length;
					for (int i = 0; i < n; i++) {
						String shid = list.shids[i];
						Pebble p = list.pebbles[i];
						// Null pebbles are skipped; pebbles that are not available are returned to
						// the caller but never cached.
						if (p != null) {
							results.put(shid, p);
							if (p.available()) {
								pebbleCache.put(shid, p);
							}
						}
					}
				} finally {
					pebbleCache.endTransaction();
				}
				
				callback(results);
			} else {
				// A failed download reports null even when some pebbles were found in the cache.
				callback(null);
			}
		}
		
		private void callback(HashMap<String, Pebble> results) {
			// The list follows the caller's original shids order, duplicates included: ["x", "y",
			// "x"] with both found yields x, y, x; missing ones are left out.
			if (callback == null || isClosed()) return;
			if (results != null) {
				List<Pebble> result = new ArrayList<Pebble>(results.size());
				for (String shid: shids) {
					Pebble p = results.get(shid);
					if (p != null) {
						result.add(p);
					}
				}
				callback.call(key, result);
			} else {
				callback.call(key, null);
			}
		}
		
		@Override
		public boolean equals(Object o) {
			if (o == this) return true;
			if (o == null) return false;
			if (!(o instanceof PebbleNetImpl)) return false;
			// Jobs match when keys are equal and the lists have the same size; the shids
			// themselves are not compared.
			if (o.hashCode() != hashCode()) return false;
			PebbleNetImpl p = (PebbleNetImpl) o;
			if (p.shids.size() != shids.size()) return false;
			return p.key.equals(key);
		}
		
		@Override
		public int hashCode() {
			return key.hashCode();
		}
		
		@Override
		public String toString() {
			return "PebbleList: key=" + key + ", count=" + shids.size();
		}

		@Override
		public void pebble(Pebble pb) {
		}
		
	}
	
	/**
	 * Registered in the constructor; only favourite and own-post changes are written into the
	 * pebble cache, under a key built from the pebble's tile, category and uuid.
	 */
	private final Callback<Pebble> userDataListener = new Callback<Pebble>() {
		
		@Override
		public void call(String key, Pebble val) {
			if (val == null) return;
			if ("favouriteChanged".equals(key) || "myPostChanged".equals(key)) {
				String shid = ShareUrlHelper.encodeShid(val.tileId(), val.categoryId(), val.uuid());
				pebbleCache.put(shid, val);
			}
		}
	};
	
}

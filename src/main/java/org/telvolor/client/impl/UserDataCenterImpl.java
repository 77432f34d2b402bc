/*
 * Keeps the user's own data on the device: per-pebble ratings, favourite pebbles and the user's
 * own posts, all in one SQLite database, plus an in-memory special pebble. Favourites and own
 * posts live in two pebble tables. Three expiring memory caches memoize their per-tile contents
 * and per-UUID membership. Writes that add, remove or replace pebbles refresh the matching cache
 * entry and then tell listeners through named events. Ratings go through precompiled statements
 * shared across threads, guarded by locking on each statement. After close() most public methods
 * return empty results instead of touching the database.
 */
package org.telvolor.client.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.telvolor.android.R;
import org.telvolor.cache.mem.DefaultMemCache;
import org.telvolor.cache.sqlite.FavouritePebbleDB;
import org.telvolor.cache.sqlite.PebbleDB;
import org.telvolor.client.Callback;
import org.telvolor.client.UserDataCenter;
import org.telvolor.data.Pebble;
import org.telvolor.data.PostFeed;
import org.telvolor.data.RatingFeed;
import org.telvolor.data.Tile;
import org.telvolor.data.TilePebbles;
import org.telvolor.utils.CallbackListenerManager;
import org.telvolor.utils.DataCursor;
import org.telvolor.utils.DatabaseCursor;

public class UserDataCenterImpl implements UserDataCenter, Closeable {
	
	private static final String LOG_TAG = "pebkit";
	/**
	 * Database file name and the two pebble table names; the same names go to the table wrappers
	 * in the constructor and to the helper's create and upgrade code, so they must stay in step.
	 */
	private static final String USER_DB = "user";
	private static final String FAVOURITE_TABLE = "favourites";
	private static final String MY_POST_TABLE = "myPosts";
	static final String RATING_TABLE = "ratings";
	static final String FD_UUID = "uuid";
	static final String FD_RATING = "rating";
	static final String FD_TILE = "tile";
	static final String FD_CATEGORY = "category";
	/**
	 * Fixes the column order uuid, rating, tile, category that getUserRating and RatingCursor read
	 * by position 0 to 3.
	 */
	static final String[] RATING_COLUMNS = {
		FD_UUID, FD_RATING, FD_TILE, FD_CATEGORY
	};
	/**
	 * Capacities of the per-tile cache and of the two membership caches; all three caches get the
	 * same second argument, 2 * 60 * 1000 = 120000.
	 */
	private static final int PREFS_MEM_CAPACITY = 16000;
	private static final int PREFS_EX_MEM_CAPACITY = 8000;
	private static final long PREFS_MEM_LIFETIME = 2 * 60 * 1000;
	
	private Context context;
	private SQLiteDatabase db;
	private PebbleDB myPostPebbles;
	private FavouritePebbleDB favouritePebbles;
	/**
	 * One cache holds both kinds of tile content; keys from getFavouriteLong and getMyPostLong
	 * keep favourites and own posts apart for the same tile id.
	 */
	private DefaultMemCache<Long, TilePebbles> memoryCache;
	/**
	 * Membership memos hold TRUE or FALSE per UUID; no entry means the table has to be asked.
	 */
	private DefaultMemCache<UUID, Boolean> memoryCacheFavouriteEx;
	private DefaultMemCache<UUID, Boolean> memoryCacheMyPostEx;
	/**
	 * Set once by close() and never cleared.
	 */
	private boolean closed;
	/**
	 * The compiled statements and the insert helper bind parameters before executing, so each use
	 * synchronizes on the statement object to keep another thread's bind from landing between
	 * them.
	 */
	private SQLiteStatement queryRating;
	private SQLiteStatement deleteRating;
	private DatabaseUtils.InsertHelper insertRating;
	/**
	 * Column positions inside insertRating, looked up once in the constructor and reused for every
	 * bind.
	 */
	private int iUUID;
	private int iRATING;
	private int iTILE;
	private int iCATEGORY;
	private DBOpenHelper openHelper;
	
	/**
	 * Event dispatcher for all methods: each callAll passes an event name and the affected pebble,
	 * or null when many pebbles changed at once.
	 */
	protected final CallbackListenerManager<Pebble> listeners =
			new CallbackListenerManager<Pebble>(64);

	/**
	 * Special pebble held only in memory; it is never written to the database and is cleared when
	 * the matching own post is removed.
	 */
	private Pebble special;
	private boolean specialPink;
	

	public UserDataCenterImpl(ServiceCenterImpl services) {
		context = services.getContext();
		
		openHelper = new DBOpenHelper(services.getContext());
		// getWritableDatabase runs the helper's onCreate or onUpgrade when needed, so the schema
		// is at version 3 before the wrappers and statements below are built on it.
		db = openHelper.getWritableDatabase();
		
		favouritePebbles = new FavouritePebbleDB(db, FAVOURITE_TABLE, 'f');
		myPostPebbles = new PebbleDB(db, MY_POST_TABLE, 'f');
		memoryCache = new DefaultMemCache<Long, TilePebbles>(
				PREFS_MEM_CAPACITY, PREFS_MEM_LIFETIME);
		memoryCacheFavouriteEx = new DefaultMemCache<UUID, Boolean>(
				PREFS_EX_MEM_CAPACITY, PREFS_MEM_LIFETIME);
		memoryCacheMyPostEx = new DefaultMemCache<UUID, Boolean>(
				PREFS_EX_MEM_CAPACITY, PREFS_MEM_LIFETIME);

		// Compiled once against the ratings table; getRating and setRating rebind the uuid
		// parameter on each call.
		queryRating = db.compileStatement(
				"SELECT " + FD_RATING + " FROM " + RATING_TABLE
				+ " WHERE " + FD_UUID + "=?");
		deleteRating = db.compileStatement(
				"DELETE FROM " + RATING_TABLE
				+ " WHERE " + FD_UUID + "=?");
		insertRating = new DatabaseUtils.InsertHelper(db, RATING_TABLE);
		iUUID = insertRating.getColumnIndex(FD_UUID);
		iRATING = insertRating.getColumnIndex(FD_RATING);
		iTILE = insertRating.getColumnIndex(FD_TILE);
		iCATEGORY = insertRating.getColumnIndex(FD_CATEGORY);
	}
	
	public void close() {
		if (!isClosed()) {
			// closed is set and db dropped first, so the isClosed() checks and the db null checks
			// in the rating methods turn later calls away.
			closed = true;
			db = null;
			favouritePebbles.close();
			myPostPebbles.close();
			queryRating.close();
			insertRating.close();
			openHelper.close();

			memoryCache.clear();
			memoryCacheFavouriteEx.clear();
			memoryCacheMyPostEx.clear();
		}
	}
	
	public boolean isClosed() {
		return closed;
	}

	/**
	 * Bit 32 marks a favourite key and the cast keeps the low 32 bits. Example: 0x100000005 gives
	 * 5, while a my-post key 0x200000005 gives 0 because bit 32 is clear.
	 */
	public static int getFavouriteTile(long l) {
		if ((l & 0x100000000L) == 0) return 0;
		return (int)l;
	}

	/**
	 * Builds the favourite cache key; tile 5 becomes 0x100000005.
	 */
	public static long getFavouriteLong(int tileId) {
		return 0x100000000L | tileId;
	}

	public static int getMyPostTile(long l) {
		if ((l & 0x200000000L) == 0) return 0;
		return (int)l;
	}

	/**
	 * Same scheme with bit 33, so tile 5 becomes 0x200000005; for tile ids from 0 up, the two keys
	 * for one tile differ.
	 */
	public static long getMyPostLong(int tileId) {
		return 0x200000000L | tileId;
	}


	/* 
	 * rating
	 */

	public int getRating(UUID uuid) {
		// The result stays 0 when closed or when no row exists, because simpleQueryForLong throws
		// on an empty result and the exception is swallowed; this matches setRating deleting the
		// row for a 0 rating.
		int result = 0;
		if (!isClosed()) {
			synchronized (queryRating) {
				queryRating.bindString(1, uuid.toString());
				try {
					result = (int)queryRating.simpleQueryForLong();
				}
				catch (Exception e) {
					// ignore
				}
			}
		}
		return result;
	}

	public UserRating getUserRating(UUID uuid) {
		UserRating userRating = null;
		// Reads columns by their position in RATING_COLUMNS: 1 rating, 2 tile, 3 category; the
		// result is null when closed or when no row matches.
		if (!isClosed() && db != null) {
			Cursor cursor = db.query(RATING_TABLE, RATING_COLUMNS,
					"uuid=\"" + uuid + "\"",
					null, null, null, null);
			if (cursor.moveToFirst()) {
				int ratingValue = cursor.getInt(1);
				int tileId = cursor.getInt(2);
				int categoryId = cursor.getInt(3);
				userRating = new UserRating(tileId, categoryId, uuid, ratingValue);
			}
			cursor.close();
		}
		return userRating;
	}

	public void setRating(Pebble p, int rating) {
		if (!isClosed()) {
			// A zero rating removes the row, so getRating's 0 default stands for unrated.
			if (rating == 0) {
				synchronized (deleteRating) {
					deleteRating.bindString(1, p.uuidStr());
					deleteRating.execute();
				}
			}
			else {
				synchronized (insertRating) {
					// prepareForReplace makes the insert an INSERT OR REPLACE; uuid is the primary
					// key, so this pebble's old row is replaced rather than duplicated and the new
					// row takes a fresh rowid, which puts it first in getRatings.
					insertRating.prepareForReplace();
					insertRating.bind(iUUID, p.uuidStr());
					insertRating.bind(iRATING, rating);
					insertRating.bind(iTILE, p.tileId());
					insertRating.bind(iCATEGORY, p.categoryId());
					if (insertRating.execute() < 0) {
						Log.e(LOG_TAG, "UserDataCenter.setRating, unable to set rating, uuid="
								+ p.uuidStr());
					}
				}
			}
			// Listeners hear ratingChanged whether the row was written or deleted, and also when
			// the insert failed.
			listeners.callAll("ratingChanged", p);
		}
	}

	public void resetAllRating(List<RatingFeed> ratings) {
		if (db != null) {
			// Old rows are removed before the new list goes in, so a null or empty list leaves the
			// table empty.
			db.delete(RATING_TABLE, null, null);
			if (ratings != null && ratings.size() > 0) {
				db.beginTransaction();
				synchronized (insertRating) {
					try {
						// Inserting from the last element to the first gives the first element the
						// largest rowid, so getRatings, ordered by _ROWID_ DESC, returns the list
						// in its given order. Example: [a, b, c] is inserted as c, b, a and read
						// back as a, b, c.
						for (int i = ratings.size() - 1; i >= 0; --i) {
							RatingFeed rate = ratings.get(i);
							insertRating.prepareForReplace();
							insertRating.bind(iUUID, rate.uuid().toString());
							// Feed ratings are only positive or not, stored as 1 or -1.
							insertRating.bind(iRATING, rate.positive ? 1 : -1);
							insertRating.bind(iTILE, rate.tileId());
							insertRating.bind(iCATEGORY, rate.categoryId());
							if (insertRating.execute() < 0) {
								Log.e(LOG_TAG, "UserDataCenter.resetAllRating, unable to set rating, uuid="
										+ rate.uuid());
							}
						}
					}
					finally {
						db.setTransactionSuccessful();
						db.endTransaction();
					}
				}
			}
			// A null pebble tells listeners that all ratings changed.
			listeners.callAll("ratingChanged", null);
		}
	}
	
	
	/*
	 * favourite
	 */

	public boolean isFavourite(UUID uuid) {
		boolean result = false;
		if (!isClosed()) {
			// Both answers are memoized, so after one table lookup later calls read the memo until
			// it expires or is overwritten by the put and remove methods; a closed instance
			// reports false.
			Boolean b = memoryCacheFavouriteEx.get(uuid);
			if (b == null) {
				result = favouritePebbles.contains(uuid);
				memoryCacheFavouriteEx.put(uuid, result);
			}
			else {
				result = b;
			}
		}
		return result;
	}

	public boolean putFavourite(Pebble p) {
		boolean result = false;
		if (!isClosed()) {
			// A pebble that is already an own post cannot also be a favourite. The rejection shows
			// a Toast, which needs a thread with a Looper, and returns false.
			if (isMyPost(p.uuid())) {
				Toast.makeText(context, R.string.err_fav_reject, Toast.LENGTH_LONG).show();
			}
			else {
				if (favouritePebbles.putPebble(p)) {
					memoryCacheFavouriteEx.put(p.uuid(), true);

					Long lkey = getFavouriteLong(p.tileId());
					TilePebbles pbs = memoryCache.get(lkey);
					if (pbs != null) {
						TilePebbles npbs = new TilePebbles(pbs);
						npbs.add(p);
						npbs.setAll();
						memoryCache.put(lkey, npbs);
					}

					listeners.callAll("favouriteAdded", p);
					result = true;
				}
			}
		}
		return result;
	}

	public boolean removeFavourite(UUID uuid) {
		boolean result = false;
		// isFavourite also returns false when closed, so this check turns closed calls away.
		if (isFavourite(uuid)) {
			// The stored pebble is read before deletion because its tile id gives the cache key
			// and listeners receive it.
			Pebble p = favouritePebbles.getPebble(uuid);
			if (p != null && favouritePebbles.deletePebble(uuid)) {
				// FALSE is memoized rather than removed, so the next isFavourite needs no lookup.
				memoryCacheFavouriteEx.put(uuid, false);

				Long lkey = getFavouriteLong(p.tileId());
				TilePebbles pbs = memoryCache.get(lkey);
				if (pbs != null) {
					TilePebbles npbs = new TilePebbles(pbs);
					npbs.remove(p);
					npbs.setAll();
					memoryCache.put(lkey, npbs);
					pbs = npbs;
				}
				if (pbs == null) {
					favouritePebbles.queryTileCount(p.tileId());
				}
				else {
					pbs.size();
				}

				Long mylkey = getMyPostLong(p.tileId());
				TilePebbles mypbs = memoryCache.get(mylkey);
				if (mypbs == null) {
					myPostPebbles.queryTileCount(p.tileId());
				}
				else {
					mypbs.size();
				}

				listeners.callAll("favouriteRemoved", p);
				result = true;
			}
		}
		return result;
	}

	public boolean updateFavourite(Pebble p, boolean checkTimestamp) {
		boolean result = true;
		long storedTime;
		
		// With checkTimestamp, a stored create time equal to or later than the incoming one means
		// the row is current, and the method returns true without writing or notifying. Example:
		// stored 1000 and incoming 1000 skips; incoming 1001 updates.
		if (checkTimestamp
				&& (storedTime = favouritePebbles.queryCreateTime(p.uuid()))
				>= p.createTime()) {
			return result;
		}
		// A failed table update returns false and leaves the cache and listeners untouched.
		if (!favouritePebbles.updatePebble(p)) {
			result = false;
		}
		else {
			Long lkey = getFavouriteLong(p.tileId());
			TilePebbles pbs = memoryCache.get(lkey);
			if (pbs != null) {
				TilePebbles npbs = new TilePebbles(pbs);
				npbs.add(p);
				npbs.setAll();
				memoryCache.put(lkey, npbs);
			}

			listeners.callAll("favouriteChanged", p);
		}
		return result;
	}

	public void updateFavoriteRating(Pebble p) {
		// Writes only the two rating counts to the favourites table, then refreshes a copy of the
		// cached tile content; no event is sent.
		favouritePebbles.putRating(p.uuid(), p.ratingPositive(), p.ratingNegative());
		
		Long lkey = getFavouriteLong(p.tileId());
		TilePebbles pbs = memoryCache.get(lkey);
		if (pbs != null) {
			TilePebbles npbs = new TilePebbles(pbs);
			npbs.add(p);
			npbs.setAll();
			memoryCache.put(lkey, npbs);
		}
	}

	public int getFavourites(Collection<Tile> tiles, Map<Tile, TilePebbles> vals, boolean fetchMemoryOnly) {
		if (isClosed()) return 0;
		int count = 0;
		
		Map<Integer, TilePebbles> querys;
		// With fetchMemoryOnly the table is never read: tiles missing from the cache are left out
		// of vals and out of the count.
		if (fetchMemoryOnly) {
			querys = null;
		}
		else {
			querys = new HashMap<Integer, TilePebbles>(tiles.size());
		}
		// First pass: cache hits go straight into vals; misses are recorded as keys with a null
		// value, which also merges duplicate tile ids before the query.
		for (Tile t : tiles) {
			TilePebbles pbs = memoryCache.get(getFavouriteLong(t.id()));
			if (pbs == null) {
				if (querys != null) querys.put(t.id(), null);
				continue;
			}
			vals.put(t, pbs);
			++count;
		}
		
		if (!fetchMemoryOnly) {
			// One getTiles call loads every missed tile at once; each returned pebble is grouped
			// under its tile id and memoized as a favourite.
			int[] tileIds = new int[querys.size()];
			int index = 0;
			for (Integer tid : querys.keySet()) {
				tileIds[index++] = tid;
			}
			DataCursor<Pebble> pc = favouritePebbles.getTiles(tileIds);
			while (pc.moveToNext()) {
				Pebble p = pc.getData();
				memoryCacheFavouriteEx.put(p.uuid(), true);
				TilePebbles pbs = querys.get(p.tileId());
				if (pbs == null) {
					pbs = new TilePebbles();
					querys.put(p.tileId(), pbs);
				}
				pbs.add(p);
			}
			pc.close();
			
			// Second pass: every missed tile goes into vals and the cache, with EMPTY_TILE when
			// the table had no pebble for it, so an empty tile is also a cache hit next time.
			// Example: tiles 1, 2, 3 with only 1 cached and rows only for 2 return 3, with tile 3
			// mapped to EMPTY_TILE.
			for (Tile t : tiles) {
				if (querys.containsKey(t.id())) {
					TilePebbles pbs = querys.get(t.id());
					if (pbs == null) {
						pbs = TilePebbles.EMPTY_TILE;
					}
					else {
						pbs.setAll();
					}
					vals.put(t, pbs);
					memoryCache.put(getFavouriteLong(t.id()), pbs);
					++count;
				}
			}
		}
		return count;
	}

	public DataCursor<Pebble> getFavourites() {
		if (isClosed()) return DataCursor.EMPTY_CURSOR;
		return favouritePebbles.getAllPebble();
	}
	
	
	/* 
	 * my post
	 */

	public boolean isMyPost(UUID uuid) {
		// Same memo scheme as isFavourite, kept in its own cache.
		boolean result = false;
		if (!isClosed()) {
			Boolean b = memoryCacheMyPostEx.get(uuid);
			if (b == null) {
				result = myPostPebbles.contains(uuid);
				memoryCacheMyPostEx.put(uuid, result);
			}
			else {
				result = b;
			}
		}
		return result;
	}

	public Pebble getMyPostPebble(UUID uuid) {
		if (isClosed()) return null;
		return myPostPebbles.getPebble(uuid);
	}

	public String getMyPostToken(UUID uuid) {
		if (isClosed()) return null;
		// The token is the reserve value that putMyPost stores beside the pebble.
		return myPostPebbles.queryReserve(uuid);
	}

	public boolean putMyPost(Pebble p, String token) {
		boolean result = false;
		// The pebble row is written first and the token second. If the token cannot be stored, the
		// pebble row is deleted again and the method returns false with no cache change or event.
		if (!isClosed() && myPostPebbles.putPebble(p)) {
			if (!myPostPebbles.putReserve(p.uuidStr(), token)) {
				Log.e(LOG_TAG, "UserDataCenterImpl.putMyPost, failed to put token in db, delete pebble. " + p.uuidStr());
				myPostPebbles.deletePebble(p.uuid());
			}
			else {
				memoryCacheMyPostEx.put(p.uuid(), true);

				Long lkey = getMyPostLong(p.tileId());
				TilePebbles pbs = memoryCache.get(lkey);
				if (pbs != null) {
					TilePebbles npbs = new TilePebbles(pbs);
					npbs.add(p);
					npbs.setAll();
					memoryCache.put(lkey, npbs);
				}

				listeners.callAll("myPostAdded", p);
				result = true;
			}
		}
		return result;
	}

	public boolean removeMyPost(UUID uuid) {
		boolean result = false;
		if (isMyPost(uuid)) {
			Pebble p = myPostPebbles.getPebble(uuid);
			if (p != null && myPostPebbles.deletePebble(uuid)) {
				memoryCacheMyPostEx.put(uuid, false);

				Long lkey = getMyPostLong(p.tileId());
				TilePebbles pbs = memoryCache.get(lkey);
				if (pbs != null) {
					TilePebbles npbs = new TilePebbles(pbs);
					npbs.remove(p);
					npbs.setAll();
					memoryCache.put(lkey, npbs);
				}
				if (pbs == null) {
					myPostPebbles.queryTileCount(p.tileId());
				}
				else {
					pbs.size();
				}

				Long favlkey = getFavouriteLong(p.tileId());
				TilePebbles favpbs = memoryCache.get(favlkey);
				if (favpbs == null) {
					favouritePebbles.queryTileCount(p.tileId());
				}
				else {
					favpbs.size();
				}

				// The special pebble is cleared when it is the post being removed, so
				// specialChanged is sent before myPostRemoved.
				if (special != null && special.uuid().equals(uuid)) {
					setSpecial(null, false);
				}
				
				listeners.callAll("myPostRemoved", p);
				result = true;
			}
		}
		return result;
	}

	public boolean updateMyPost(Pebble p, boolean checkTimestamp) {
		boolean result = true;
		long storedTime;
		
		// Same timestamp rule and cache refresh as updateFavourite, applied to the own-post table.
		if (checkTimestamp
				&& (storedTime = myPostPebbles.queryCreateTime(p.uuid()))
				>= p.createTime()) {
			return result;
		}
		if (!myPostPebbles.updatePebble(p)) {
			result = false;
		}
		else {
			Long lkey = getMyPostLong(p.tileId());
			TilePebbles pbs = memoryCache.get(lkey);
			if (pbs != null) {
				TilePebbles npbs = new TilePebbles(pbs);
				npbs.add(p);
				npbs.setAll();
				memoryCache.put(lkey, npbs);
			}

			listeners.callAll("myPostChanged", p);
		}
		return result;
	}

	public void updateMyPostRating(Pebble p) {
		// Same as updateFavoriteRating, against the own-post table and its cache key.
		myPostPebbles.putRating(p.uuid(), p.ratingPositive(), p.ratingNegative());
		
		Long lkey = getMyPostLong(p.tileId());
		TilePebbles pbs = memoryCache.get(lkey);
		if (pbs != null) {
			TilePebbles npbs = new TilePebbles(pbs);
			npbs.add(p);
			npbs.setAll();
			memoryCache.put(lkey, npbs);
		}
	}

	/**
	 * Mirrors getFavourites against the own-post table, the my-post cache keys and the own-post
	 * membership memo.
	 */
	public int getMyPosts(Collection<Tile> tiles, Map<Tile, TilePebbles> vals, boolean fetchMemoryOnly) {
		if (isClosed()) return 0;
		int count = 0;

		Map<Integer, TilePebbles> querys;
		if (fetchMemoryOnly) {
			querys = null;
		}
		else {
			querys = new HashMap<Integer, TilePebbles>(tiles.size());
		}
		for (Tile t : tiles) {
			TilePebbles pbs = memoryCache.get(getMyPostLong(t.id()));
			if (pbs == null) {
				if (querys != null) querys.put(t.id(), null);
				continue;
			}
			vals.put(t, pbs);
			++count;
		}
		
		if (!fetchMemoryOnly) {
			int[] tileIds = new int[querys.size()];
			int index = 0;
			for (Integer tid : querys.keySet()) {
				tileIds[index++] = tid;
			}
			DataCursor<Pebble> pc = myPostPebbles.getTiles(tileIds);
			while (pc.moveToNext()) {
				Pebble p = pc.getData();
				memoryCacheMyPostEx.put(p.uuid(), true);
				TilePebbles pbs = querys.get(p.tileId());
				if (pbs == null) {
					pbs = new TilePebbles();
					querys.put(p.tileId(), pbs);
				}
				pbs.add(p);
			}
			pc.close();

			for (Tile t : tiles) {
				if (querys.containsKey(t.id())) {
					TilePebbles pbs = querys.get(t.id());
					if (pbs == null) {
						pbs = TilePebbles.EMPTY_TILE;
					}
					else {
						pbs.setAll();
					}
					vals.put(t, pbs);
					memoryCache.put(getMyPostLong(t.id()), pbs);
					++count;
				}
			}
		}
		return count;
	}

	public DataCursor<Pebble> getMyPosts() {
		if (isClosed()) return DataCursor.EMPTY_CURSOR;
		return myPostPebbles.getAllPebble();
	}
	
	
	/*
	 * data changed listeners
	 * @see org.telvolor.client.UserDataCenter#addOnDataChangedListener(org.telvolor.client.Callback, boolean)
	 */

	public void addOnDataChangedListener(Callback<Pebble> listener,
			boolean weakReference) {
		listeners.addOnDataChangedListener(listener, weakReference);
	}

	public void removeOnDataChangedListener(Callback<Pebble> listener) {
		listeners.removeOnDataChangedListener(listener);
	}


	public boolean updateRating(Pebble newest, Pebble old) {
		boolean result = false;
		UUID uuid = newest.uuid();
		// Writes only when old is null, or when old has the same uuid and either count differs.
		// Example: old +3/-1 and newest +4/-1 writes; equal counts or a different uuid return
		// false.
		if (uuid != null
				&& (old == null
				|| (uuid.equals(old.uuid())
				&& (old.ratingNegative() != newest.ratingNegative()
				|| old.ratingPositive() != newest.ratingPositive())))) {
			// A favourite goes to the favourites table even if it is also an own post. True is
			// returned even when the pebble is in neither table, and no cache entry is refreshed
			// here.
			if (isFavourite(uuid)) {
				favouritePebbles.putRating(uuid, newest.ratingPositive(), newest.ratingNegative());
			}
			else if (isMyPost(uuid)) {
				myPostPebbles.putRating(uuid, newest.ratingPositive(), newest.ratingNegative());
			}
			result = true;
		}
		return result;
	}


	/*
	 * special post
	 */

	public Pebble getSpecial() {
		return special;
	}
	
	public boolean isSpecialPink() {
		return specialPink;
	}
	
	public void setSpecial(Pebble p, boolean isSpecialPink) {
		// Listeners get specialChanged with the new pebble, or null when it is cleared.
		special = p;
		specialPink = isSpecialPink;
		listeners.callAll("specialChanged", p);
	}

	
	/*
	 * other
	 */

	private Pebble getFavourite(Pebble p) {
		Pebble pebble;
		// Finds the stored favourite for p's uuid, from the cached tile content when that tile is
		// cached and from the table otherwise; null when p is not a favourite, and callers fall
		// back to p itself then.
		if (!isFavourite(p.uuid())) {
			pebble = null;
		}
		else {
			Long lkey = getFavouriteLong(p.tileId());
			TilePebbles pbs = memoryCache.get(lkey);
			if (pbs == null) pebble = favouritePebbles.getPebble(p.uuid());
			else pebble = pbs.get(p);
		}
		return pebble;
	}
	
	private Pebble getMyPost(Pebble p) {
		Pebble pebble;
		if (!isMyPost(p.uuid())) {
			pebble = null;
		}
		else {
			Long lkey = getMyPostLong(p.tileId());
			TilePebbles pbs = memoryCache.get(lkey);
			if (pbs == null) pebble = myPostPebbles.getPebble(p.uuid());
			else pebble = pbs.get(p);
		}
		return pebble;
	}

	public void resetAllPebbles(List<PostFeed> feeds) {
		if (isClosed()) return;
		// A null list empties both tables and all three caches, then sends one null
		// favouriteChanged and one null myPostChanged.
		if (feeds == null) {
			memoryCacheFavouriteEx.clear();
			memoryCacheMyPostEx.clear();
			memoryCache.clear();
			favouritePebbles.beginTransaction();
			try {
				favouritePebbles.deleteAll();
			}
			finally {
				favouritePebbles.endTransaction();
			}
			myPostPebbles.beginTransaction();
			try {
				myPostPebbles.deleteAll();
			}
			finally {
				myPostPebbles.endTransaction();
			}
			listeners.callAll("favouriteChanged", (Pebble)null);
			listeners.callAll("myPostChanged", (Pebble)null);
			return;
		}
		ArrayList<Pebble> favourites = new ArrayList<Pebble>(feeds.size());
		ArrayList<Pebble> myPosts = new ArrayList<Pebble>(feeds.size());
		ArrayList<String> tokens = new ArrayList<String>(feeds.size());
		// Feeds without a token become favourites and feeds with a token become own posts. An
		// entry already in its table keeps the stored full pebble; otherwise a lite pebble is
		// built from the feed's uuid, tile, category, location and snippet. These lookups must run
		// before the caches are cleared and the tables emptied below.
		for (PostFeed feed : feeds) {
			if (feed.token == null || feed.token.length() == 0) {
				Pebble plite = new Pebble(feed.uuid(), feed.tileId(), feed.categoryId(), 0, null, null, null, null, null, null, feed.location, feed.snippet, null, null, 0, 0);
				if (isFavourite(feed.uuid())) {
					Pebble p = getFavourite(plite);
					favourites.add(p != null ? p : plite);
				}
				else {
					favourites.add(plite);
				}
			}
			else {
				Pebble plite = new Pebble(feed.uuid(), feed.tileId(), feed.categoryId(), 0, null, null, null, null, null, null, feed.location, feed.snippet, null, null, 0, 0);
				if (isMyPost(feed.uuid())) {
					Pebble p = getMyPost(plite);
					myPosts.add(p != null ? p : plite);
					// tokens grows in step with myPosts, index for index, which the paired
					// iterators below rely on.
					tokens.add(feed.token);
				}
				else {
					myPosts.add(plite);
					tokens.add(feed.token);
				}
			}
		}
		// Caches are cleared before the tables are rewritten, so no cache entry from before the
		// reset survives.
		memoryCacheFavouriteEx.clear();
		memoryCacheMyPostEx.clear();
		memoryCache.clear();
		favouritePebbles.beginTransaction();
		try {
			favouritePebbles.deleteAll();
			favouritePebbles.putPebbles(favourites);
		}
		finally {
			favouritePebbles.endTransaction();
		}
		myPostPebbles.beginTransaction();
		try {
			myPostPebbles.deleteAll();
			myPostPebbles.putPebbles(myPosts);
			// Each own post is paired with its token in list order; a post whose token cannot be
			// stored is deleted again, as in putMyPost.
			Iterator<Pebble> itrp = myPosts.iterator();
			Iterator<String> itrt = tokens.iterator();
			while (itrp.hasNext()) {
				Pebble p = itrp.next();
				String token = itrt.next();
				if (!myPostPebbles.putReserve(p.uuidStr(), token)) {
					Log.e(LOG_TAG, "UserDataCenterImpl.resetAllPebbles, failed to put token in db, delete pebble. " + p.uuidStr());
					myPostPebbles.deletePebble(p.uuid());
				}
			}
		}
		finally {
			myPostPebbles.endTransaction();
		}
		listeners.callAll("favouriteChanged", (Pebble)null);
		listeners.callAll("myPostChanged", (Pebble)null);
	}
	
	public DataCursor<Pebble> getFavouritesAndMyPosts(final int limits) {
		// Builds a forward-only cursor that merges all favourites and all own posts and stops
		// after limits rows.
		return new DataCursor<Pebble>() {
			DataCursor<Pebble> favs = getFavourites();
			DataCursor<Pebble> myps = getMyPosts();
			Pebble fav;
			Pebble myp;
			// count keeps the sum of the two source counts after the first getCount; index is -1
			// before the first row and after close.
			int count = -1;
			int index = -1;
			boolean cfav;
			public synchronized void close() {
				favs.close();
				myps.close();
				index = -1;
			}
			public int getCount() {
				if (count < 0) {
					count = favs.getCount() + myps.getCount();
				}
				// Never more than limits: 5 favourites, 2 own posts and limits 4 give 4.
				return count < limits ? count : limits;
			}
			public synchronized Pebble getData() {
				// Null before the first row, after close and past limits; otherwise the row of the
				// side chosen last.
				return index < 0 || index >= limits ? null : cfav ? fav : myp;
			}
			public int getPosition() {
				return index;
			}
			public boolean move(int position) {
				Log.w(LOG_TAG, "UserDataCenterImpl.getFavouritesAndMyPosts, cursor does not support move(i)");
				return false;
			}
			// Picks the side that supplies the current row. The favourite wins when its put time,
			// queried from the table on each call, is strictly later than the own post's create
			// time. A tie goes to the own post, and a side with no row loses.
			private void choose() {
				if (myp == null)
					cfav = true;
				else if (fav == null)
					cfav = false;
				else {
					long favct = favouritePebbles.queryPutTime(fav.uuid());
					long mypct = myp.createTime();
					cfav = favct > mypct;
				}
			}
			// Both sources are rewound and their first rows loaded; index becomes 0 if either side
			// has a row.
			public synchronized boolean moveToFirst() {
				boolean favHas = favs.moveToFirst();
				boolean mypHas = myps.moveToFirst();
				fav = favHas ? favs.getData() : null;
				myp = mypHas ? myps.getData() : null;
				if (favHas || mypHas) {
					choose();
					index = 0;
					return true;
				}
				cfav = true;
				index = -1;
				return false;
			}
			public synchronized boolean moveToNext() {
				// A cursor before its first row starts through moveToFirst.
				if (index < 0) {
					return moveToFirst();
				}
				else if (index < limits - 1) {
					// Only the side whose row was just returned advances; the other keeps its row
					// for the next comparison. Example with limits 2, favourite put times 50 and
					// 30 and one own post created at 40: rows are favourite 50, then own post 40,
					// then false because index 1 has reached limits - 1.
					if (cfav) {
						if (favs.moveToNext()) fav = favs.getData();
						else fav = null;
					}
					else {
						if (myps.moveToNext()) myp = myps.getData();
						else myp = null;
					}
					if (fav != null || myp != null) {
						choose();
						++index;
						return true;
					}
					else return false;
				}
				else return false;
			}
			// Backward and random moves are not supported; they log a warning and return false.
			public boolean moveToLast() {
				Log.w(LOG_TAG, "UserDataCenterImpl.getFavouritesAndMyPosts, cursor does not support moveToLast()");
				return false;
			}
			public boolean moveToPrevious() {
				Log.w(LOG_TAG, "UserDataCenterImpl.getFavouritesAndMyPosts, cursor does not support moveToPrevious()");
				return false;
			}
			public boolean offset(int distance) {
				Log.w(LOG_TAG, "UserDataCenterImpl.getFavouritesAndMyPosts, cursor does not support offset(i)");
				return false;
			}
		};
	}
	
	public DataCursor<UserRating> getRatings() {
		if (isClosed() || db == null) return DataCursor.EMPTY_CURSOR;
		// Newest rowid first, so the most recently written or replaced rating leads.
		Cursor c = db.query(RATING_TABLE, RATING_COLUMNS, null, null, null, null, "_ROWID_ DESC");
		return new RatingCursor(c);
	}
	
	/**
	 * Value holding one stored rating row.
	 */
	public static class UserRating {
		public final int tileId;
		public final int categoryId;
		public final UUID uuid;
		public final int rating;
		public UserRating(int tileId, int categoryId, UUID uuid, int rating) {
			this.tileId = tileId;
			this.categoryId = categoryId;
			this.uuid = uuid;
			this.rating = rating;
		}
		/**
		 * Equality uses only uuid and rating; tileId and categoryId are ignored, and hashCode
		 * follows the same two fields.
		 */
		@Override
		public boolean equals(Object o) {
			if (o != this) {
				if (o instanceof UserRating) {
					UserRating ur = (UserRating)o;
					if (!ur.uuid.equals(uuid) || ur.rating != rating) {
						return false;
					}
				}
				else {
					return false;
				}
			}
			return true;
		}
		@Override
		public int hashCode() {
			return uuid.hashCode() ^ rating;
		}
		/**
		 * Any rating other than 1 prints as negative.
		 */
		@Override
		public String toString() {
			return new StringBuilder().append("UserRating: ")
					.append(rating == 1 ? "positive" : "negative")
					.append(", ")
					.append(uuid)
					.toString();
		}
	}
	
	
	/*
	 * database
	 */

	private class RatingCursor extends DatabaseCursor<UserRating> {
		public RatingCursor(Cursor c) {
			super(c);
		}
		/**
		 * Reads by the RATING_COLUMNS positions; a uuid text that is not a valid UUID makes
		 * UUID.fromString throw IllegalArgumentException.
		 */
		@Override
		protected UserRating getData(Cursor c) {
			UUID uuid = UUID.fromString(c.getString(0));
			int rating = c.getInt(1);
			int tileId = c.getInt(2);
			int categoryId = c.getInt(3);
			return new UserRating(tileId, categoryId, uuid, rating);
		}
	}
	
	/**
	 * Creates and migrates the user database at schema version 3.
	 */
	static class DBOpenHelper extends SQLiteOpenHelper {
		private Context context;
		public DBOpenHelper(Context context) {
			super(context, USER_DB, null, 3);
			this.context = context;
		}
		/**
		 * A new database gets all three tables in their current layout at once, so onUpgrade does
		 * not run for it.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE IF NOT EXISTS ");
			sb.append(RATING_TABLE);
			sb.append(" (");
			sb.append(FD_UUID).append(" TEXT PRIMARY KEY, ");
			sb.append(FD_TILE).append(" INT, ");
			sb.append(FD_CATEGORY).append(" INT, ");
			sb.append(FD_RATING).append(" INT);");
			db.execSQL(sb.toString());
			
			// favourites
			PebbleDB.initPebbleTable(db, FAVOURITE_TABLE, 'f');
			
			// my posts
			PebbleDB.initPebbleTable(db, MY_POST_TABLE, 'f');
		}
		/**
		 * Turns on SQLiteDatabase's own locking after the default open handling.
		 */
		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			db.setLockingEnabled(true);
		}
		/**
		 * Handles 1 to 2, and 1 or 2 to 3; a database at version 1 first gains the rating columns.
		 * Any other pair only logs and leaves the schema as it was.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion == 1 && newVersion == 2) {
				addRatingColumns(db);
				Log.i(LOG_TAG, "UserDataCenter.init, upgrade database from 1 to 2");
			} else if ((oldVersion == 1 || oldVersion == 2) && newVersion == 3) {
				if (oldVersion == 1) {
					addRatingColumns(db);
				}
				// upgrade tables
				PebbleDB.upgradePebbleTable(db, FAVOURITE_TABLE, 'f');
				PebbleDB.upgradePebbleTable(db, MY_POST_TABLE, 'f');
				Log.i(LOG_TAG, "UserDataCenter.init, upgrade database from "
						+ oldVersion + " to " + newVersion);
			}
			else {
				Log.i(LOG_TAG, "UserDataCenter.init, unable to upgrade database from "
						+ oldVersion + " to " + newVersion);
			}
		}

		/**
		 * The step from version 1 to 2: the tile and category columns of the rating table.
		 */
		private void addRatingColumns(SQLiteDatabase db) {
			// add two columns
			StringBuilder sb = new StringBuilder();
			// Rows that exist before this step get NULL in the new tile and category columns.
			sb.append("ALTER TABLE ");
			sb.append(RATING_TABLE);
			sb.append(" ADD COLUMN ");
			sb.append(FD_TILE).append(" INT");
			db.execSQL(sb.toString());
			sb.setLength(0);
			sb.append("ALTER TABLE ");
			sb.append(RATING_TABLE);
			sb.append(" ADD COLUMN ");
			sb.append(FD_CATEGORY).append(" INT");
			db.execSQL(sb.toString());
			// Besides the columns, the lastSync entry is removed from both the preferences and the
			// account preference files.
			context.getSharedPreferences("preferences", 0).edit()
					.remove("lastSync").commit();
			context.getSharedPreferences("account", 0).edit()
					.remove("lastSync").commit();
		}
	}
}

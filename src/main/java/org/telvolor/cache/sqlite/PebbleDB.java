/*
 * Stores Pebble records in one SQLite table named from a prefix and a layer character, with an
 * indexed normalized-tile column for tile lookups. The constructor caches InsertHelper column
 * indexes and compiles the fixed statements once. Every use of a compiled statement or the insert
 * helper synchronizes on that object, because its bound parameters are shared. Reads return
 * DataCursor wrappers whose rows become Pebble objects through retrievePebble, which relies on the
 * order of PB_COLUMNS. Media lists and rating pairs are each packed into a single column. After
 * close clears db, the public methods that check it return false, 0, -1, null or an empty cursor.
 */
package org.telvolor.cache.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.telvolor.data.Media;
import org.telvolor.data.Pebble;
import org.telvolor.data.Rating;
import org.telvolor.data.Tile;
import org.telvolor.utils.DataCursor;
import org.telvolor.utils.DatabaseCursor;

public class PebbleDB {
	protected SQLiteDatabase db;
	
	protected String tableName;
	/**
	 * 'f' stores each tile id unchanged in ntid; any other layer stores the id produced by
	 * Tile.normalizeByLayer(layer).
	 */
	protected char layer;
	
	/**
	 * Raw ORDER BY text, used only by getAllPebble and the one-argument getTile.
	 */
	public String sortBy = "ctime DESC";
	
	/**
	 * Column indexes are looked up once here and used by bindPebble, so the table must already
	 * exist with these columns, as created by initPebbleTable, before this constructor runs.
	 */
	protected DatabaseUtils.InsertHelper insertHelper;
	protected int iUUID;
	protected int iN_TILE;
	protected int iTILE;
	protected int iCATEGORY;
	protected int iCREATE;
	protected int iUID;
	protected int iAUTHOR;
	protected int iEMAIL;
	protected int iURL;
	protected int iTEL;
	protected int iADDRESS;
	protected int iLAT;
	protected int iLON;
	protected int iTITLE;
	protected int iDETAIL;
	protected int iMEDIAS;
	protected int iRATING;
	protected int iRESERVE;
	

	protected SQLiteStatement deleteTileStat;
	protected SQLiteStatement deleteTileStat2;
	protected SQLiteStatement deletePebbleStat;
	protected SQLiteStatement queryCreatetime;
	protected SQLiteStatement queryRating;
	protected SQLiteStatement queryReserve;
	protected SQLiteStatement queryExists;
	protected SQLiteStatement updateRatingStat;
	protected SQLiteStatement updateReserveStat;
	protected SQLiteStatement queryTileCountStat;
	protected SQLiteStatement queryTileCountStat2;
	
	public PebbleDB(SQLiteDatabase db, String prefix, char layer) {
		this.db = db;
		// For example, prefix "pb" and layer 'f' give "pb_f"; initPebbleTable and
		// upgradePebbleTable must build the same name.
		this.tableName = prefix + "_" + layer;
		this.layer = layer;
		
		insertHelper = new DatabaseUtils.InsertHelper(db, tableName);
		iUUID = insertHelper.getColumnIndex(FD_UUID);
		iN_TILE = insertHelper.getColumnIndex(FD_N_TILE);
		iTILE = insertHelper.getColumnIndex(FD_TILE);
		iCATEGORY = insertHelper.getColumnIndex(FD_CATEGORY);
		iCREATE = insertHelper.getColumnIndex(FD_CREATE_TIME);
		iUID = insertHelper.getColumnIndex(FD_UID);
		iAUTHOR = insertHelper.getColumnIndex(FD_AUTHOR);
		iEMAIL = insertHelper.getColumnIndex(FD_EMAIL);
		iURL = insertHelper.getColumnIndex(FD_URL);
		iTEL = insertHelper.getColumnIndex(FD_TEL);
		iADDRESS = insertHelper.getColumnIndex(FD_ADDRESS);
		iLAT = insertHelper.getColumnIndex(FD_LATITUDE);
		iLON = insertHelper.getColumnIndex(FD_LONTITUDE);
		iTITLE = insertHelper.getColumnIndex(FD_TITLE);
		iDETAIL = insertHelper.getColumnIndex(FD_DETAIL);
		iMEDIAS = insertHelper.getColumnIndex(FD_MEDIAS);
		iRATING = insertHelper.getColumnIndex(FD_RATING);
		iRESERVE = insertHelper.getColumnIndex(FD_RESERVE);
		
		
		// Each statement is compiled once and rebound on every call, which is why callers
		// synchronize on the statement while binding and running it.
		deleteTileStat = db.compileStatement("DELETE FROM " + tableName + " WHERE " + FD_N_TILE + "=?");
		deleteTileStat2 = db.compileStatement("DELETE FROM " + tableName + " WHERE " + FD_N_TILE + "=? AND " + FD_CATEGORY + "=?");
		deletePebbleStat = db.compileStatement("DELETE FROM " + tableName + " WHERE " + FD_UUID + "=?");
		queryCreatetime = db.compileStatement("SELECT " + FD_CREATE_TIME + " FROM " + tableName + " WHERE " + FD_UUID + "=?");
		queryRating = db.compileStatement("SELECT " + FD_RATING + " FROM " + tableName + " WHERE " + FD_UUID + "=?");
		queryReserve = db.compileStatement("SELECT " + FD_RESERVE + " FROM " + tableName + " WHERE " + FD_UUID + "=?");
		// contains reads this value and tests it with > 0. With no matching row,
		// simpleQueryForLong throws SQLiteDoneException, a SQLiteException, which contains maps to
		// false.
		queryExists = db.compileStatement("SELECT " + FD_TILE + " FROM " + tableName + " WHERE " + FD_UUID + "=?");
		updateRatingStat = db.compileStatement("UPDATE " + tableName + " SET " + FD_RATING + "=? WHERE " + FD_UUID + "=?");
		updateReserveStat = db.compileStatement("UPDATE " + tableName + " SET " + FD_RESERVE + "=? WHERE " + FD_UUID + "=?");
		queryTileCountStat = db.compileStatement("SELECT COUNT(*) FROM " + tableName + " WHERE " + FD_N_TILE + "=?");
		queryTileCountStat2 = db.compileStatement("SELECT COUNT(*) FROM " + tableName + " WHERE " + FD_N_TILE + "=? AND " + FD_CATEGORY + "=?");


	}
	
	/**
	 * uuid is the primary key, so a replace through prepareForReplace overwrites the whole row
	 * that has the same uuid.
	 */
	public static void initPebbleTable(SQLiteDatabase db, String prefix, char layer) {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS ").append(prefix + "_" + layer).append(" (");
		sb.append(FD_UUID).append(" TEXT PRIMARY KEY, ");
		sb.append(FD_N_TILE).append(" INT, ");
		sb.append(FD_TILE).append(" INT, ");
		sb.append(FD_CATEGORY).append(" INT, ");
		sb.append(FD_CREATE_TIME).append(" INT8, ");
		sb.append(FD_UID).append(" TEXT, ");
		sb.append(FD_AUTHOR).append(" TEXT, ");
		sb.append(FD_EMAIL).append(" TEXT, ");
		sb.append(FD_URL).append(" TEXT, ");
		sb.append(FD_TEL).append(" TEXT, ");
		sb.append(FD_ADDRESS).append(" TEXT, ");
		sb.append(FD_LATITUDE).append(" INT, ");
		sb.append(FD_LONTITUDE).append(" INT, ");
		sb.append(FD_TITLE).append(" TEXT, ");
		sb.append(FD_DETAIL).append(" TEXT, ");
		sb.append(FD_MEDIAS).append(" TEXT, ");
		sb.append(FD_RATING).append(" INT, ");
		sb.append(FD_RESERVE).append(" TEXT);");
		db.execSQL(sb.toString());
		sb.setLength(0);
		// The index on ntid serves getTile, getTiles, deleteTile and queryTileCount, which all
		// filter on that column.
		sb.append("CREATE INDEX IF NOT EXISTS ").append(prefix + "_" + layer + "_ti").append(" ON ").append(prefix + "_" + layer).append(" (").append(FD_N_TILE).append(");");
		db.execSQL(sb.toString());

	}
	
	/**
	 * Drops and recreates the table, so every stored row is lost.
	 */
	public static void upgradePebbleTable(SQLiteDatabase db, String prefix, char layer) {
		db.execSQL("DROP INDEX IF EXISTS " + prefix + "_" + layer + "_ti");
		db.execSQL("DROP TABLE IF EXISTS " + prefix + "_" + layer);
		initPebbleTable(db,prefix,layer);
	}
	

	/**
	 * Ending an open transaction without setTransactionSuccessful rolls back its pending work;
	 * resetting the count first means a later endTransaction cannot commit it.
	 */
	public synchronized void close() {
		if (db != null) {
			// abandon any transaction still open
			lock.lock();
			try {
				if (dbTransactionRefcount > 0) {
					try {
						dbTransactionRefcount = 0;
					} finally {
						db.endTransaction();
					}
				}
			} finally {
				lock.unlock();
			}
			// Clearing db first makes the methods that test it return early from here on, and a
			// second close does nothing.
			db = null;
			
			insertHelper.close();
			insertHelper = null;
			deleteTileStat.close();
			deleteTileStat = null;
			deleteTileStat2.close();
			deleteTileStat2 = null;
			deletePebbleStat.close();
			deletePebbleStat = null;
			queryCreatetime.close();
			queryCreatetime = null;
			queryRating.close();
			queryRating = null;
			queryReserve.close();
			queryReserve = null;
			queryExists.close();
			queryExists = null;
			updateRatingStat.close();
			updateRatingStat = null;
			updateReserveStat.close();
			updateReserveStat = null;
			queryTileCountStat.close();
			queryTileCountStat = null;
			queryTileCountStat2.close();
			queryTileCountStat2 = null;
		}
	}
	
	@Override
	protected void finalize() throws Throwable{
		close();
		super.finalize();
	}
	
	public SQLiteDatabase getDb() {
		return db;
	}
	
	
	static final String FD_UUID = "uuid";
	static final String FD_N_TILE = "ntid";
	static final String FD_TILE = "tid";
	static final String FD_CATEGORY = "cid";
	static final String FD_CREATE_TIME = "ctime";
	static final String FD_UID = "uid";
	static final String FD_AUTHOR = "author";
	static final String FD_EMAIL = "email";
	static final String FD_URL = "url";
	static final String FD_TEL = "tel";
	static final String FD_ADDRESS = "address";
	static final String FD_LATITUDE = "latitude";
	static final String FD_LONTITUDE = "longitude";
	static final String FD_TITLE = "title";
	static final String FD_DETAIL = "detail";
	static final String FD_MEDIAS = "medias";
	static final String FD_RATING = "rating";
	static final String FD_RESERVE = "reserve";
	
	private final static String CRLF = "\r\n";
	private final static int CRLF_LENGTH = 2;
	
	/**
	 * The array order fixes the cursor indexes that retrievePebble reads, 0 for uuid through 15
	 * for rating; ntid and reserve are never read back. Reordering this array requires changing
	 * retrievePebble to match.
	 */
	final static String[] PB_COLUMNS = {
		FD_UUID,
		FD_TILE,
		FD_CATEGORY,
		FD_CREATE_TIME,
		FD_UID,
		FD_AUTHOR,
		FD_EMAIL,
		FD_URL,
		FD_TEL,
		FD_ADDRESS,
		FD_LATITUDE,
		FD_LONTITUDE,
		FD_TITLE,
		FD_DETAIL,
		FD_MEDIAS,
		FD_RATING,
	};
	
	
	
	/**
	 * Reads one row in PB_COLUMNS order and unpacks medias (index 14) and the packed rating (index
	 * 15) before building the Pebble.
	 */
	static Pebble retrievePebble(Cursor cursor) {
		String mediaStr = cursor.getString(14);
		List<Media> medias = retrieveMedia(mediaStr);

		UUID uuid;
		try {
			uuid = UUID.fromString(cursor.getString(0));
		} catch (Exception e) {
			// A freshly generated UUID takes the place of an unparsable key, so the returned
			// Pebble does not carry the row's stored key.
			Log.e(LOG_TAG, "uuid is not formatted correctly");
			uuid = UUID.randomUUID();
		}
		
		int rating = cursor.getInt(15);
		int positive = getPositive(rating);
		int negative = getNegative(rating);
		
		
		return new Pebble(uuid, cursor.getInt(1), cursor.getInt(2), cursor.getLong(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9),
				new GeoPoint(cursor.getInt(10), cursor.getInt(11)), cursor.getString(12), cursor.getString(13), medias, positive, negative);
	}

	private static final String LOG_TAG = "pebkit";
	
	// Media entries are stored as CRLF-terminated caption, thumb url and url triples
	static List<Media> retrieveMedia(String str){
		if(str == null || str.length()==0) return  null;
		int pos = 0;
		int bpos = 0;
		int bp = 0;
		String caption = null;
		String thumburl = null;
		ArrayList<Media> medias = new ArrayList<Media>(6);
		while((bpos = str.indexOf(CRLF,pos)) >= 0){
			String url = null;
			String temp = str.substring(pos, bpos);
			pos = bpos+CRLF_LENGTH;
			switch(bp++ % 3){
				case 0:
					caption = temp;
					break;
				case 1:
					thumburl = temp;
					break;
				case 2:
					url = temp;
					Media m = new Media(caption, thumburl, url);
					
					medias.add(m);
					break;
				default:
					return null;
			}
		}
		return medias;
	}
	
	// Packs both counts, capped at 16 bits each, into one int: positive high, negative low
	static int multRating(int positive, int negative) {
		if(positive > 0xffff)
			positive = 0xffff;
		if(negative > 0xffff)
			negative = 0xffff;

		return (positive << 16) | negative;
	}
	
	static int getPositive(int rating) {
		// The unsigned shift is required. For example, 40000 << 16 is a negative int, and >>>
		// still returns 40000, whereas >> would give a negative count.
		return rating >>> 16 ;
	}

	static int getNegative(int rating) {
		return rating & 0xffff;
	}
	
	

	/**
	 * Binds every column for one replace. The reserve column is always bound to null, so replacing
	 * an existing row erases any reserve value stored earlier by putReserve.
	 */
	void bindPebble(DatabaseUtils.InsertHelper insertHelper, Pebble p) {
		insertHelper.bind(iUUID, p.uuidStr());
		insertHelper.bind(iTILE, p.tileId());
		// Both branches bind ntid; only the 'f' layer skips normalization, so tile queries on
		// other layers must pass normalized ids.
		if (layer == 'f') {
			insertHelper.bind(iN_TILE, p.tileId());
		} else {
			Tile t = new Tile(p.tileId());
			t = t.normalizeByLayer(layer);
			insertHelper.bind(iN_TILE, t.id());
		}
		insertHelper.bind(iCATEGORY, p.categoryId());
		insertHelper.bind(iCREATE, p.createTime());
		insertHelper.bind(iUID, p.uid());
		insertHelper.bind(iAUTHOR, p.author());
		insertHelper.bind(iEMAIL, p.email());
		insertHelper.bind(iURL, p.url());
		insertHelper.bind(iTEL, p.tel());
		insertHelper.bind(iADDRESS, p.address());
		insertHelper.bind(iLAT, p.location().getLatitudeE6());
		insertHelper.bind(iLON, p.location().getLongitudeE6());
		insertHelper.bind(iTITLE, p.title());
		insertHelper.bind(iDETAIL, p.detail());
		insertHelper.bind(iRATING, multRating(p.ratingPositive(), p.ratingNegative()));
		insertHelper.bind(iMEDIAS, getMediaStr(p.medias()));
		insertHelper.bindNull(iRESERVE);
	}

	/**
	 * Writes each Media as caption, thumb and url, each followed by CRLF, the format retrieveMedia
	 * parses. A null field is appended as the text "null" and reads back as that string, and an
	 * empty list is stored as "", which reads back as null.
	 */
	static String getMediaStr(List<Media> medias) {
		if(medias == null || medias.size() == 0) return "";
		StringBuffer sb = new StringBuffer();
		for (Media m : medias) {
			sb.append(m.caption()).append(CRLF);
			sb.append(m.thumb()).append(CRLF);
			sb.append(m.url()).append(CRLF);
		}
		return sb.toString();
	}
	
	
	
	/**
	 * Returns false when closed, when no row exists, or on any SQLite error.
	 */
	public boolean contains(UUID uuid) {
		if(db == null) return false;
		synchronized (queryExists) {
			queryExists.bindString(1, uuid.toString());
			int count = 0;
			try {
				count = (int) queryExists.simpleQueryForLong();
			} catch (SQLiteException e) {
				return false;
			}
			return count>0;
		}
	}
	
	/**
	 * Held from beginTransaction until the matching endTransaction, so the same thread can nest
	 * calls while other threads block in beginTransaction. The other data methods do not take it.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Counts unmatched beginTransaction calls: the SQLite transaction opens when it reaches 1 and
	 * commits when it returns to 0.
	 */
	private int dbTransactionRefcount;

	
	
	/**
	 * Adapts each database row to a Pebble lazily through retrievePebble, so the wrapped cursor
	 * must have been queried with PB_COLUMNS.
	 */
	protected static class PebbleCursor extends DatabaseCursor<Pebble> {
		public PebbleCursor(Cursor c) {
			super(c);
		}
		@Override
		protected Pebble getData(Cursor c) {
			return retrievePebble(c);
		}
	};
	
	
	public DataCursor<Pebble> getAllPebble() {
		if (db == null)
			return DataCursor.EMPTY_CURSOR;
		// The cursor is not closed here; it stays open inside the returned PebbleCursor.
		Cursor rows = db.query(tableName, PB_COLUMNS, null, null, null, null, sortBy);
		return new PebbleCursor(rows);
	}
	
	public Pebble getPebble(UUID uuid) {
		if (db == null)
			return null;
		// Only the first matching row is read, the cursor is closed in finally, and null is
		// returned when nothing matches.
		Cursor rows = db.query(tableName, PB_COLUMNS, FD_UUID+"=\""+uuid.toString()+"\"", null, null, null, null);
		try {
			if(rows.moveToFirst()){
				return retrievePebble(rows);
			}
		} finally {
			rows.close();
		}
		return null;
	}
	
	public DataCursor<Pebble> getTile(int tile_id) {
		if (db == null)
			return DataCursor.EMPTY_CURSOR;
		// Filters on ntid, not tid, and orders by sortBy, whereas the two-argument version applies
		// no ordering.
		Cursor rows = db.query(tableName, PB_COLUMNS, FD_N_TILE + "=" + tile_id, null, null, null, sortBy);
		return new PebbleCursor(rows);
	}
	
	public DataCursor<Pebble> getTile(int tile_id, int cateogry) {
		if (db == null)
			return DataCursor.EMPTY_CURSOR;
		Cursor rows = db.query(tableName, PB_COLUMNS, FD_N_TILE + "=" + tile_id+ " AND "+FD_CATEGORY+"="+cateogry, null, null, null, null);
		return new PebbleCursor(rows);
	}

	public DataCursor<Pebble> getTiles(long[] longIds) {
		// An empty array returns early because an empty selection would not filter and every row
		// would be returned.
		if(db == null|| longIds.length == 0) return DataCursor.EMPTY_CURSOR;
		StringBuffer sb = new StringBuffer();
		int[] ids = null;
		for(int i =0;i<longIds.length;i++) {
			if(i>0) sb.append(" OR ");
			
			// splitLongId may refill the ids array passed in; here ids[0] is used as the tile and
			// ids[1] as the category. Two ids give "(ntid=a AND cid=b) OR (ntid=c AND cid=d)".
			ids = Pebble.splitLongId(longIds[i], ids);
			sb.append('(').append(FD_N_TILE).append('=').append(ids[0]);
			sb.append(" AND ").append(FD_CATEGORY).append('=').append(ids[1]).append(')');
		}
		Cursor rows = db.query(tableName, PB_COLUMNS, sb.toString(), null, null, null, null);
		return new PebbleCursor(rows);
	}
	
	public DataCursor<Pebble> getTiles(int[] tileIds) {
		if(db == null|| tileIds.length == 0) return DataCursor.EMPTY_CURSOR;
		StringBuffer sb = new StringBuffer();
		for(int i =0;i<tileIds.length;i++) {
			if(i>0) sb.append(" OR ");
			// Builds one ntid=X clause per id joined by OR; category is not filtered.
			sb.append(FD_N_TILE).append('=').append(tileIds[i]);
		}
		Cursor rows = db.query(tableName, PB_COLUMNS, sb.toString(), null, null, null, null);
		return new PebbleCursor(rows);
	}


	
	
	public boolean putPebble(Pebble p) {
		if (db == null)
			return false;
		
		synchronized (insertHelper) {
			// prepareForReplace makes execute an INSERT OR REPLACE keyed on uuid; execute returns
			// a negative row id on failure.
			insertHelper.prepareForReplace();
			bindPebble(insertHelper, p);
						
			if(insertHelper.execute() < 0) {
				Log.e(LOG_TAG, "PebbleDB.putPebble, failed to replace db:\n" + p.toString());
				return false;
			}
		}
		return true;
	}

	
	public int putPebbles(Collection<Pebble> pebbles) {
		if (db == null)
			return 0;
		int count = 0;
		// One lock spans the whole loop. A failed row is logged and skipped, and the return value
		// counts only the rows written. No transaction is opened here, so callers wanting one
		// commit can wrap the call in beginTransaction and endTransaction.
		synchronized (insertHelper) {
			for (Pebble p : pebbles) {
				insertHelper.prepareForReplace();
				bindPebble(insertHelper, p);

				if(insertHelper.execute() < 0) {
					Log.e(LOG_TAG, "PebbleDB.putPebbles, failed to replace db:\n" + p.toString());
				} else {
					count++;
				}
			}
		}
		return count;
	}
	
	
	public boolean deletePebble(UUID uuid) {
		if (db == null)
			return false;
		
		synchronized (deletePebbleStat) {
			deletePebbleStat.bindString(1, uuid.toString());
			
			try {
				// Returns true even when no row has this uuid; only a SQLite error gives false.
				deletePebbleStat.execute();
			} catch(SQLiteException e) {
				return false;
			}
			return true;
		}
	}
	
	
	public boolean deleteTile(int tileId) {
		if (db == null)
			return false;
		
		synchronized (deleteTileStat) {
			// The id is matched against ntid, so non-'f' layers need the normalized tile id.
			deleteTileStat.bindLong(1, tileId);
			
			
			try {
				deleteTileStat.execute();
			} catch(SQLiteException e) {
				return false;
			}
			return true;
		}
	}

	public boolean deleteTile(int tileId, int cateogry) {
		if (db == null)
			return false;
		
		synchronized (deleteTileStat2) {
			deleteTileStat2.bindLong(1, tileId);
			deleteTileStat2.bindLong(2, cateogry);
			try {
				deleteTileStat2.execute();
			} catch(SQLiteException e) {
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Rewrites every column except uuid and reserve, so unlike putPebble it keeps any stored
	 * reserve. Returns true only if a row with this uuid existed.
	 */
	public boolean updatePebble(Pebble p) {
		if (db == null)
			return false;
		ContentValues cv = new ContentValues(16);
		cv.put(FD_TILE, p.tileId());
		if (layer == 'f') {
			cv.put(FD_N_TILE, p.tileId());
		} else {
			Tile t = new Tile(p.tileId());
			cv.put(FD_N_TILE, t.normalizeByLayer(layer).id());
		}
		cv.put(FD_CATEGORY, p.categoryId());
		cv.put(FD_CREATE_TIME, p.createTime());
		cv.put(FD_UID, p.uid());
		cv.put(FD_AUTHOR, p.author());
		cv.put(FD_EMAIL, p.email());
		cv.put(FD_URL, p.url());
		cv.put(FD_TEL, p.tel());
		cv.put(FD_ADDRESS, p.address());
		cv.put(FD_LATITUDE, p.location().getLatitudeE6());
		cv.put(FD_LONTITUDE, p.location().getLongitudeE6());
		cv.put(FD_TITLE, p.title());
		cv.put(FD_DETAIL, p.detail());
		cv.put(FD_RATING, multRating(p.ratingPositive(), p.ratingNegative()));
		cv.put(FD_MEDIAS, getMediaStr(p.medias()));

		return db.update(tableName, cv, FD_UUID + "=?", new String[] { p.uuidStr() }) > 0;
	}
	
	public long queryCreateTime(UUID uuid) {
		if(db == null) return -1;
		synchronized (queryCreatetime) {
			queryCreatetime.bindString(1, uuid.toString());
			try {
				// A missing row makes simpleQueryForLong throw SQLiteDoneException, so the result
				// is -1, the same as for a closed store or another error.
				return (long) queryCreatetime.simpleQueryForLong();
			} catch (SQLiteException e) {
				return -1;
			}
		}
	}
	
	public boolean putRating(UUID uuid, int pos, int neg) {
		if (db == null)
			return false;
		ContentValues cv = new ContentValues(2);
		cv.put(FD_RATING, multRating(pos, neg));
		
		
		synchronized (updateRatingStat) {
			// The rating is packed exactly as bindPebble packs it; the call reports true even when
			// no row has the uuid.
			updateRatingStat.bindLong(1, multRating(pos, neg));
			updateRatingStat.bindString(2, uuid.toString());
			
			try {
				updateRatingStat.execute();
			} catch(SQLiteException e) {
				return false;
			}
			return true;
		}
	}
	
	public Rating queryRating(UUID uuid) {
		if(db == null) return null;
		
		synchronized(queryRating) {
			queryRating.bindString(1, uuid.toString());
			try {
				// A missing row throws and yields null; otherwise the packed int is split into
				// positive and negative counts.
				int i = (int) queryRating.simpleQueryForLong();
				return new Rating(uuid, getPositive(i), getNegative(i));
			} catch (SQLiteException e) {
				return null;
			}
		}
	}
	
	public boolean putReserve(String uuid, String reserve) {
		if (db == null)
			return false;
		synchronized (updateReserveStat) {
			// reserve must not be null, because bindString rejects null values.
			updateReserveStat.bindString(1, reserve);
			updateReserveStat.bindString(2, uuid.toString());
			
			try {
				updateReserveStat.execute();
			} catch(SQLiteException e) {
				return false;
			}
			return true;
		}
	}
	
	public String queryReserve(UUID uuid) {
		if(db == null) return null;
		
		synchronized(queryReserve) {
			queryReserve.bindString(1, uuid.toString());
			try {
				// Returns null for a missing row as well as on error; a stored NULL reserve is
				// returned as null.
				return queryReserve.simpleQueryForString();
			} catch (SQLiteException e) {
				return null;
			}
		}
	}
	
	public int queryTileCount(int tileId) {
		if (db == null)
			return 0;
		
		synchronized (queryTileCountStat) {
			queryTileCountStat.bindLong(1, tileId);
			try {
				// Counts rows by ntid; a closed store or a SQLite error both report 0.
				return (int) queryTileCountStat.simpleQueryForLong();
			} catch (SQLiteException e) {
				return 0;
			}
		}
	}
	
	public int queryTileCount(int tileId, int category) {
		if (db == null)
			return 0;
		
		synchronized (queryTileCountStat2) {
			queryTileCountStat2.bindLong(1, tileId);
			queryTileCountStat2.bindLong(2, category);
			try {
				return (int) queryTileCountStat2.simpleQueryForLong();
			} catch (SQLiteException e) {
				return 0;
			}
		}
	}
	
	public boolean deleteAll() {
		if (db == null)
			return false;

		// Returns true only when at least one row was removed, so an already empty table gives
		// false.
		return db.delete(tableName, null, null) > 0;
	}
	
	
	/**
	 * Must be paired with endTransaction on the same thread, because the ReentrantLock is taken
	 * here and released there. Example: begin, begin, end, end moves the count 1, 2, 1, 0, opening
	 * the SQLite transaction at 1 and committing at 0.
	 */
	public void beginTransaction() {
		if (db == null)
			return;
		lock.lock();
		if (++dbTransactionRefcount == 1) {
			db.beginTransaction();
		}
	}
	public void endTransaction() {
		if (db == null)
			return;
		try {
			// The outermost end always marks the transaction successful, so work done inside it is
			// committed; rollback happens only through close.
			if (--dbTransactionRefcount == 0) {
				try {
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			
		} finally {
			lock.unlock();
		}
	}


}

/*
 * Caches reviews in SQLite, keyed by the UUID of the item they belong to. A second table
 * "<name>_S" holds per-UUID server paging state: an index and an all-loaded flag. The static
 * methods create or rebuild both tables and the uuid index. An instance then precompiles insert
 * helpers and statements once, and every read and write reuses them while holding that object's
 * monitor. Reads come back through ReviewCursor, which maps rows with retrieveReview. Transactions
 * nest through a reference count, and after close the data methods return empty, false or -1.
 */
package org.telvolor.cache.sqlite;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.telvolor.data.Review;
import org.telvolor.utils.DataCursor;
import org.telvolor.utils.DatabaseCursor;

public class ReviewDB {
	
	static final String FD_ID = "id";
	static final String FD_UUID = "uuid";
	static final String FD_AUTHOR = "author";
	static final String FD_RATING = "rating";
	static final String FD_CT = "ct";
	static final String FD_COMMENT = "comment";
	static final String FD_UID = "uid";
	static final String FD_AVATAR = "avatar";
	
	/**
	 * Query projection whose order fixes the positions retrieveReview reads: 0 id, 1 uuid, 2
	 * author, 3 rating, 4 ct, 5 comment, 6 uid, 7 avatar.
	 */
	static final String[] REVIEW_COLUMNS = {
		FD_ID,
		FD_UUID,
		FD_AUTHOR,
		FD_RATING,
		FD_CT,
		FD_COMMENT,
		FD_UID,
		FD_AVATAR
	};
	
	static final String FD_SINDEX = "sindex";//server index
	static final String FD_SALL = "sall";//server all
	
	static final String LOG_TAG = "pebkit";
	
	/**
	 * Held from beginTransaction to the matching endTransaction, so nested transaction calls must
	 * come from one thread; close also takes it before ending an open transaction.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Nesting depth of beginTransaction calls; only the 0 to 1 and 1 to 0 steps open or end the
	 * SQLite transaction.
	 */
	private int dbTransactionRefcount;
    
    /**
     * Creates the review table with id as a descending primary key, an index "<table>_ti" on uuid
     * for per-item lookups, and the "<table>_S" table keyed by uuid; IF NOT EXISTS lets repeated
     * calls leave existing tables and rows untouched.
     */
    public static void initPebbleTable(SQLiteDatabase db, String tableName) {
    	StringBuffer sb = new StringBuffer();
    	sb.append("CREATE TABLE IF NOT EXISTS ");
    	sb.append(tableName).append(" (");
    	sb.append(FD_ID).append(" INT8 PRIMARY KEY DESC, ");
    	sb.append(FD_UUID).append(" TEXT, ");
    	sb.append(FD_AUTHOR).append(" TEXT, ");
    	sb.append(FD_RATING).append(" INT1, ");
    	sb.append(FD_CT).append(" INT8, ");
    	sb.append(FD_COMMENT).append(" TEXT, ");
    	sb.append(FD_UID).append(" TEXT, ");
    	sb.append(FD_AVATAR).append(" TEXT");
    	sb.append(");");
    	db.execSQL(sb.toString());
    	sb.setLength(0);
    	sb.append("CREATE INDEX IF NOT EXISTS ");
    	sb.append(tableName + "_ti").append(" ON ");
    	sb.append(tableName).append(" (");
    	sb.append(FD_UUID);
    	sb.append(");");
    	db.execSQL(sb.toString());
    	sb.setLength(0);
    	sb.append("CREATE TABLE IF NOT EXISTS ");
    	sb.append(tableName + "_S");
    	sb.append(" (");
    	sb.append(FD_UUID).append(" TEXT PRIMARY KEY").append(", ");
    	sb.append(FD_SINDEX).append(" INT").append(", ");
    	sb.append(FD_SALL).append(" INT1");
    	sb.append(");");
    	db.execSQL(sb.toString());
    }
    
    /**
     * Drops the index and both tables and recreates them, so all cached reviews and server state
     * are discarded rather than migrated.
     */
    public static void upgradePebbleTable(SQLiteDatabase db, String tableName) {
    	db.execSQL("DROP INDEX IF EXISTS " + tableName + "_ti");
    	db.execSQL("DROP TABLE IF EXISTS " + tableName);
    	db.execSQL("DROP TABLE IF EXISTS " + tableName + "_S");
    	initPebbleTable(db, tableName);
    }

    protected SQLiteDatabase db;
    protected String tableName;
    protected String tableNameS;
    protected DatabaseUtils.InsertHelper insertHelper;
    protected int iID;
    protected int iUUID;
    protected int iAUTHOR;
    protected int iRATING;
    protected int iCT;
    protected int iCOMMENT;
    protected int iUID;
    protected int iAVATAR;
    
    protected DatabaseUtils.InsertHelper insertHelperS;//ServerInfo
    protected int iUUID_S;
    protected int iSINDEX;
    protected int iSALL;
    
    protected SQLiteStatement deleteStat;
    protected SQLiteStatement deleteStatR;//delete one review
    protected SQLiteStatement deleteStatS;
    protected SQLiteStatement querySIndex;//serverIndex
    protected SQLiteStatement querySAll;
    
    /**
     * Both tables must already exist. Column positions are looked up once from the helpers, and
     * the five statements are compiled once and reused until close.
     */
    public ReviewDB(SQLiteDatabase db, String tableName) {
    	this.db = db;
    	this.tableName = tableName;
    	tableNameS = tableName + "_S";
    	insertHelper = new DatabaseUtils.InsertHelper(db, tableName);
    	iID = insertHelper.getColumnIndex(FD_ID);
    	iUUID = insertHelper.getColumnIndex(FD_UUID);
    	iAUTHOR = insertHelper.getColumnIndex(FD_AUTHOR);
    	iRATING = insertHelper.getColumnIndex(FD_RATING);
    	iCT = insertHelper.getColumnIndex(FD_CT);
    	iCOMMENT = insertHelper.getColumnIndex(FD_COMMENT);
    	iUID = insertHelper.getColumnIndex(FD_UID);
    	iAVATAR = insertHelper.getColumnIndex(FD_AVATAR);
    	
    	insertHelperS = new DatabaseUtils.InsertHelper(db, tableNameS);
    	iUUID_S = insertHelperS.getColumnIndex(FD_UUID);
    	iSINDEX = insertHelperS.getColumnIndex(FD_SINDEX);
    	iSALL = insertHelperS.getColumnIndex(FD_SALL);
    	
    	// Removes every review of one item; deleteStatR narrows the match to a single review by
    	// also matching its id.
    	deleteStat = db.compileStatement("DELETE FROM " + tableName + " WHERE " + FD_UUID + "=?");
    	deleteStatR = db.compileStatement("DELETE FROM " + tableName + " WHERE " + FD_UUID + "=? AND " + FD_ID + "=?");
    	deleteStatS = db.compileStatement("DELETE FROM " + tableNameS + " WHERE " + FD_UUID + "=?");
    	querySIndex = db.compileStatement("SELECT " + FD_SINDEX + " FROM " + tableNameS + " WHERE " + FD_UUID + "=?");
    	querySAll = db.compileStatement("SELECT " + FD_SALL + " FROM " + tableNameS + " WHERE " + FD_UUID + "=?");
    }
    
    /**
     * Waits for the transaction lock, then ends any open transaction without
     * setTransactionSuccessful, so SQLite rolls it back. Setting db to null makes the data methods
     * return early and makes a second call, such as the one from finalize, do nothing.
     */
    public synchronized void close() {
		if (db != null) {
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
			db = null;
			insertHelper.close();
			insertHelper = null;
			insertHelperS.close();
			insertHelperS = null;
			deleteStat.close();
			deleteStat = null;
			deleteStatR.close();
			deleteStatR = null;
			deleteStatS.close();
			deleteStatS = null;
			querySIndex.close();
			querySIndex = null;
			querySAll.close();
			querySAll = null;
		}
	}

    @Override
	protected void finalize() throws Throwable {
    	close();
		super.finalize();
	}
	
	public SQLiteDatabase getDb() {
		return db;
	}
    
    /**
     * The Review constructor takes rating before author and comment before ct, unlike the column
     * order. A uuid that UUID.fromString rejects is logged and replaced by a random UUID instead
     * of failing the row.
     */
    static Review retrieveReview(Cursor cursor) {
    	UUID uuid;
    	try {
			uuid = UUID.fromString(cursor.getString(1));
		} catch (Exception e) {
			Log.e(LOG_TAG, "uuid is not formatted correctly");
			uuid = UUID.randomUUID();
		}
		return new Review(
				cursor.getLong(0),
				uuid,
				cursor.getInt(3),
				cursor.getString(2),
				cursor.getString(5),
				cursor.getLong(4),
				cursor.getString(6),
				cursor.getString(7)
				);
    }
    
    /**
     * Binds every review column; the helper must already be prepared, as putReview does with
     * prepareForReplace.
     */
    void bindReview(DatabaseUtils.InsertHelper helper, Review review) {
    	helper.bind(iID, review.id());
    	helper.bind(iUUID, review.uuidStr());
    	helper.bind(iAUTHOR, review.author());
    	helper.bind(iRATING, review.rating());
    	helper.bind(iCT, review.createTime());
    	helper.bind(iCOMMENT, review.comment());
    	helper.bind(iUID, review.uid());
    	helper.bind(iAVATAR, review.avatar());
    }
    /**
     * A null serverIndex or serverAll leaves that column unbound. serverAll is stored as 1 or 0 to
     * suit the INT1 column that getServerAll compares with > 0.
     */
    void bindS(DatabaseUtils.InsertHelper helper, UUID uuid, Integer serverIndex, Boolean serverAll) {
    	helper.bind(iUUID_S, uuid.toString());
    	if (serverIndex != null) helper.bind(iSINDEX, serverIndex.intValue());
    	if (serverAll != null) helper.bind(iSALL, serverAll.booleanValue()?1:0);
    }
    
    /**
     * Rows come newest id first because of id DESC; a closed instance returns the shared empty
     * cursor.
     */
    public DataCursor<Review> getReviews(UUID uuid) {
    	if (db == null) return DataCursor.EMPTY_CURSOR;
    	Cursor cursor = db.query(
    			tableName, REVIEW_COLUMNS,
    			FD_UUID+"=\""+uuid.toString()+"\"", //whereClause      The optional WHERE clause to apply when selecting. Passing null will return all rows for the given table.
    			null, 	//selectionArgs   You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the selection. The values will be bound as Strings.
    			null, 	//groupBy
    			null, 	//having
    			FD_ID+" DESC" 			//orderBy
    			);
    	return new ReviewCursor(cursor);
    }
    
    /**
     * Replace semantics mean a review whose id already exists overwrites that row; a negative
     * result from execute means the write failed.
     */
    public boolean putReview(Review review) {
    	if (db == null) return false;
        synchronized(insertHelper) {
        	insertHelper.prepareForReplace();
    		bindReview(insertHelper, review);
    		if (insertHelper.execute() < 0) {
    			Log.e(LOG_TAG, "ReviewDB.putReview, failed to replace db:\n" + review.toString());
    			return false;
    		} else {
    			return true;
    		}
    	}
    }
    
    /**
     * Deletes all reviews of the item and its server row, so getServerIndex then gives -1 and
     * getServerAll false for it. Returns true only if neither delete threw; both statements run
     * under the deleteStat monitor.
     */
    public boolean deleteReview(UUID uuid) {
    	if (db == null) return false;
    	boolean r1 = false;
    	boolean r2 = false;
    	synchronized(deleteStat) {
    	deleteStat.bindString(1, uuid.toString());
		try {
			deleteStat.execute();
			r1 = true;
		} catch (Exception e) {
		}
		deleteStatS.bindString(1, uuid.toString());
		try {
			deleteStatS.execute();
			r2 = true;
		} catch (Exception e) {
		}
    	}
    	return r1&&r2;
    }
    
    /**
     * Matches one review by uuid and id; a delete that matches no row still returns true, and only
     * an exception gives false.
     */
    public boolean deleteReview(Review review) {
    	if (db == null) return false;
    	synchronized(deleteStatR) {
    	deleteStatR.bindString(1, review.uuidStr());
    	deleteStatR.bindLong(2, review.id());
		try {
			deleteStatR.execute();
		} catch (Exception e) {
			return false;
		}
    	}
    	return true;
    }

    /**
     * if something goes wrong, return -1.
     */
    public int getServerIndex(UUID uuid) {
    	if (db == null) return -1;
    	synchronized(querySIndex) {
    	querySIndex.bindString(1, uuid.toString());
    	try {
    		// When no row exists for the uuid, simpleQueryForLong throws, the catch swallows it
    		// and -1 is returned; the stored int comes back as a long and is cast back.
    		return (int)querySIndex.simpleQueryForLong();
    	} catch (Exception e) {
    	}
    	}
    	return -1;
    }
    
    public boolean getServerAll(UUID uuid) {
    	if (db == null) return false;
    	synchronized(querySAll) {
    	querySAll.bindString(1, uuid.toString());
    	try {
    		// bindS stores 1 or 0, so > 0 maps it back to a boolean; a missing row throws and
    		// gives false.
    		return querySAll.simpleQueryForLong() > 0;
		} catch (Exception e) {
		}
    	}
    	return false;
    }
    
    /**
     * Replace on the uuid primary key keeps at most one server row per item, holding the latest
     * index and flag.
     */
    public boolean putServerInfo(
    		UUID uuid,
    		int serverIndex,
    		boolean serverAll
    		) {
    	if (db == null) return false;
        synchronized(insertHelperS) {
        	insertHelperS.prepareForReplace();
        	bindS(insertHelperS, uuid, serverIndex, serverAll);
    		if (insertHelperS.execute() < 0) {
    			Log.e(LOG_TAG, "ReviewDB.putServerInfo, failed to replace db:\n" + uuid);
    			return false;
    		} else {
    			return true;
    		}
    	}
    }
    
    /**
     * Takes the lock on every call and opens the SQLite transaction only at depth 1. For begin,
     * begin, end, end the count goes 1, 2, 1, 0, and the commit happens only at the last end.
     */
    public void beginTransaction() {
    	if (db != null) {
	    	lock.lock();
		    if (++dbTransactionRefcount == 1) {
		    	db.beginTransaction();
		    }
    	}
    }
    /**
     * At depth 0 marks the transaction successful and ends it, committing everything since the
     * outermost begin. The finally blocks still end the transaction and release the lock taken by
     * the matching begin if a step throws.
     */
    public void endTransaction() {
    	if (db == null) return;
    	try {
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
    
    /**
     * Adapts a raw cursor to DataCursor by handing each row to retrieveReview, so it depends on
     * the REVIEW_COLUMNS projection.
     */
    protected static class ReviewCursor extends DatabaseCursor<Review> {
    	
    	public ReviewCursor(Cursor cursor) {
    		super(cursor);
    	}

		@Override
		protected Review getData(Cursor cursor) {
			return retrieveReview(cursor);
		}
    }

}

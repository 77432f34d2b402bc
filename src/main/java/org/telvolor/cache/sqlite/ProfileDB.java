/*
 * Caches user profiles as key-value rows: each row holds a uid, a type code and a text value, so
 * one profile spans several rows. putProfile writes the three scalar fields plus one row per post
 * feed and rating feed inside one transaction. getProfile reads every row for the uid and rebuilds
 * a Profile, parsing feed rows through AccountServer. deleteProfile removes all rows for a uid
 * through a compiled statement, and close() releases the helper and statement and nulls db.
 */
package org.telvolor.cache.sqlite;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import org.telvolor.data.PostFeed;
import org.telvolor.data.Profile;
import org.telvolor.data.RatingFeed;
import org.telvolor.net.AccountServer;

public class ProfileDB {
	static final String LOG_TAG = "pebkit";
	
	static final String FD_ID = "id";
	static final String FD_TYPE = "type";
	static final String FD_DATA = "data";
	
	/**
	 * Codes for the type column: the three small codes are scalar fields, where a later row
	 * overwrites an earlier one on read, while the two feed codes may repeat and accumulate into
	 * lists.
	 */
	private static final int TYPE_USERNAME = 1;
	private static final int TYPE_DISPLAY_NAME = 2;
	private static final int TYPE_EMAIL = 3;
	private static final int TYPE_POST_FEED = 256;
	private static final int TYPE_RATING_FEED = 257;
	
	static final String[] PROFILE_COLUMNS = new String[] {FD_TYPE, FD_DATA};

	protected SQLiteDatabase db;
	protected String tableName;
	
	protected DatabaseUtils.InsertHelper insertHelper;
	protected int iID;
	protected int iTYPE;
	protected int iDATA;
	
	protected SQLiteStatement deleteStat;
	
	/**
	 * There is no key or unique constraint, so a second putProfile for the same uid adds another
	 * set of rows. getProfile then keeps whichever scalar row the cursor yields last and returns
	 * duplicated feeds.
	 */
	public static void initProfileTable(SQLiteDatabase db, String tableName) {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS ");
		sb.append(tableName);
		sb.append(" (");
		sb.append(FD_ID).append(" TEXT, ");
		sb.append(FD_TYPE).append(" INT, ");
		sb.append(FD_DATA).append(" TEXT);");
		db.execSQL(sb.toString());
	}
	
	public ProfileDB(SQLiteDatabase db, String tableName) {
		this.db = db;
		this.tableName = tableName;

		insertHelper = new DatabaseUtils.InsertHelper(db, tableName);
		iID = insertHelper.getColumnIndex(FD_ID);
		iTYPE = insertHelper.getColumnIndex(FD_TYPE);
		iDATA = insertHelper.getColumnIndex(FD_DATA);
		
		deleteStat = db.compileStatement("DELETE FROM " + tableName
				+" WHERE " + FD_ID + "=?");
	}
	
	public synchronized void close() {
		if (db!=null) {
			db = null;

			insertHelper.close();
			insertHelper = null;
			
			deleteStat.close();
			deleteStat = null;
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
	
	public Profile getProfile(String uid) {
		if (db==null)
			return null;
		
		Profile profile = null;
		
		// String.valueOf turns a null uid into the text "null" for the bind argument.
		Cursor c = db.query(tableName, PROFILE_COLUMNS, FD_ID+"=?",
				new String[] {String.valueOf(uid)}, null, null, null);
		
		//get rows
		if (c.moveToFirst()) {
			String userName = null;
			String displayName = null;
			String email = null;
			ArrayList<PostFeed> postFeeds = null;
			ArrayList<RatingFeed> ratingFeeds = null;
			do {
				int type = c.getInt(0);
				String data = c.getString(1);
				// Unknown type codes are ignored, feed rows whose parse returns null are skipped,
				// and each feed list stays null until a feed row parses.
				switch (type) {
				case TYPE_USERNAME:
					userName = data;
					break;
				case TYPE_DISPLAY_NAME:
					displayName = data;
					break;
				case TYPE_EMAIL:
					email = data;
					break;
				case TYPE_POST_FEED:
					PostFeed pf = AccountServer.parsePostFeed(data);
					if (pf!=null) {
						if (postFeeds==null) {
							postFeeds = new ArrayList<PostFeed>();
						}
						postFeeds.add(pf);
					}
					break;
				case TYPE_RATING_FEED:
					RatingFeed rf = AccountServer.parseRatingFeed(data);
					if (rf!=null) {
						if (ratingFeeds==null) {
							ratingFeeds = new ArrayList<RatingFeed>();
						}
						ratingFeeds.add(rf);
					}
					break;
				}
			} while (c.moveToNext());
			
			// A Profile is built only when at least one row exists for the uid; otherwise null is
			// returned.
			profile = new Profile(uid, userName, displayName, email, postFeeds, ratingFeeds);
		}
		c.close();
		
		return profile;
	}

	/**
	 * Null data writes no row and still counts as success, so a profile with a null email stores
	 * no email row and reads back with a null email.
	 */
	synchronized private boolean insert(String uid, int type, String data) {
		boolean ret=true;
		
		if (data!=null) {
			insertHelper.prepareForInsert();
			insertHelper.bind(iID, uid);
			insertHelper.bind(iTYPE, type);
			insertHelper.bind(iDATA, data);
			if (insertHelper.execute()<0) {
				ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * Each early return inside the try still runs the finally block with ret false. That ends the
	 * transaction without marking it successful, so every row written so far for this profile is
	 * rolled back.
	 */
	public boolean putProfile(Profile profile) {
		if (db==null)
			return false;
		
		db.beginTransaction();
		boolean ret = false;
		try {
			String uid = profile.uid;
			if (insert(uid, TYPE_USERNAME, profile.username)==false ||
					insert(uid, TYPE_DISPLAY_NAME, profile.displayName)==false ||
					insert(uid, TYPE_EMAIL, profile.email)==false)
				return false;
			
			if (profile.postFeeds!=null) {
				for (PostFeed pf : profile.postFeeds) {
					if (insert(uid, TYPE_POST_FEED, pf.toString())==false)
						return false;
				}
			}
			
			if (profile.ratingFeeds!=null) {
				for (RatingFeed rf : profile.ratingFeeds) {
					if (insert(uid, TYPE_RATING_FEED, rf.toString())==false)
						return false;
				}
			}
			ret = true;
		} finally {
			if (ret) {
				db.setTransactionSuccessful();
			}
			db.endTransaction();
		}
		
		return ret;

	}
	
	/**
	 * Returns true even when no row matched the uid; false only when db is closed or execute
	 * throws.
	 */
	public boolean deleteProfile(String uid) {
		if (db!=null) {
			synchronized (deleteStat) {
				deleteStat.bindString(1, uid);
				try {
					deleteStat.execute();
				} catch (Exception e) {
				return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}
}

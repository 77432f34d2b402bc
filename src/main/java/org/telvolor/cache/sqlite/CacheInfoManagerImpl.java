/*
 * Stores one CacheInfo per url in an sqlite table named after the cache. Create time in seconds
 * and size are packed into one 64-bit V column, and S and C are also kept as separate columns for
 * ordering. The constructor creates the table if needed, loads the row count and size total into
 * memory, and compiles the statements that query, insert and delete reuse, each under its own
 * lock. Batch lookups split large url arrays into IN queries of up to 39 urls and use single
 * queries for small groups. Transactions nest by a reference count held under a lock, and close
 * ends any open transaction and drops the database, so later calls do nothing.
 */
package org.telvolor.cache.sqlite;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.telvolor.cache.CacheInfo;
import org.telvolor.cache.CacheInfoManager;
import org.telvolor.utils.DataCursor;
import org.telvolor.utils.DatabaseCursor;

/**
 * CacheInfo manager based on sqlite database
 * */
public class CacheInfoManagerImpl implements CacheInfoManager{
	private static final String FD_URL = "K";
	private static final String FD_VAL = "V";
	private static final String FD_SIZE = "S";
	private static final String FD_CREATE = "C";
	
	private final String cacheName; 
	private SQLiteDatabase db;
	private SQLiteStatement queryStat;
	private SQLiteStatement deleteStat;
	private DatabaseUtils.InsertHelper insertHelper;
	private int iUrl;
	private int iVal;
	private int iSize;
	private int iCreate; 
	
	/**
	 * In-memory totals, read once at construction and kept current by insert and delete, so
	 * getCount and getSize never hit the database.
	 */
	private int count;
	private int size;
	private String multQuerySql;
	private static final int MULT_QUERY_MIN = 10;
	/**
	 * Number of ? placeholders in multQuerySql, that is, the most urls one IN query takes.
	 */
	private static final int MULT_QUERY_GROUP = 39;
	
	/**
	 * Depth of nested beginTransaction calls. The database transaction starts when it reaches 1
	 * and commits when it drops back to 0.
	 */
	private int cacheTransactionRefcount;
	private final ReentrantLock lock = new ReentrantLock(); 
	
	public CacheInfoManagerImpl(SQLiteDatabase db, String cacheName){
		this.db = db;
		this.cacheName = cacheName;
		
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS ").append(cacheName).append(" (");
		sb.append(FD_URL).append(" TEXT PRIMARY KEY, ");
		sb.append(FD_VAL).append(" INT8, ");
		sb.append(FD_SIZE).append(" INT, ");
		sb.append(FD_CREATE).append(" INT)");					
		db.execSQL(sb.toString());
		
		
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + cacheName, null);
		try	{
			// The counters stay 0 if the query yields no row.
			if (c.moveToFirst()){
				this.count = c.getInt(0);
			}
		} 
		finally{
			c.close();
		}
		
		c = db.rawQuery("SELECT SUM(" + FD_SIZE + ") as sum FROM " + cacheName, null);
		try{
			if (c.moveToFirst()){
				this.size = c.getInt(0);
			}
		} 
		finally{
			c.close();
		}
		
		queryStat = db.compileStatement("SELECT " + FD_VAL + " FROM " + cacheName + " WHERE " + FD_URL + "=?");
		deleteStat = db.compileStatement("DELETE FROM " + cacheName + " WHERE " + FD_URL + "=?");
		
		insertHelper = new DatabaseUtils.InsertHelper(db, cacheName);
		iUrl = insertHelper.getColumnIndex(FD_URL);
		iVal = insertHelper.getColumnIndex(FD_VAL);
		iSize = insertHelper.getColumnIndex(FD_SIZE);
		iCreate = insertHelper.getColumnIndex(FD_CREATE);
		
		//Prepare sql for multiQuery
		sb.setLength(0);
		sb.append("SELECT ").append(FD_URL).append(", ").append(FD_VAL);
		sb.append(" FROM ").append(cacheName).append(" WHERE ").append(FD_URL).append(" IN (?");
		for (int i = 1; i < MULT_QUERY_GROUP; ++i){
			sb.append(",?");
		}
		sb.append(")");
		multQuerySql = sb.toString();
	}
	
	
	/**
	 * Url is stored only temporally,in-memory
	 * */
	private CacheInfo decode(String url, long packed){
		// The high 32 bits hold seconds, which are turned back into milliseconds, and the int cast
		// keeps the low 32 bits as size. Example: packed 21474836780 is (5<<32)|300, giving create
		// 5000 ms and size 300.
		long create = (packed >>> 32) * 1000;//from seconds
		int size = (int)(packed & 0xFFFFFFFF);
		return new CacheInfo(url, size, create);
	}
	
	private long encode(CacheInfo ci){
		// Inverse of decode, but milliseconds below a whole second are lost: create 5999 ms and
		// size 300 pack to (5<<32)|300, which decodes to 5000 ms.
		return (ci.create/1000) << 32 | ci.size; 
	}
	
	private int trimCreate(long create){
		// Create time in whole seconds for column C, truncated to an int.
		return (int)((create/1000) & 0xFFFFFFFF); 
	}
	
	private long getCreate(int seconds){
		return 1000L*(seconds & 0xFFFFFFFFL); 
	}
	
	@Override
	public CacheInfo query(String url) {
		CacheInfo info = null;
		if (db != null){
			// The compiled statement is shared, so binding and running it must not interleave
			// across threads.
			synchronized(queryStat){
				queryStat.bindString(1, url);
				try{
					// With no matching row, simpleQueryForLong throws, and that case is reported
					// as null.
					long packed = queryStat.simpleQueryForLong();
					info = decode(url, packed);
				} catch(SQLiteException e){
					return null;
				}								
			}
		}
		return info;
	}
	
	@Override
	public int multQuery(String[] urls, Map<String, CacheInfo> vals) {
		int c = 0;
		if (db == null){
			//do nothing
		}
		else if (urls.length <= MULT_QUERY_MIN){ 
			for(String url : urls){
				CacheInfo ci = query(url);
				if (ci != null){
					vals.put(url, ci);
					++c;
				}
			}
		}		
		else{
			int i = 0;
			int n = urls.length;
			String[] args = new String[n < MULT_QUERY_GROUP ? n : MULT_QUERY_GROUP];
			
			while (i < n){
				// Urls are taken in groups of up to 39, and a group of 10 or fewer uses single
				// queries. For example, 100 urls give groups of 39, 39 and 22 (an IN query each),
				// while 45 urls give 39, then 6 single queries.
				int m = Math.min(n - i, MULT_QUERY_GROUP);
				if (m <= MULT_QUERY_MIN){
					for(int j = 0; j < m; ++j, ++i){
						String url = urls[i];
						CacheInfo ci = query(url);
						if (ci != null){
							vals.put(url, ci);
							++c;
						}
					}
				} 
				else{
                    if (args.length != m){
                        //optimize, use the same array to reduce allocations
                        args = new String[m];
                    }
					for(int j = 0; j < m; ++j, ++i){
						args[j] = urls[i];
					}
					// Only rows that exist come back, so c counts found urls, not requested ones.
					Cursor cursor = db.rawQuery(multQuerySql, args);
					try{
						while (cursor.moveToNext()){
							String url = cursor.getString(0);
							CacheInfo ci = decode(url, cursor.getLong(1));
							vals.put(url, ci);
							++c;
						}
					} finally {
						cursor.close();
					}
				}								
			}
		}
		return c; 
	}
	
	@Override
	public boolean insert(CacheInfo cacheInfo) {
		boolean result = false;
		if (db != null){
			// The insert helper holds bound values between calls, so the whole bind-and-execute
			// sequence is locked.
			synchronized(insertHelper){
				insertHelper.prepareForInsert();
				insertHelper.bind(iUrl, cacheInfo.url);
				insertHelper.bind(iVal, encode(cacheInfo));
				insertHelper.bind(iSize, cacheInfo.size);
				insertHelper.bind(iCreate, trimCreate(cacheInfo.create));
				// execute returns the new row id, or -1 on failure, for example when the url
				// already exists as primary key. The totals change only on success.
				if (insertHelper.execute() >= 0){
						++count;
						size += cacheInfo.size;
						result = true;
				}				
			}
		}
		return result;
	}

	@Override
	public boolean delete(CacheInfo cacheInfo) {
		boolean result = false;
		if (db != null){
			synchronized(deleteStat){
				deleteStat.bindString(1, cacheInfo.url);
				try{
					deleteStat.execute();
					// The totals are adjusted whenever execute does not throw, using the size
					// carried by the given cacheInfo rather than by the stored row.
					--count;
					size -= cacheInfo.size;
					result = true;	
				} catch(SQLException e){
					return false;
				}							
			}
		}
		return result;
	}
	
	@Override
	public String getName() {
		return cacheName;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public int getSize() {
		return size;
	}
	
	/**
	 * orderBy is a column name sorted ascending, and rows are decoded from K and V as the cursor
	 * is read.
	 */
	DataCursor<CacheInfo> getIterator(String orderBy){
		DataCursor<CacheInfo> cursor;
		if (db == null){
			// After close, an empty cursor is returned.
			cursor = DataCursor.EMPTY_CURSOR;
		}
		else{
			String query = "SELECT " + FD_URL + ", " + FD_VAL + " FROM " + cacheName + " ORDER BY " + orderBy + " ASC";
			Cursor c = db.rawQuery(query, null);
					
			cursor = new DatabaseCursor<CacheInfo>(c){
				@Override
				protected CacheInfo getData(Cursor c) {
					return decode(c.getString(0), c.getLong(1));
				}
			};
		}
		return cursor;
	}

	@Override
	public DataCursor<CacheInfo> iteratorByCreate() {
		return getIterator(FD_CREATE);
	}
	
	@Override
	public DataCursor<CacheInfo> iteratorBySize() {
		return getIterator(FD_SIZE);
	}
	
	@Override
	public void close() {
		if (db != null){
			lock.lock();
			try{
				// An open transaction is ended without being marked successful, so its changes are
				// rolled back before the database is dropped.
				if (cacheTransactionRefcount > 0){
					try{
						cacheTransactionRefcount = 0;
					} finally {
						db.endTransaction();
					}
				}
			} finally{
				lock.unlock();
			}

			// Cleared first, so every method that checks db treats the manager as closed before
			// the statements are released.
			db = null;
			
			insertHelper.close();
			insertHelper = null;
			
			deleteStat.close();
			deleteStat = null;
			
			queryStat.close();
			queryStat = null;
		}		
	}


	@Override
	public void beginTransaction() {
		if (db != null){
			// The lock is held until the matching endTransaction, so another thread's transaction
			// waits. The same thread may nest calls because the lock is reentrant.
			lock.lock();
			if (++cacheTransactionRefcount == 1){
				db.beginTransaction();
			}
		}
	}

	@Override
	public void endTransaction() {
		if (db != null){
			try{
				// Only the outermost end commits; inner ends just lower the count.
				if (--cacheTransactionRefcount == 0){
					try{
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}
			} finally{
				// Each endTransaction releases one hold taken by beginTransaction, so the calls
				// must pair on the same thread.
				lock.unlock();
			}
		}
	}

	@Override
	public String toString() {
		return "CacheInfoManagerImpl, size=" + getSize() +
				", count=" + getCount();
	}
}

/*
 * Keeps favourite pebbles in a PebbleDB table whose reserve column serves as an ordering key, read
 * by sorting reserve descending. bindPebble stores the current time in milliseconds as 16-digit
 * hex, while putPebbles numbers a batch downward from 4095 so the batch keeps its given order.
 * queryPutTime reads the hex value back, falling back to the pebble's creation time, or 0 if the
 * pebble is missing.
 */
package org.telvolor.cache.sqlite;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Collection;
import java.util.UUID;

import org.telvolor.data.Pebble;
import org.telvolor.utils.StringUtil;

public class FavouritePebbleDB extends PebbleDB{
    private static final String LOG_TAG = "pebkit";
	public FavouritePebbleDB(SQLiteDatabase db, String tableName, char searchIndexLevel) {
		super(db, tableName, searchIndexLevel);
		sortBy = "reserve DESC";
	}
	
	@Override
	void bindPebble(DatabaseUtils.InsertHelper insertHelper, Pebble pebble){
		super.bindPebble(insertHelper, pebble);
		long currentMs = System.currentTimeMillis();
		insertHelper.bind(iRESERVE, StringUtil.fixHex(currentMs, 16));		
	}
	
	public long queryPutTime(UUID uuid){
		final String reserve = queryReserve(uuid);
		if (reserve != null && reserve.length() == 16){
			try{
				// Only a 16-character value that parses as hex is used as the put time; anything
				// else falls through to the pebble lookup.
				return Long.parseLong(reserve, 16);
			} catch(NumberFormatException e){
				//ignore
			}
		}
		final Pebble p = getPebble(uuid);
		return p == null ? 0 : p.createTime();
	}

	@Override
	public int putPebbles(Collection<Pebble> pebbles) {
		int c = 0;	
		if (db != null){
			synchronized(insertHelper){
                for(Pebble p : pebbles){
                    insertHelper.prepareForReplace();
                    bindPebble(insertHelper, p);
                    //Assign descending order values
                    insertHelper.bind(iRESERVE, StringUtil.fixHex(4095 - c, 16));
                    if (insertHelper.execute() < 0L){
                        Log.e(LOG_TAG, "PebbleDB.putPebbles, failed to replace db:\n" + p.toString());
                    }
                    else{
                        ++c;
                    }
                }
			}
		}
		return c;
	}
}

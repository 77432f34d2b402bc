/*
 * Adds a per-UUID page record (current page and total page count) to the pebble list table. The
 * records live in a companion table named after the base table plus "_P". The static init and
 * upgrade methods build or rebuild the base table through the parent first, then the companion
 * table. The constructor needs both tables to exist, because it prepares an insert helper and
 * three compiled statements against the companion table. Deleting goes through the parent first
 * and touches the companion row only when that succeeded; page values are written with replace
 * semantics and read back as -1 when absent.
 */
package org.telvolor.cache.sqlite;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.UUID;

public class PebbleHistoryDB extends PebbleListDB {
    private static final String LOG_TAG = "pebkit";

    protected String tableNameS;
    protected DatabaseUtils.InsertHelper insertHelperS;
    protected int iUUID_S;
    protected int iPAGE;
    protected int iTOTALPAGES;

    static final String FD_PAGE = "page";
    static final String FD_TOTAL_PAGES = "totalPages";

    protected SQLiteStatement deleteStatS;
    protected SQLiteStatement queryPage;
    protected SQLiteStatement queryTotalPages;

    /**
     * Unlike the base table, uuid is the primary key here, so each UUID has at most one page
     * record.
     */
    public static void initPebbleTable(SQLiteDatabase db, String pbTableName) {
        PebbleListDB.initPebbleTable(db, pbTableName);

        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(pbTableName + "_P");
        sb.append(" (");
        sb.append(FD_UUID).append(" TEXT PRIMARY KEY, ");	//uuidStr
        sb.append(FD_PAGE).append(" INT, ");		//page
        sb.append(FD_TOTAL_PAGES).append(" INT);");	//totalPages
        db.execSQL(sb.toString());
    }
    /**
     * Dropping the companion table discards every stored page record; nothing is migrated.
     */
    public static void upgradePebbleTable(SQLiteDatabase db, String pbTableName) {
        PebbleListDB.upgradePebbleTable(db, pbTableName);

        String sql = "DROP TABLE IF EXISTS " + pbTableName + "_P";
        db.execSQL(sql);
        initPebbleTable(db, pbTableName);
    }

    /**
     * The parent constructor runs first and sets db, which the null checks in this class rely on;
     * the statements are compiled once and reused under synchronized blocks.
     */
    public PebbleHistoryDB(SQLiteDatabase db, String pbTableName) {
        super(db, pbTableName);

        tableNameS = pbTableName + "_P";

        insertHelperS = new DatabaseUtils.InsertHelper(db, tableNameS);
        iUUID_S = insertHelperS.getColumnIndex(FD_UUID);
        iPAGE = insertHelperS.getColumnIndex(FD_PAGE);
        iTOTALPAGES = insertHelperS.getColumnIndex(FD_TOTAL_PAGES);

        deleteStatS = db.compileStatement("DELETE FROM " + tableNameS
                + " WHERE " + FD_UUID+"=?");

        queryPage = db.compileStatement("SELECT " + FD_PAGE
                + " FROM " + tableNameS + " WHERE " + FD_UUID+"=?");
        queryTotalPages = db.compileStatement("SELECT " + FD_TOTAL_PAGES
                + " FROM " + tableNameS + " WHERE " + FD_UUID+"=?");
    }

    /**
     * Fills the pending row of the given helper, so it must follow a prepareForReplace or
     * prepareForInsert call on that same helper.
     */
    void bindS(DatabaseUtils.InsertHelper insertHelper, UUID uuid, int page, int tpage) {
        insertHelper.bind(iUUID_S, uuid.toString());
        insertHelper.bind(iPAGE, page);
        insertHelper.bind(iTOTALPAGES, tpage);
    }

    /**
     * Returns false when the parent delete fails, when db is closed, or when the companion delete
     * throws. A UUID with no rows still counts as success, because neither DELETE reports how many
     * rows matched.
     */
    @Override
    public boolean deletePebble(UUID uuid) {
        boolean ret=true;

        ret = super.deletePebble(uuid);
        if (ret && db!=null) {
            // Binding and executing share the statement's state, so both happen under one lock on
            // the statement.
            synchronized (deleteStatS) {
                deleteStatS.bindString(1, uuid.toString());
                try {
                    deleteStatS.execute();
                } catch (SQLiteException e) {
                    ret = false;
                }
            }
        } else
            ret = false;
        return ret;
    }

    /**
     * True only when both tables lost at least one row; for example, three base rows and an empty
     * companion table give false even though the three rows were deleted.
     */
    @Override
    public boolean deleteAll() {
        boolean ret=false;

        if(db!=null) {
            ret = super.deleteAll();
            if (ret && db.delete(tableNameS, null, null)>0)
                ret=true;
            else
                ret=false;
        }
        return ret;
    }

    /**
     * simpleQueryForLong throws when no row matches, so -1 means either no record for this UUID or
     * a closed database.
     */
    public int getHistoryPage(UUID uuid) {
        int r=-1;

        if (db!=null) {
            synchronized (queryPage) {
                queryPage.bindString(1, uuid.toString());
                long count=0;
                try {
                    count = queryPage.simpleQueryForLong();
                } catch (Exception e) {
                    return r;
                }
                // The narrowing cast is lossless because putHistoryPages only ever stores int
                // values.
                r=(int)count;
            }
        }
        return r;
    }

    /**
     * Same lookup as getHistoryPage but reads the totalPages column, with -1 for a missing row or
     * a closed database.
     */
    public int getHistoryTotalPages(UUID uuid) {
        int r=-1;

        if (db!=null) {
            synchronized (queryTotalPages) {
                queryTotalPages.bindString(1, uuid.toString());
                long count=0;
                try {
                    count = queryTotalPages.simpleQueryForLong();
                } catch (Exception e) {
                    return r;
                }
                r=(int)count;
            }
        }
        return r;
    }

    /**
     * prepareForReplace turns the write into an insert-or-replace on the uuid primary key;
     * put(u,2,5) followed by put(u,3,5) leaves a single row with page 3.
     */
    public boolean putHistoryPages(UUID uuid, int page, int totalPages) {
        boolean ret=true;

        if (db!=null) {
            synchronized (insertHelperS) {
                insertHelperS.prepareForReplace();
                bindS(insertHelperS, uuid, page, totalPages);
                // InsertHelper.execute returns a negative row id on failure, which is logged and
                // reported as false.
                if (insertHelperS.execute() < 0) {
                    Log.e(LOG_TAG, "PebbleHistoryDB.putHistoryPages, failed to replace db:\n"+uuid);
                    ret = false;
                }
            }
        } else {
            ret = false;
        }

        return ret;
    }
}

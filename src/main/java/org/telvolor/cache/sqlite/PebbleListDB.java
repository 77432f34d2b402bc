/*
 * Stores Pebble records in one SQLite table, flattening each object into columns on write
 * (bindPebble) and rebuilding it from a cursor row on read (retrievePebble, used by PebbleCursor).
 * Two values are packed: the positive and negative rating counts share one int column, and the
 * media list becomes one CRLF-delimited text column. The constructor creates the insert helper and
 * compiled statements once, and each is guarded by synchronizing on itself. close() releases them
 * and nulls db, after which the database methods return null, zero or false. beginTransaction and
 * endTransaction nest through a reference count under a ReentrantLock, so only the outermost pair
 * opens and commits a database transaction.
 */
package org.telvolor.cache.sqlite;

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
import org.telvolor.utils.DataCursor;
import org.telvolor.utils.DatabaseCursor;

public class PebbleListDB {
    private static final String LOG_TAG = "pebkit";
    private static final String CRLF = "\r\n";
    private static final int CRLF_LENGTH = 2;

    static final String FD_UUID = "uuid";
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
    static final String FD_RESERVE = "reserve";
    static final String FD_MEDIAS = "medias";
    static final String FD_RATING = "rating";

    /**
     * The order fixes the cursor indices retrievePebble reads (0 is uuid, 14 is medias, 15 is
     * rating), so reordering this array breaks decoding; reserve is not selected.
     */
    static final String PB_COLUMNS[] = {FD_UUID, FD_TILE, FD_CATEGORY,
        FD_CREATE_TIME, FD_UID, FD_AUTHOR, FD_EMAIL, FD_URL, FD_TEL, FD_ADDRESS,
        FD_LATITUDE, FD_LONTITUDE, FD_TITLE, FD_DETAIL, FD_MEDIAS, FD_RATING};

    /**
     * Nesting depth of beginTransaction calls; it is read and written only while lock is held.
     */
    private int dbTransactionRefcount;

    public String sortBy = FD_CREATE_TIME + " DESC";

    private	final ReentrantLock lock = new ReentrantLock();

    protected SQLiteDatabase db;
    protected String tableName;

    protected DatabaseUtils.InsertHelper insertHelper;
    protected int iUUID;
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

    protected SQLiteStatement deletePebbleStat;
    protected SQLiteStatement queryCountStat;

    /**
     * uuid is neither a key nor unique here, so inserting the same pebble twice leaves two rows,
     * and getCount counts both.
     */
    public static void initPebbleTable(SQLiteDatabase db, String pbTableName) {
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(pbTableName);
        sb.append(" (");
        sb.append(FD_UUID).append(" TEXT, ");		//uuidStr
        sb.append(FD_TILE).append(" INT, ");		//tileId
        sb.append(FD_CATEGORY).append(" INT, ");	//categoryId
        sb.append(FD_CREATE_TIME).append(" INT8, ");    //createTime
        sb.append(FD_UID).append(" TEXT, ");		//uid
        sb.append(FD_AUTHOR).append(" TEXT, ");	//author
        sb.append(FD_EMAIL).append(" TEXT, ");	//email
        sb.append(FD_URL).append(" TEXT, ");		//url
        sb.append(FD_TEL).append(" TEXT, ");		//tel
        sb.append(FD_ADDRESS).append(" TEXT, ");	//address
        sb.append(FD_LATITUDE).append(" INT, ");	//latitude
        sb.append(FD_LONTITUDE).append(" INT, ");	//longitude
        sb.append(FD_TITLE).append(" TEXT, ");	//title
        sb.append(FD_DETAIL).append(" TEXT, ");	//detail
        sb.append(FD_MEDIAS).append(" TEXT, ");	//medias
        sb.append(FD_RATING).append(" INT, ");	//rating
        sb.append(FD_RESERVE).append(" TEXT);");	//reserve
        db.execSQL(sb.toString());
    }

    /**
     * Drops every cached pebble row before recreating the empty table.
     */
    public static void upgradePebbleTable(SQLiteDatabase db, String pbTableName) {
        String sql;
        sql = "DROP TABLE IF EXISTS " + pbTableName;
        db.execSQL(sql);

        initPebbleTable(db, pbTableName);
    }

    /**
     * The table must already exist, since the helper's column lookups and the compiled statements
     * are resolved against it here.
     */
    public PebbleListDB(SQLiteDatabase db, String pbTableName) {
        this.db = db;
        this.tableName = pbTableName;

        insertHelper = new DatabaseUtils.InsertHelper(db, pbTableName);
        iUUID = insertHelper.getColumnIndex(FD_UUID);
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

        deletePebbleStat = db.compileStatement("DELETE FROM " + pbTableName
                + " WHERE " + FD_UUID+"=?");
        queryCountStat = db.compileStatement("SELECT COUNT(*) FROM "
                + pbTableName + " WHERE " + FD_UUID+"=?");
    }

    /**
     * If a transaction is still open, close ends it once without marking it successful, so its
     * uncommitted writes are rolled back and the count is reset to zero.
     */
    synchronized public void close() {
        if (db!=null) {
            lock.lock();
            try {
                if (dbTransactionRefcount>0) {
                    try {
                        dbTransactionRefcount=0;
                    } finally {
                        db.endTransaction();
                    }
                }
            } finally {
                lock.unlock();
            }
            // db is nulled before the statements are closed, so later calls stop at their db null
            // checks instead of touching closed statements.
            db = null;

            insertHelper.close();
            insertHelper = null;

            queryCountStat.close();
            queryCountStat = null;

            deletePebbleStat.close();
            deletePebbleStat = null;
        }
    }


    /**
     * Releases the helper and statements if the owner never called close.
     */
    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    public SQLiteDatabase getDb() {
        return db;
    }

    /**
     * Clamps each count to 16 bits and packs positive into the high half and negative into the low
     * half; for example, b=3 and s=5 give 0x00030005, and b=70000 is stored as 65535.
     */
    static int multRating(int b, int s) {
        if (b>0xffff)
            b = 0xffff;
        if (s>0xffff)
            s = 0xffff;
        return (b<<16)|s;
    }

    /**
     * The unsigned shift matters because a high half of 0xffff makes the packed int negative; >>>
     * still returns 65535 rather than -1.
     */
    static int getPositive(int rating) {
        return (rating>>>16);
    }

    static int getNegative(int rating) {
        return (rating&0xffff);
    }

    /**
     * Reads columns by fixed index in PB_COLUMNS order. A uuid that does not parse is replaced by
     * a random UUID, so the row still loads but the resulting pebble no longer matches its stored
     * row.
     */
    static Pebble retrievePebble(Cursor c) {
        String mstr = c.getString(14);
        List<Media> ms = retrieveMedia(mstr);
        UUID uuid;
        try {
            uuid = UUID.fromString(c.getString(0));
        } catch (Exception e) {
            Log.e(LOG_TAG, "uuid is not formatted correctly");
            uuid = UUID.randomUUID();
        }

        int rating = c.getInt(15);
        int rp = getPositive(rating);
        int rn = getNegative(rating);

        Pebble p = new Pebble(uuid,
                c.getInt(1),				//tileId
                c.getInt(2),				//categoryId
                c.getLong(3),				//createTime
                c.getString(4),				//uid
                c.getString(5),				//author
                c.getString(6),				//email
                c.getString(7),				//url
                c.getString(8),				//tel
                c.getString(9),				//address
                new GeoPoint(c.getInt(10), c.getInt(11)),	//lat,lon
                c.getString(12),			//title
                c.getString(13),			//detail
                ms,				//medias
                rp, rn);
        return p;
    }

    /**
     * Null or empty text yields null rather than an empty list. Each CRLF-terminated field fills
     * caption, thumb and url in turn, and a Media is added on every third field; "a\r\nt\r\nu\r\n"
     * gives one Media(a,t,u). Text after the last CRLF is ignored, and a trailing group of one or
     * two fields is dropped.
     */
    static List<Media> retrieveMedia(String s) {
        int offset;
        int nextOffset;
        String str;

        if (s==null || s.length()==0)
            return null;

        String caption=null, thumb=null, url=null;
        int count = 0;
        offset = 0;
        ArrayList<Media> ms = new ArrayList<Media>(6);
        while ((nextOffset = s.indexOf(CRLF, offset))>=0) {
            str = s.substring(offset, nextOffset);
            offset = nextOffset+CRLF_LENGTH;
            switch (count%3) {
                case 0:
                    caption = str;
                    break;
                case 1:
                    thumb =str;
                    break;
                case 2:
                    url = str;
                    Media m = new Media(caption, thumb, url);
                    ms.add(m);
                    break;
                default:
                    return null;
            }
            count++;
        }
        return ms;
    }

    /**
     * The rating is packed with multRating and the medias serialized with getMediaStr, so the read
     * side must use the matching getPositive/getNegative and retrieveMedia; reserve is always
     * written as null.
     */
    void bindPebble(DatabaseUtils.InsertHelper insertHelper, Pebble p) {
        insertHelper.bind(iUUID, p.uuidStr());
        insertHelper.bind(iTILE, p.tileId());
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
     * Inverse of retrieveMedia: every field, the last included, ends with CRLF. An empty list is
     * written as "" and comes back as null. A field containing CRLF would shift the three-field
     * grouping on read.
     */
    static String getMediaStr(List<Media> m) {
        if (m==null || m.size()==0)
            return "";

        StringBuffer sb = new StringBuffer();
        for (Media s: m) {
            sb.append(s.caption()).append(CRLF);
            sb.append(s.thumb()).append(CRLF);
            sb.append(s.url()).append(CRLF);
        }
        return sb.toString();
    }

    /**
     * Counts the rows with this uuid, which can exceed one since uuid is not unique; the result is
     * 0 also when db is closed or the query throws.
     */
    public int getCount(UUID uuid) {
        int r=0;

        if (db!=null) {
            synchronized (queryCountStat) {
                queryCountStat.bindString(1, uuid.toString());
                long count=0;
                try {
                    count = queryCountStat.simpleQueryForLong();
                } catch (SQLiteException e) {
                    return r;
                }
                r=(int)count;
            }
        }
        return r;
    }

    /**
     * The caller owns the returned cursor and must close it; null is returned when db is closed.
     */
    public DataCursor<Pebble> getPebble(UUID uuid) {
        DataCursor<Pebble> pcursor = null;

        if (db!=null) {
            Cursor c = db.query(tableName, PebbleListDB.PB_COLUMNS,
                    FD_UUID+"=\""+uuid.toString()+"\"", null,
                    null, null, null);
            pcursor = new PebbleCursor(c);
        }
        return pcursor;
    }

    /**
     * Uses plain insert rather than replace, so existing rows with the same uuid stay and
     * duplicates accumulate. Rows that fail are logged and skipped, so three pebbles with one
     * failure return 2.
     */
    public int insertPebbles(Collection<Pebble> ps) {
        int r = 0;

        if (db!=null) {
            synchronized (insertHelper) {
                for (Pebble p : ps) {
                    insertHelper.prepareForInsert();
                    bindPebble(insertHelper, p);
                    if (insertHelper.execute() < 0) {
                        Log.e(LOG_TAG, "PebbleDB.putPebbles, failed to insert db:\n"+p.toString());
                    } else {
                        r++;
                    }
                }
            }
        }
        return r;
    }

    /**
     * Returns true even when no row matched, because execute does not report the affected row
     * count.
     */
    public boolean deletePebble(UUID uuid) {
        boolean ret=true;

        if (db!=null) {
            synchronized (deletePebbleStat) {
                deletePebbleStat.bindString(1, uuid.toString());
                try {
                    deletePebbleStat.execute();
                } catch (SQLiteException e) {
                    return false;
                }
            }
        } else
            ret = false;
        return ret;
    }

    /**
     * Returns false also when the table was already empty, not only when db is closed.
     */
    public boolean deleteAll() {
        if( db!=null && db.delete(tableName, null, null)>0)
            return true;
        else
            return false;
    }

    // The lock stays held until the matching endTransaction(); nested calls share one db transaction.
    public void beginTransaction() {
        if (db!=null) {
            lock.lock();
            if(++dbTransactionRefcount==1)
                db.beginTransaction();
        }
    }

    /**
     * Must run on the thread that called beginTransaction, since unlocking a ReentrantLock from a
     * non-owner throws. The outermost end always marks the transaction successful; begin, begin,
     * end, end moves the count 1, 2, 1, 0 and commits only at the last end.
     */
    public void endTransaction() {
        if (db!=null) {
            try {
                if(--dbTransactionRefcount==0) {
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

    /**
     * Decodes each row through retrievePebble, so the wrapped cursor must come from a query that
     * selects PB_COLUMNS in that order.
     */
    protected static class PebbleCursor extends DatabaseCursor<Pebble> {

        public PebbleCursor(Cursor c) {
            super(c);
        }

        @Override
        protected Pebble getData(Cursor c) {
            return retrievePebble(c);
        }
    }
}

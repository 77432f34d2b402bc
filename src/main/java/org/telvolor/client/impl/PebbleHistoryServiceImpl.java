package org.telvolor.client.impl;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.telvolor.cache.CacheInfoManager;
import org.telvolor.cache.DefaultCache;
import org.telvolor.cache.sqlite.CacheInfoManagerImpl;
import org.telvolor.cache.sqlite.PebbleHistoryDB;
import org.telvolor.client.PebbleHistoryClient;
import org.telvolor.client.PebbleHistoryService;
import org.telvolor.data.Pebble;
import org.telvolor.net.PebbleServer;
import org.telvolor.utils.CallbackListenerManager;
import org.telvolor.utils.DataCursor;
import org.telvolor.utils.StringUtil;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class PebbleHistoryServiceImpl implements PebbleHistoryService {
    public static final String DB_NAME = "pebbleHistory";//$NON-NLS-1$
    private static final String LOG_TAG = "pebkit";//$NON-NLS-1$
    private static final int PREFS_CAPACITY = 64000;
    private static final long PREFS_LIFETIME = 60000;
    private static final String HISTORY_TABLE = "pbh";//$NON-NLS-1$
    private static final String HISTORY_CI_TABLE = "pbh_ci";//$NON-NLS-1$
    private boolean closed;
    private SQLiteOpenHelper openHelper;
    private PebbleHistoryDB db;
    private CacheInfoManagerImpl cacheInfoManager;
    private HistoryCache cache;
    private NetworkServiceImpl network;
    private PebbleServer pebbleServer;

    public PebbleHistoryServiceImpl(ServiceCenterImpl services) {
        // Changing this needs a matching branch in onUpgrade, which handles only 1 to 2.
        final int DATABASE_VERSION = 2;
        openHelper = new SQLiteOpenHelper(services.getContext(), DB_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                PebbleHistoryDB.initPebbleTable(db, HISTORY_TABLE);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                if (oldVersion == 1 && newVersion == 2) {
                    PebbleHistoryDB.upgradePebbleTable(db, HISTORY_TABLE);
                    Log.i(LOG_TAG, "PebbleHistoryServiceImpl, update database from " + oldVersion + " to +" + newVersion);
                    return;
                }
                // Any other version pair is only logged and the table is left as it was.
                Log.e(LOG_TAG, "PebbleHistoryServiceImpl, unable to update database from " + oldVersion + " to +" + newVersion);
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                super.onOpen(db);
                db.setLockingEnabled(true);
            }
        };
        // Opening happens on the constructing thread and creates or upgrades the table before the
        // helpers below use it.
        SQLiteDatabase db = openHelper.getWritableDatabase();
        this.db = new PebbleHistoryDB(db, HISTORY_TABLE);
        cacheInfoManager = new CacheInfoManagerImpl(db, HISTORY_CI_TABLE);
        cache = new HistoryCache(cacheInfoManager, PREFS_CAPACITY, PREFS_LIFETIME);
        network = services.getNetworkService();
        pebbleServer = services.getPebbleServer();
    }

    public static String getUrl(UUID uuid, int tileId, int categoryId) {
        return "history://" + StringUtil.hexTileId(tileId) + "/" + Integer.toHexString(categoryId) + "/"
                + uuid.toString();
    }

    /**
     * Takes the text after the last '/', so any path ending in a valid UUID is accepted; returns
     * null for other schemes or a bad UUID.
     */
    public static UUID parseUrlUuid(String url) {
        UUID uuid = null;
        if (url.startsWith("history://")) {
            try {
                int n = url.lastIndexOf('/');
                uuid = UUID.fromString(url.substring(n + 1));
            } catch (Exception e) {
                // failed
            }
        }
        return uuid;
    }

    public static boolean parseUrlEx(String url, int[] r) {
        boolean ok = true;
        if (url.startsWith("history://")) {
            String[] s = url.substring(10).split("/");
            if (s.length == 3) {
                try {
                    r[0] = StringUtil.parseTileId(s[0]);
                    r[1] = Integer.parseInt(s[1], 16);
                    return ok;
                } catch (Exception e) {
                    ok = false;
                }
            } else {
                ok = false;
            }
        } else {
            ok = false;
        }
        return ok;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (!isClosed()) {
            closed = true;
            cache.close();
            cacheInfoManager.close();
            db.close();
            openHelper.close();
        }
    }

    @Override
    public PebbleHistoryClient requireHistory(Pebble p) {
        PebbleHistoryClient hc;
        // After close every request gets PebbleHistoryClient.EMPTY.
        if (isClosed()) {
            hc = PebbleHistoryClient.EMPTY;
        } else {
            hc = cache.get(getUrl(p.uuid(), p.tileId(), p.categoryId()));
            // A cache miss builds a client that keeps p as its main pebble and registers it, but
            // does not put it in the cache; that happens after its first successful run.
            if (hc == null) {
                HistoryClientImpl hci = new HistoryClientImpl(p);
                hc = hci;
                historyClients.put(p.uuid(), hci);
            }
        }
        return hc;
    }

    /**
     * UUID to registered client, written by requireHistory and retrieveData and cleared in a
     * client's close(); its keys stop deleteData from dropping stored rows.
     */
    private final Hashtable<UUID, HistoryClientImpl> historyClients = new Hashtable<UUID, HistoryClientImpl>();

    class HistoryCache extends DefaultCache<PebbleHistoryClient> {
        /**
         * URL this thread is currently putting; deleteData skips it so a put cannot delete the
         * rows it is saving.
         */
        final ThreadLocal<String> lockUrl = new ThreadLocal<String>();

        public HistoryCache(CacheInfoManager infoManager, int cacheCapacity, long lifetime) {
            super(infoManager, cacheCapacity, lifetime, -1);
        }

        @Override
        protected PebbleHistoryClient retrieveData(String url) {
            // Rebuilds a client from the URL and its stored rows, or returns null when the URL
            // does not parse. A client already registered under the UUID is replaced in the map
            // after the log.
            UUID uuid = parseUrlUuid(url);
            int[] r = new int[2];
            HistoryClientImpl hc;
            if (uuid != null && parseUrlEx(url, r)) {
                if (historyClients.containsKey(uuid)) {
                    Log.e(LOG_TAG, "duplicated history client: " + uuid);//$NON-NLS-1$
                }
                hc = new HistoryClientImpl(uuid, r[0], r[1]);
                historyClients.put(uuid, hc);
            } else {
                Log.e(LOG_TAG, "malformed uuid: " + url);//$NON-NLS-1$
                hc = null;
            }
            return hc;
        }

        @Override
        protected int saveData(String url, PebbleHistoryClient data) {
            // The pebble count is what the cache receives for a client; any other data counts as
            // 0.
            if (data instanceof HistoryClientImpl) {
                return ((HistoryClientImpl) data).pebbles().size();
            } else {
                return 0;
            }
        }

        @Override
        protected PebbleHistoryClient emptyData() {
            return PebbleHistoryClient.EMPTY;
        }

        @Override
        public void beginTransaction() {
        }

        @Override
        public void endTransaction() {
        }

        @Override
        protected void deleteData(String url) {
            // Stored rows are deleted only when the URL is not the one this thread is putting and
            // no registered client holds the UUID.
            if (!url.equals(lockUrl.get())) {
                UUID uuid = parseUrlUuid(url);
                if (!historyClients.containsKey(uuid)) {
                    if (uuid == null) {
                        Log.e(LOG_TAG, "malformed history url: " + url);//$NON-NLS-1$
                    }
                    db.deletePebble(uuid);
                }
            }
        }
    }

    /**
     * One pebble's history: its rows in memory, its paging state, and the network task that loads
     * the next page. isBusy is set by requireMore() and cleared at the end of run(), so
     * requireMore() queues at most one load per client at a time.
     */
    class HistoryClientImpl implements PebbleHistoryClient, NetworkRunnable, PebbleServer.GetProgress {
        final UUID uuid;
        final int tileId;
        final int categoryId;
        final String url;
        /**
         * pebbles is appended under the write side; lock() hands this lock out so readers can hold
         * the read side while iterating pebbles().
         */
        final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        final ArrayList<Pebble> pebbles = new ArrayList<Pebble>();
        final List<Pebble> unmodifiablePebbles = Collections.unmodifiableList(pebbles);
        final CallbackListenerManager<Integer> callbacks = new CallbackListenerManager<Integer>(32);
        boolean closed;
        boolean isBusy;
        boolean isFailed;
        /**
         * Index of the last page loaded; totalPages of 0 means no page has been fetched yet.
         */
        int page;
        int totalPages;
        HttpGet get;
        Pebble pebble;

        public HistoryClientImpl(UUID uuid, int tileId, int categoryId) {
            this.uuid = uuid;
            this.tileId = tileId;
            this.categoryId = categoryId;
            url = getUrl(uuid, tileId, categoryId);
            // Restores paging state and rows from the database; with no stored pages the client
            // starts empty and its first run asks for page 0.
            totalPages = db.getHistoryTotalPages(uuid);
            if (totalPages > 0) {
                page = db.getHistoryPage(uuid);
                DataCursor<Pebble> pebbleCursor = db.getPebble(uuid);
                if (pebbleCursor != null) {
                    for (; pebbleCursor.moveToNext(); ) {
                        Pebble p = pebbleCursor.getData();
                        pebbles.add(p);
                    }
                }
            }
            System.out.println(page + "/" + totalPages);
        }

        public HistoryClientImpl(Pebble p) {
            this(p.uuid(), p.tileId(), p.categoryId());
            // Main pebble, added to the first page's results when the server leaves it out.
            pebble = p;
        }

        public boolean isClosed() {
            return closed;
        }

        @Override
        public void close() {
            if (!isClosed()) {
                closed = true;
                // A queued load is dropped; a running one is cancelled, which aborts its HTTP
                // request.
                if (isBusy()) {
                    network.remove(this);
                }
                // Removes the map entry only if it points to this instance, so a newer client
                // under the same UUID stays registered.
                if (historyClients.get(uuid) == this) {
                    historyClients.remove(uuid);
                } else {
                    Log.e(LOG_TAG, "PebbleHistoryServiceImpl.HistoryClientImpl.close, i'm a wild client");
                }
            }
        }

        public String url() {
            return url;
        }

        public int size() {
            return pebbles.size();
        }

        @Override
        public boolean isAll() {
            // Example: totalPages 3 means pages 0 to 2, so isAll turns true once page reaches 2; a
            // failure also ends loading for good.
            return isFailed || (totalPages > 0 && page >= totalPages - 1);
        }

        @Override
        public boolean isBusy() {
            return isBusy;
        }

        @Override
        public ReadWriteLock lock() {
            return lock;
        }

        @Override
        public void requireMore() {
            // Does nothing when loading is finished or a load is already queued or running.
            if (!isAll()) {
                if (!isBusy()) {
                    network.add(this);
                    isBusy = true;
                }
            }
        }

        @Override
        public List<Pebble> pebbles() {
            return unmodifiablePebbles;
        }

        @Override
        public CallbackListenerManager<Integer> listeners() {
            return callbacks;
        }

        @Override
        public void cancel() {
            // Aborts the request recorded by httpStart; between requests get is null and nothing
            // happens.
            if (get != null) {
                get.abort();
            }
        }

        @Override
        public boolean cancelable(NetworkRunnable higher) {
            // Any higher-priority task may pre-empt this one; NetworkServiceImpl then re-queues
            // it.
            return true;
        }

        @Override
        public float priority() {
            return 1;
        }

        @Override
        public void pebble(Pebble pb) {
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
            if (isClosed()) {
                callbacks.callAll(url, -1);
            } else {
                callbacks.callAll(url, 0);
                // Page 0 is requested while nothing has been fetched; after that, the page after
                // the current one.
                boolean isFirst = totalPages < 1;
                PebbleServer.HistoryResult result = pebbleServer.history(httpClient, tileId, categoryId, uuid, isFirst ? 0 : page
                        + 1, this);
                get = null;
                if (result.success) {
                    List<Pebble> list = result.pebbles == null ? new ArrayList<Pebble>() : Arrays.asList(result.pebbles);
                    // 请求第一页时，要注意后台返回的数据中不一定包含主对象，没有时添加到列表的开头
                    if (isFirst && pebble != null) {
                        boolean exists = false;
                        for (Pebble p : list) {
                            // Times are compared after integer division by 1000, so 12345 and
                            // 12999 count as equal.
                            if (pebble.createTime() / 1000 == p.createTime() / 1000) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            list = new ArrayList<Pebble>(list);
                            list.add(0, pebble);
                        }
                    }
                    // Rows are written to the database before the cache put and before they appear
                    // in pebbles.
                    if (list.size() > 0) {
                        db.beginTransaction();
                        try {
                            db.insertPebbles(list);
                        } finally {
                            db.endTransaction();
                        }
                        // lockUrl is cleared in finally so a failing put does not leave it set for
                        // the next task on this worker thread.
                        cache.lockUrl.set(url);
                        try {
                            cache.put(url, this);
                        } finally {
                            cache.lockUrl.remove();
                        }
                        lock.writeLock().lock();
                        try {
                            pebbles.addAll(list);
                        } finally {
                            lock.writeLock().unlock();
                        }
                    } else {
                        // An empty page still re-puts the client in the cache.
                        cache.lockUrl.set(url);
                        try {
                            cache.put(url, this);
                        } finally {
                            cache.lockUrl.remove();
                        }
                    }
                    if (isFirst) {
                        page = 0;
                        // Taking at least 1 marks the history as fetched even when the server
                        // reports 0 pages, so the next run does not ask for page 0 again.
                        totalPages = Math.max(result.totalPages, 1);
                        db.putHistoryPages(uuid, page, totalPages);
                    } else {
                        // Later pages take the page number the server returned; totalPages keeps
                        // the value set on the first page.
                        page = result.page;
                        db.putHistoryPages(uuid, page, totalPages);
                    }
                    // Cleared once page and totalPages are stored, so a redraw meanwhile cannot
                    // queue the same page again.
                    isBusy = false;
                    callbacks.callAll(url, result.pebbles == null ? 0 : result.pebbles.length);
                } else {
                    // A failure also frees the client. isFailed stays set from then on.
                    isFailed = true;
                    isBusy = false;
                    callbacks.callAll(url, -1);
                }
            }
        }
    }
}

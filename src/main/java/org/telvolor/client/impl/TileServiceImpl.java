/*
 * Keeps, for the visible map area, a set of pebbles per block and a record of which categories
 * have finished downloading for each block. All rebuilding happens on one background UpdateThread.
 * moveTo, refresh and the category and user-data listeners only record pending flags under the
 * monitor of the thread's update item and post a status code. The thread then coalesces those
 * flags, compares them with the committed layer, area, zoom, blocks, categories and favourite
 * setting, and does the work. That work means dropping or recycling block sets, serving cached
 * results and requesting the rest from the tile base service. The asynchronous pebbleCallback and
 * totalCallback then add into the same concurrent maps. Listeners hear "tileUpdate", "pebbleAdd"
 * or DOWNLOAD_COMPLETE, and the read/write lock guards commits of the shared state.
 */
package org.telvolor.client.impl;

import android.util.Log;

import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.telvolor.client.Callback;
import org.telvolor.client.CategoryService;
import org.telvolor.client.TileService;
import org.telvolor.common.Config;
import org.telvolor.common.Modes;
import org.telvolor.data.Category;
import org.telvolor.data.Pebble;
import org.telvolor.data.Tile;
import org.telvolor.data.TileArea;
import org.telvolor.data.TilePebbles;
import org.telvolor.utils.BlockingItem;
import org.telvolor.utils.CallbackListenerManager;
import org.telvolor.utils.CrashReport;
import org.telvolor.utils.DataCursor;
import org.telvolor.utils.IdInfo;

/**
 * Callers read the committed state through the current* getters and the unmodifiable views, and
 * they request changes only through moveTo, refresh and showFavPebbleTemp. Every heavy step runs
 * later on the updater thread.
 */
public class TileServiceImpl implements TileService, Closeable {

    /**
     * Event key that totalCallback passes to listeners, together with the block, once that block's
     * TileDownload holds every committed category id.
     */
    public static final String DOWNLOAD_COMPLETE = "downloadComplete";
    private static final String LOG_TAG = "pebkit";
    protected final CallbackListenerManager<TileArea> listeners;
    /**
     * Pebbles per block, keyed by the block TileArea produced by split or normalizeBlock at the
     * committed zoom. Only the updater creates entries. The callbacks add into existing entries
     * and log and drop results for blocks that have none.
     */
    protected final ConcurrentHashMap<TileArea, TilePebbles> tilePebbles;
    /**
     * Read-only live view of tilePebbles handed out by getTilePebble, so callers see later updates
     * but cannot put or remove blocks.
     */
    private final Map<TileArea, TilePebbles> unmodifiableTilePebbles;
    /**
     * Per block, the category ids whose results are complete. Results come either from the cache
     * during an updater run or from totalCallback after a download.
     */
    protected final ConcurrentHashMap<TileArea, TileDownload> tileDownloads;
    private final Map<TileArea, TileDownload> unmodifiableTileDownloads;
    /**
     * Favourites and own posts shown on the favourite list. The updater rebuilds it, and it also
     * receives showFavPebbleTemp.
     */
    protected final TilePebbles favPebbles;
    private final Collection<Pebble> unmodifiableFavPebbles;
    /**
     * Split of the committed tileArea at the committed zoom. The updater replaces it with a new
     * array rather than editing it, and currentBlocks returns this array itself.
     */
    protected volatile TileArea[] blocks;
    /**
     * Committed visible area, written by the updater under writeLock. Before the first move it is
     * TileArea.EMPTY.
     */
    private TileArea tileArea;
    /**
     * Committed zoom, starting at 19. Callbacks read it to turn a result's tile into the block key
     * of tilePebbles and tileDownloads.
     */
    protected volatile int zoomLevel;
    /**
     * Enabled categories as last committed by the updater. The updater clears and refills the list
     * under writeLock, and containsAll reads it under readLock.
     */
    protected final ArrayList<Category> categories;
    /**
     * Committed layer, 0 until the first move that changes it is processed. Both download
     * callbacks drop results whose parsed layer differs.
     */
    protected volatile char layer;
    protected volatile boolean isFavouriteEnabled;
    private TileBaseServiceImpl tileBaseService;
    private CategoryServiceImpl categoryService;
    private UserDataCenterImpl userDataCenter;
    /**
     * Guards commits of tileArea, zoomLevel, layer, blocks, categories and isFavouriteEnabled. It
     * also guards the in-place edits of tilePebbles made by userDataListener.
     */
    protected final ReadWriteLock lock;
    protected final Lock readLock;
    protected final Lock writeLock;
    /**
     * Set once by close, so a second close does nothing.
     */
    private boolean closed;
    /**
     * Single worker that performs every rebuild; the constructor starts it.
     */
    protected final UpdateThread updater;
    /**
     * Timestamp to ensure we prevent fudging with refresh.
     */
    private long lastRefreshTimestamp = 0;
    /**
     * Quiet period after an UPDATE_NORMAL request. Each further request arriving within it
     * restarts the wait, so a burst of map moves produces one run.
     */
    private static final int UPDATE_MIN_WAIT_MS = 500;
    /**
     * Update in normal mode
     */
    protected static final int UPDATE_NORMAL = 0;
    /**
     * Update immediately
     */
    protected static final int UPDATE_IMMEDIATELY = 1;
    /**
     * Pause the updater, but don't flush.
     */
    protected static final int UPDATE_SUSPEND = 2;
    /**
     * Ids of the currently enabled categories, kept up to date directly by
     * {@link #categoryListener} so that the download callbacks can filter
     * pebbles without waiting for the updater. Access is synchronized on this
     * list.
     */
    private final ArrayList<Integer> categoryIdsImmediate;
    /**
     * Show this {@link Pebble} in the list of favourites.
     */
    private Pebble showFavPebbleTemp;

    /**
     * Fixed set of at most three category ids held in an AtomicIntegerArray, so that callbacks and
     * the updater can change it without locking. A slot holding 0 is empty, so an id of 0 cannot
     * be told apart from a free slot. A fourth distinct id cannot be stored.
     */
    public class TileDownload {

        private AtomicIntegerArray data = new AtomicIntegerArray(3);

        public TileDownload() {
        }

        /**
         * Copies the first three ids and ignores any beyond them without checking for duplicates.
         * For example, (4, 9, 2, 7) stores [4, 9, 2].
         */
        public TileDownload(int... ids) {
            final int n = Math.min(ids.length, 3);
            for (int i = 0; i < n; ++i) {
                data.set(i, ids[i]);
            }
        }

        /**
         * Walks the slots in order and stops at the first slot that already holds cid or that it
         * can claim from 0 by compare-and-set. With slots [5, 0, 0], add(7) gives [5, 7, 0] and
         * add(5) returns at slot 0. When all three slots hold other ids, it only logs a warning.
         */
        public void add(int cid) {
            for (int i = 0; i < 3; ++i) {
                if (data.get(i) == cid) {
                    return;
                } else if (data.compareAndSet(i, 0, cid)) {
                    return;
                }
            }
            Log.w(LOG_TAG, "TileDownload, failed to add another cid: " + this);
        }

        /**
         * Clears only the first slot holding cid and reports whether one was found. The freed slot
         * becomes a hole that a later add can claim.
         */
        public boolean remove(int cid) {
            boolean result = false;
            for (int i = 0; i < 3; ++i) {
                if (data.compareAndSet(i, cid, 0)) {
                    result = true;
                    break;
                }
            }
            return result;
        }

        public boolean contains(int cid) {
            for (int i = 0; i < 3; ++i) {
                if (data.get(i) == cid) {
                    return true;
                }
            }
            return false;
        }

        /**
         * True when every committed category id is present, and trivially true when no category is
         * committed. For example, categories {3, 8} with slots [8, 3, 0] gives true. The read lock
         * keeps the updater's commit from clearing categories while they are being iterated.
         */
        public boolean containsAll() {
            readLock.lock();
            try {
                for (Category c : categories) {
                    if (!contains(c.id())) {
                        return false;
                    }
                }
            } finally {
                readLock.unlock();
            }
            return true;
        }

        /**
         * Compares slot by slot, so order matters: [3, 8, 0] does not equal [8, 3, 0].
         */
        @Override
        public boolean equals(Object o) {
            boolean result = true;
            if (o != this) {
                if (o instanceof TileDownload) {
                    TileDownload td = (TileDownload) o;
                    for (int i = 0; i < 3; ++i) {
                        if (td.data.get(i) != data.get(i)) {
                            result = false;
                            break;
                        }
                    }
                } else {
                    result = false;
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            // XOR of the slots, which ignores order, so objects that are equal also hash equally.
            // Both [3, 8, 0] and [8, 3, 0] hash to 11.
            int hc = 0;
            for (int i = 0; i < 3; ++i) {
                hc ^= data.get(i);
            }
            return hc;
        }

        @Override
        public String toString() {
            // Lists the non-empty slots in hex, each followed by a comma, for log messages.
            String text = "TileDownload: ";
            for (int i = 0; i < 3; ++i) {
                int value = data.get(i);
                if (value != 0) {
                    text = text + Integer.toHexString(value) + ",";
                }
            }
            return text;
        }
    }

    /**
     * Receives single pebbles requested through tileBaseService.require. It ignores null values,
     * keys that do not parse, results for a layer other than the committed one, and categories
     * that are no longer enabled. A pebble is stored only if the updater has already created the
     * set for its block.
     */
    private final Callback<Pebble> pebbleCallback = new Callback<Pebble>() {

        @Override
        public void call(String key, Pebble val) {
            if (val != null) {
                // parseUrl fills id with the layer, tile id and category id encoded in the key,
                // and returns false when the key cannot be parsed.
                IdInfo id = new IdInfo();
                if (false == Pebble.parseUrl(key, id)) {
                    return;
                } else if (id.layer != layer) {
                    return;
                }
                // Checks categoryIdsImmediate rather than categories, so a category that was just
                // switched off stops receiving pebbles before the updater commits the new list.
                synchronized(categoryIdsImmediate) {
                    if (false == categoryIdsImmediate.contains(val.categoryId())) {
                        return;
                    }
                }
                // Normalising the tile to a block at the current zoom yields the same key that
                // split put into tilePebbles.
                Tile t = new Tile(id.tileId);
                TileArea b = t.normalizeBlock(currentZoomLevel());
                TilePebbles pbs = tilePebbles.get(b);
                if (pbs != null) {
                    pbs.add(val);
                    listeners.callAll("pebbleAdd", tileArea);
                } else {
                    Log.w(LOG_TAG, "TileServiceImpl.pebbleCallback, failed to put pebble:\n" + val);
                }
            }
        }
    };
    /**
     * Called when all results for one tile and category have arrived. It records the category in
     * the block's TileDownload and announces DOWNLOAD_COMPLETE once every committed category is
     * recorded. Afterwards it passes each received pebble to userDataCenter.updateRating, which
     * means val is expected to be non-null.
     */
    private final Callback<TilePebbles> totalCallback = new Callback<TilePebbles>() {

        @Override
        public void call(String key, TilePebbles val) {
            IdInfo id = new IdInfo();
            if (false == Pebble.parseUrl(key, id)) {
                return;
            } else if (id.layer != layer) {
                return;
            }
            Tile t = new Tile(id.tileId);
            TileArea b = t.normalizeBlock(currentZoomLevel());
            // A missing entry means the updater has already dropped this block, because it removes
            // the TileDownload of every discarded block, so the result is only logged.
            TileDownload tds = tileDownloads.get(b);
            if (tds != null) {
                tds.add(id.categoryId);
                if (tds.containsAll()) {
                    listeners.callAll(DOWNLOAD_COMPLETE, b);
                }
            } else {
                Log.w(LOG_TAG, "TileServiceImpl.totalCallback, failed to put download:\n" + key);
            }
            for (Pebble p : val) {
                userDataCenter.updateRating(p, null);
            }
        }
    };
    /**
     * Handle callback from {@link CategoryService} and queue updates. Runs
     * while holding the lock of {@link #updater}, so the processing is
     * deferred and serial.
     */
    private final Callback<CategoryService> categoryListener = new Callback<CategoryService>() {

        @Override
        public void call(String key, CategoryService val) {
            // Taking the updater's monitor makes the queued flags and the rebuilt id list appear
            // together relative to the snapshot step in run, which takes the same monitor.
            synchronized (updater.update) {
                if ("categoryChanged".equals(key)) {
                    // changed to a category
                    updater.categoryChanged(); // Queue.
                    synchronized(categoryIdsImmediate) {
                        categoryIdsImmediate.clear();
                        // Rebuilt from categories(true), the same list that the updater copies and
                        // commits.
                        for (Category m : val.categories(true)) {
                            categoryIdsImmediate.add(m.id());
                        }
                    }
                } else if ("favouriteChanged".equals(key)) {
                    // favourites toggled
                    updater.isFavouriteChanged(); // Queue.
                } else {
                    // either loading or refresh, reload everything
                    updater.categoryChanged(); // Queue.
                    synchronized(categoryIdsImmediate) {
                        categoryIdsImmediate.clear();
                        for (Category m : val.categories(true)) {
                            categoryIdsImmediate.add(m.id());
                        }
                    }
                    updater.isFavouriteChanged(); // Queue.
                }
            }
        }
    };
    /**
     * On a rating change with a pebble, it updates the base cache and the pebble's block set in
     * place, without queuing an updater run. Every other event, including a ratingChanged event
     * with a null pebble, is queued to the updater after the local handling below.
     */
    private final Callback<Pebble> userDataListener = new Callback<Pebble>() {

        @Override
        public void call(String key, Pebble val) {
            if ("ratingChanged".equals(key) && val != null) {
                tileBaseService.updateRating(val);
                // need to update tilePebbles, loading all of them is too expensive.
                boolean update = false;
                // The write lock keeps this in-place edit from interleaving with the updater's
                // commits while the block key is computed from the current zoom.
                writeLock.lock();
                try {
                    Tile t = new Tile(val.tileId());
                    TileArea b = t.normalizeBlock(currentZoomLevel());
                    TilePebbles pbs = tilePebbles.get(b);
                    if (pbs != null) {
                        update = pbs.add(val);
                    }
                } finally {
                    writeLock.unlock();
                }
                // Listeners hear "tileUpdate" only when add reported a change to the block's set.
                if (update) {
                    listeners.callAll("tileUpdate", tileArea);
                }
            } else {
                // A favourite or post change that arrives without an item ends the temporary
                // display of the pebble being posted.
                if (showFavPebbleTemp != null && val == null
                        && ("favouriteChanged".equals(key)
                        || "myPostChanged".equals(key))) {
                    // we have finished posting our pebble
                    showFavPebbleTemp = null;
                }
                // A removed own post is taken out of the base cache and out of its block set at
                // once. The favourite list is updated later by the updater through the queued
                // event.
                if ("myPostRemoved".equals(key) && val != null) {
                    // remove from the local cache
                    tileBaseService.removePebble(val);
                    // need to update tilePebbles
                    boolean update = false;
                    writeLock.lock();
                    try {
                        Tile t = new Tile(val.tileId());
                        TileArea b = t.normalizeBlock(currentZoomLevel());
                        TilePebbles pbs = tilePebbles.get(b);
                        if (pbs != null) {
                            update = pbs.remove(val);
                        }
                    } finally {
                        writeLock.unlock();
                    }
                    if (update) {
                        listeners.callAll("tileUpdate", tileArea);
                    }
                }
                updater.userFavouriteChanged(key, val); // Queue.
            }
        }
    };

    /**
     * Holds the pending request. Its layer, tileArea and zoomLevel fields are requested values
     * that shadow the committed fields of the outer service, and all pending fields are guarded by
     * the monitor of update. run copies and resets them under that monitor, then does all the work
     * outside it, so new requests can be queued during a run.
     */
    protected class UpdateThread extends Thread {

        /**
         * Carries the status code that wakes run: producers put UPDATE_NORMAL, UPDATE_IMMEDIATELY
         * or UPDATE_SUSPEND, and run takes it.
         */
        public final BlockingItem<Integer> update;
        private boolean stop;
        private char layer;
        private int status;
        private TileArea tileArea;
        private int zoomLevel;
        private volatile boolean categoryChanged;
        private volatile boolean favouriteChanged;
        private int userFavouriteChanges;
        private String userFavouriteEvent;
        private Pebble userFavouriteItem;
        private boolean layerChanged;
        private boolean tileAreaMoved;
        private boolean refresh;
        /**
         * Text of the pending state as run last read it, printed by TileUpdaterCrashReport if the
         * thread crashes.
         */
        public String snapshot;

        public UpdateThread() {
            super("Tile Update Thread");
            stop = false;
            update = new BlockingItem<Integer>();
            new TileUpdaterCrashReport(this).register(this);
        }

        /**
         * Takes the layer from Modes.LAYERS indexed by zoom. layerChanged is OR-ed, so a layer
         * change still pending from an earlier move survives a later move, and run discards it if
         * the layer ends up equal to the committed one. Both UPDATE_IMMEDIATELY and UPDATE_SUSPEND
         * post UPDATE_SUSPEND, which run waits past, so such a move is recorded and processed with
         * the next request of another status. A layer change posts UPDATE_IMMEDIATELY to skip the
         * quiet period; anything else posts UPDATE_NORMAL.
         */
        public void moveTo(TileArea tileArea, int zoomLevel, int status) {
            synchronized(update) {
                this.status = status;
                layer = Modes.LAYERS[zoomLevel];
                layerChanged |= (layer != TileServiceImpl.this.layer);
                tileAreaMoved = true;
                this.tileArea = tileArea;
                this.zoomLevel = zoomLevel;
                if (status == UPDATE_IMMEDIATELY || status == UPDATE_SUSPEND) {
                    update.put(UPDATE_SUSPEND);
                } else if (layerChanged) {
                    update.put(UPDATE_IMMEDIATELY);
                } else {
                    update.put(UPDATE_NORMAL);
                }
            }
        }

        /**
         * Category changes skip the quiet period.
         */
        public void categoryChanged() {
            synchronized(update) {
                categoryChanged = true;
                update.put(UPDATE_IMMEDIATELY);
            }
        }

        public void isFavouriteChanged() {
            synchronized(update) {
                favouriteChanged = true;
                update.put(UPDATE_IMMEDIATELY);
            }
        }

        /**
         * Counts events but keeps only the last event name and item. run applies a single change
         * directly and reloads the whole favourite list when more than one arrived since the
         * previous run.
         */
        public void userFavouriteChanged(String event, Pebble p) {
            synchronized(update) {
                userFavouriteChanges++;
                userFavouriteEvent = event;
                userFavouriteItem = p;
                update.put(UPDATE_NORMAL);
            }
        }

        /**
         * Sets the refresh flag that run turns into deleting cached URLs of the old blocks and
         * downloading every block again.
         */
        public void refresh() {
            synchronized(update) {
                refresh = true;
                update.put(UPDATE_IMMEDIATELY);
            }
        }

        /**
         * Called by run inside the monitor of update, just before the pending fields are reset, so
         * the text shows the request being processed.
         */
        private void updateSnapshot() {
            StringBuffer sb = new StringBuffer("UpdateThread SNAPSHOT:");
            sb.append("\nstatus=" + status);
            sb.append("\nlayer=" + layer);
            sb.append("\nlayerChanged=" + layerChanged);
            sb.append("\ntileArea=" + tileArea);
            sb.append("\ntileAreaMoved=" + tileAreaMoved);
            sb.append("\nzoomLevel=" + zoomLevel);
            sb.append("\ncategoryChanged=" + categoryChanged);
            sb.append("\nisFavouriteChanged=" + favouriteChanged);
            sb.append("\nuserFavouriteChanges=" + userFavouriteChanges);
            sb.append("\nuserFavouriteEvent=" + userFavouriteEvent);
            sb.append("\nuserFavouriteItem=" + userFavouriteItem);
            sb.append("\nrefresh=" + refresh);
            snapshot = sb.toString();
        }

        /**
         * Sets stop before interrupting, so run, woken from its wait, sees the flag and leaves its
         * loop. Other interrupts are ignored by run. join waits at most two seconds, and its
         * InterruptedException refers to the calling thread.
         */
        public void stopMe() {
            stop = true;
            interrupt();
            try {
                join(2000);
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "TileServiceImpl.Updater.stopMe, updater thread cannot stop");
            }
        }

        @Override
        public void run() {
            while (true) {
                try {
                    Integer s;
                    // UPDATE_SUSPEND posts are consumed here without doing any work; pending flags
                    // remain for the next run.
                    do {
                        s = update.take();
                    } while (s == UPDATE_SUSPEND);
                    // After UPDATE_NORMAL it keeps taking with a 500 ms timeout until a wait ends
                    // empty or UPDATE_IMMEDIATELY arrives. For example, a post at 0 ms and another
                    // at 300 ms give a run at about 800 ms. A trailing UPDATE_SUSPEND restarts
                    // from the outer wait instead.
                    if (s == UPDATE_NORMAL) {
                        do {
                            // absorb flurry of similar requests
                            s = update.tryTake(UPDATE_MIN_WAIT_MS);
                            if (s != null && s == UPDATE_IMMEDIATELY) {
                                break;
                            }
                        } while (s != null);
                        if (s != null && s == UPDATE_SUSPEND) {
                            continue;
                        }
                    }
                } catch (InterruptedException e) {
                    // this happens when we are closed
                    if (stop) {
                        break;
                    } else {
                        continue;
                    }
                }
                char layer;
                TileArea tileArea;
                int zoomLevel;
                boolean layerChanged;
                boolean tileAreaMoved;
                int userFavouriteChanges;
                String userFavouriteEvent;
                Pebble userFavouriteItem;
                boolean categoryChanged;
                boolean favouriteChanged;
                boolean refresh;
                // detect latest changes
                synchronized(update) {
                    updateSnapshot();
                    // A pending value is used only when its flag is set; otherwise the committed
                    // value is used, so a run caused only by categories keeps the current layer,
                    // area and zoom.
                    layerChanged = this.layerChanged;
                    if (layerChanged) {
                        layer = this.layer;
                    } else {
                        layer = TileServiceImpl.this.layer;
                    }
                    tileAreaMoved = this.tileAreaMoved;
                    if (tileAreaMoved) {
                        tileArea = this.tileArea;
                    } else {
                        tileArea = TileServiceImpl.this.tileArea;
                    }
                    if (tileAreaMoved) {
                        zoomLevel = this.zoomLevel;
                    } else {
                        zoomLevel = TileServiceImpl.this.zoomLevel;
                    }
                    userFavouriteChanges = this.userFavouriteChanges;
                    userFavouriteEvent = this.userFavouriteEvent;
                    userFavouriteItem = this.userFavouriteItem;
                    categoryChanged = this.categoryChanged;
                    favouriteChanged = this.favouriteChanged;
                    refresh = this.refresh;
                    // Reset.
                    this.layer = 0;
                    this.tileArea = null;
                    this.zoomLevel = 0;
                    this.status = UPDATE_NORMAL;
                    this.tileAreaMoved = false;
                    this.userFavouriteEvent = null;
                    this.userFavouriteItem = null;
                    this.layerChanged = false;
                    this.categoryChanged = false;
                    this.favouriteChanged = false;
                    this.userFavouriteChanges = 0;
                    this.refresh = false;
                }
                // The OR-ed flag from moveTo may point back to the committed layer, in which case
                // nothing needs to be reloaded.
                if (layerChanged && layer == TileServiceImpl.this.layer) {
                    // false alarm
                    layerChanged = false;
                }
                final boolean favouriteEnabled;
                // The favourite setting is read fresh from categoryService, and the change is
                // cancelled when the value equals the cached isFavouriteEnabled.
                if (favouriteChanged) {
                    // check against current cached value
                    favouriteEnabled = categoryService.isFavouriteEnabled();
                    if (favouriteEnabled == isFavouriteEnabled) {
                        favouriteChanged = false;
                    }
                } else {
                    favouriteEnabled = isFavouriteEnabled;
                }
                final ArrayList<Category> categories;
                if (categoryChanged) {
                    // The enabled list is copied under categoryService's own lock. An equal
                    // committed list cancels the change, which relies on Category equality.
                    categoryService.lock().lock();
                    try {
                        categories = new ArrayList<Category>(
                                categoryService.categories(true));
                    } finally {
                        categoryService.lock().unlock();
                    }
                    readLock.lock();
                    try {
                        if (categories.equals(TileServiceImpl.this.categories)) {
                            categoryChanged = false;
                        }
                    } finally {
                        readLock.unlock();
                    }
                } else {
                    categories = TileServiceImpl.this.categories;
                }

                // A move is ignored when the area is null, the zoom is 0, or the area equals the
                // committed one.
                if (tileAreaMoved) {
                    if (tileArea == null || zoomLevel == 0 || tileArea.equals(TileServiceImpl.this.tileArea)) {
                        tileAreaMoved = false;
                    }
                }
                // TileArea.EMPTY stands in for null, so headTile, split and the comparator below
                // always get an object.
                if (tileArea == null) {
                    tileArea = TileArea.EMPTY;
                }
                final boolean blocksChanged;
                final TileArea[] blocks;
                if (layerChanged) {
                    // layer changed
                    blocksChanged = true;
                } else if (tileAreaMoved) {
                    // map moved around within the same layer
                    if (layer == 'f') {
                        // favourite layer
                        blocksChanged = true;
                    } else {
                        TileArea oldTileArea = TileServiceImpl.this.tileArea;
                        if (oldTileArea == null) {
                            oldTileArea = TileArea.EMPTY;
                        }
                        // Inside one layer, the blocks stay the same when both areas start at the
                        // same normalised head tile and span the same number of blocks. For
                        // example, a small pan that keeps head tile T and a 3 by 2 block grid
                        // reuses the committed blocks.
                        Tile t1 = tileArea.headTile().normalize(zoomLevel);
                        Tile t2 = oldTileArea.headTile().normalize(zoomLevel);
                        int w1 = tileArea.blockWidth(zoomLevel);
                        int w2 = oldTileArea.blockWidth(zoomLevel);
                        int h1 = tileArea.blockHeight(zoomLevel);
                        int h2 = oldTileArea.blockHeight(zoomLevel);
                        if (t1.equals(t2) && w1 == w2 && h1 == h2) {
                            blocksChanged = false;
                        } else {
                            blocksChanged = true;
                        }
                    }
                } else {
                    blocksChanged = false;
                }
                // New keys come from split at the requested zoom; otherwise the committed array is
                // reused unchanged.
                if (blocksChanged) {
                    blocks = tileArea.split(zoomLevel);
                } else {
                    blocks = TileServiceImpl.this.blocks;
                }
                // Nothing requires data, so only the moved area and zoom are committed, without
                // notifying listeners.
                if (!layerChanged && !blocksChanged && !categoryChanged
                        && !favouriteChanged && userFavouriteChanges == 0 && !refresh) {
                    // user does not want anything, except update tileArea
                    if (tileAreaMoved) {
                        writeLock.lock();
                        try {
                            if (tileAreaMoved) {
                                TileServiceImpl.this.tileArea = tileArea;
                                TileServiceImpl.this.zoomLevel = zoomLevel;
                            }
                        } finally {
                            writeLock.unlock();
                        }
                    }
                    continue;
                }
                // check if we are missing anything
                final boolean refreshFavourite;
                // A single event with an item is applied straight to favPebbles, but only when
                // favourites are enabled and the setting itself is not changing. Several events, a
                // missing item or an unknown event name trigger a full reload.
                if (userFavouriteChanges > 0 && !favouriteChanged && favouriteEnabled) {
                    // optimise for single favourite changes, otherwise load them altogether
                    if (userFavouriteChanges == 1 && userFavouriteItem != null) {
                        if ("favouriteAdded".equals(userFavouriteEvent)
                                || "myPostAdded".equals(userFavouriteEvent)) {
                            // optimise for addition fav item change, we can do it faster
                            favPebbles.add(userFavouriteItem);
                            refreshFavourite = false;
                        } else if ("favouriteRemoved".equals(userFavouriteEvent)
                                || "myPostRemoved".equals(userFavouriteEvent)) {
                            favPebbles.remove(userFavouriteItem);
                            if (userFavouriteItem.equals(showFavPebbleTemp)) {
                                showFavPebbleTemp = null;
                            }
                            refreshFavourite = false;
                        } else if ("favouriteChanged".equals(userFavouriteEvent)
                                || "myPostChanged".equals(userFavouriteEvent)) {
                            // overwrite duplicates
                            favPebbles.add(userFavouriteItem);
                            refreshFavourite = false;
                        } else {
                            // unknown event
                            refreshFavourite = true;
                        }
                    } else {
                        refreshFavourite = true;
                    }
                } else {
                    refreshFavourite = false;
                }
                // A full reload clears the list, puts the temporary pebble first, then adds up to
                // Config.FAVOURITES_COUNT favourites and own posts from the cursor, which is
                // closed in all cases. With favourites disabled, the list stays empty.
                if (favouriteChanged || refreshFavourite) {
                    // favourite data changed, need reload, either category change, or favourite change
                    favPebbles.clear();
                    if (favouriteEnabled) {
                        if (showFavPebbleTemp != null) { // always show this
                            favPebbles.add(showFavPebbleTemp);
                        }
                        DataCursor<Pebble> c = userDataCenter.getFavouritesAndMyPosts(Config.FAVOURITES_COUNT);
                        try {
                            while (c.moveToNext()) {
                                Pebble p = c.getData();
                                favPebbles.add(p);
                            }
                        } finally {
                            c.close();
                        }
                    }
                }
                // The added categories are the new list minus the committed one, and the gone
                // categories are the committed list minus the new one, both compared through
                // Category equality.
                Collection<Category> addedCategories = Collections.emptyList();
                if (categoryChanged) {
                    addedCategories = new ArrayList<Category>(categories);
                    addedCategories.removeAll(TileServiceImpl.this.categories);
                    Collection<Category> goneCategories =
                            new ArrayList<Category>(TileServiceImpl.this.categories);
                    goneCategories.removeAll(categories);
                    // For each block of the new split that already has a set, it builds a copy
                    // without pebbles of the gone categories, swaps the copy in and removes those
                    // ids from the block's TileDownload. Blocks without a set, or whose set is
                    // both empty and isAll, are skipped.
                    if (!goneCategories.isEmpty()) {
                        Collection<Integer> goneCategoriesId = new ArrayList<Integer>(goneCategories.size());
                        for (Category category : goneCategories) {
                            goneCategoriesId.add(category.id());
                        }
                        // this strategy cleans exising cached results
                        TilePebbles reuse = null;
                        for (TileArea ta : blocks) {
                            // newBlocks do not have any traces yet.
                            TilePebbles pbs = tilePebbles.get(ta);
                            if (pbs == null || (pbs.isEmpty() && pbs.isAll())) {
                                continue;
                            }
                            TilePebbles npbs;
                            if (reuse == null) {
                                npbs = new TilePebbles();
                            } else {
                                npbs = reuse;
                            }
                            for (Pebble p : pbs) {
                                if (!goneCategoriesId.contains(p.categoryId())) {
                                    npbs.add(p);
                                }
                            }
                            tilePebbles.put(ta, npbs);
                            TileDownload tds = tileDownloads.get(ta);
                            if (tds != null) {
                                for (int cid : goneCategoriesId) {
                                    tds.remove(cid);
                                }
                            }
                            // An old set that reset accepts becomes the container for the next
                            // block's filtered copy instead of allocating a new one.
                            if (pbs.reset()) {
                                reuse = pbs;
                            } else {
                                reuse = null;
                            }
                        }
                    }
                }
                // newBlocks receives full downloads for every category, and addedCategoryBlocks
                // lists kept blocks that need the added categories. reuseList pools reset sets for
                // the next new entries.
                LinkedList<TileArea> newBlocks = new LinkedList<TileArea>();
                LinkedList<TileArea> addedCategoryBlocks = new LinkedList<TileArea>();
                LinkedList<TilePebbles> reuseList = new LinkedList<TilePebbles>();
                // The committed values are captured before the commit step below overwrites them.
                final char oldLayer = TileServiceImpl.this.layer;
                final TileArea[] oldBlocks = TileServiceImpl.this.blocks;
                final List<Category> oldCategories = TileServiceImpl.this.categories;
                // A layer change or a refresh drops every old block. Pending downloads are
                // discarded for each old block and category, the sets are recycled up to the
                // number of new blocks, the TileDownload entries are removed, and every new block
                // is downloaded again. A refresh also deletes the old cached URLs afterwards; for
                // example, 6 old blocks and 2 categories give 12 URLs.
                if (layerChanged || refresh) {
                    String[] deleteUrls;
                    if (refresh) {
                        deleteUrls = new String[oldBlocks.length * oldCategories.size()];
                    } else {
                        deleteUrls = null;
                    }
                    int deleteUrlsCount = 0;
                    for (TileArea b : oldBlocks) {
                        for (Category c : oldCategories) {
                            if (refresh) {
                                deleteUrls[deleteUrlsCount++] =
                                        Pebble.getUrl(oldLayer, b.headTileId(), c.id());
                            }
                            tileBaseService.discard(TileServiceImpl.this.layer, b.headTileId(), c.id());
                        }
                        TilePebbles pbs = tilePebbles.remove(b);
                        if (pbs != null && reuseList.size() < blocks.length && pbs.reset()) {
                            reuseList.add(pbs);
                        }
                        tileDownloads.remove(b);
                    }
                    newBlocks.addAll(Arrays.asList(blocks));
                    if (refresh) {
                        tileBaseService.delete(deleteUrls);
                    }
                } else {
                    // Every new block starts in newBlocks, and each old block found there is
                    // removed from it as kept. For example, old {A, B, C} and new {B, C, D} leave
                    // newBlocks {D}, while A's set, download record and pending downloads are
                    // discarded.
                    if (blocksChanged) {
                        newBlocks.addAll(Arrays.asList(blocks));
                        // find blocks not used
                        for (TileArea b : oldBlocks) {
                            if (!newBlocks.remove(b)) {
                                // this stategy cleans exising cached results
                                TilePebbles pbs = tilePebbles.remove(b);
                                if (pbs != null && pbs.reset()) {
                                    reuseList.add(pbs);
                                }
                                // @see totalCallback
                                tileDownloads.remove(b);
                                for (Category c : oldCategories) {
                                    tileBaseService.discard(oldLayer, b.headTileId(), c.id());
                                }
                            }
                        }
                    }
                    // Kept blocks are those of the new split not waiting for a full download. In
                    // the layer-change branch this list stays empty, because every block is
                    // already downloaded in full.
                    if (categoryChanged && !addedCategories.isEmpty()) {
                        // download added categories for the blocks kept from before
                        for (TileArea b : blocks) {
                            if (!newBlocks.contains(b)) {
                                addedCategoryBlocks.add(b);
                            }
                        }
                    }
                }
                // Layer and zoom are committed before any download is requested: the callbacks
                // drop results of another layer and place them by the current zoom level.
                writeLock.lock();
                try {
                    if (layerChanged) {
                        TileServiceImpl.this.layer = layer;
                    }
                    if (tileAreaMoved) {
                        TileServiceImpl.this.tileArea = tileArea;
                        TileServiceImpl.this.zoomLevel = zoomLevel;
                    }
                } finally {
                    writeLock.unlock();
                }
                // Each kept block is requested for every enabled category, not only the added
                // ones. A cache miss is requested from the network, and its id is removed from
                // TileDownload so that the block counts as complete only after totalCallback
                // records it again.
                if (!addedCategoryBlocks.isEmpty()) {
                    // for quick download, sort it likely
                    Collections.sort(addedCategoryBlocks, tileArea.tileAreaComparator());
                    // urls has one entry per block and category, and url2bs and url2cs map each
                    // index back to its block and category id.
                    String[] urls = new String[addedCategoryBlocks.size()
                            * categories.size()];
                    TileArea[] url2bs = new TileArea[urls.length];
                    int[] url2cs = new int[urls.length];
                    int urlsCount = 0;
                    for (TileArea b : addedCategoryBlocks) {
                        for (Category c : categories) {
                            String url = Pebble.getUrl(layer, b.headTileId(), c.id());
                            urls[urlsCount] = url;
                            url2bs[urlsCount] = b;
                            url2cs[urlsCount] = c.id();
                            ++urlsCount;
                        }
                    }
                    IdInfo id = new IdInfo();
                    HashMap<String, TilePebbles> map = new HashMap<String, TilePebbles>(
                            urls.length);
                    // Fills map with url-to-set pairs for the URLs the cache holds; missing keys
                    // are misses.
                    tileBaseService.fetchFromCache(urls, map);
                    for (int i = 0, n = urls.length; i < n; ++i) {
                        String url = urls[i];
                        TileArea b = url2bs[i];
                        int c = url2cs[i];
                        TilePebbles pbs = map.get(url);
                        if (pbs == null) {
                            // Only URLs that parse to a valid layer are requested, and their
                            // results arrive through pebbleCallback and totalCallback.
                            if (Pebble.parseUrl(url, id) && id.validLayer()) {
                                tileBaseService.require(id.layer, id.tileId,
                                        id.categoryId, pebbleCallback, totalCallback);
                            }
                            TileDownload tds = tileDownloads.get(b);
                            if (tds != null) {
                                tds.remove(c);
                            }
                        } else {
                            // On a cache hit the block needs a set. An existing set that isAll is
                            // copied into a recycled or new set, swapped in, and recycled itself.
                            // The cached pebbles are then merged and the category is marked
                            // complete.
                            TilePebbles tpbs = tilePebbles.get(b);
                            if (tpbs == null) {
                                tpbs = reuseList.poll();
                                if (tpbs == null) {
                                    tpbs = new TilePebbles();
                                }
                                tilePebbles.put(b, tpbs);
                            } else if (tpbs.isAll()) {
                                TilePebbles npbs = reuseList.poll();
                                if (npbs == null) {
                                    npbs = new TilePebbles(tpbs);
                                } else {
                                    npbs.addAll(tpbs);
                                }
                                tilePebbles.put(b, npbs);
                                if (tpbs.reset()) {
                                    reuseList.add(tpbs);
                                }
                                tpbs = npbs;
                            }
                            tpbs.addAll(pbs);
                            TileDownload tds = tileDownloads.get(b);
                            if (tds == null) {
                                TileDownload newTds = new TileDownload(c);
                                tileDownloads.put(b, newTds);
                            } else {
                                tds.add(c);
                            }
                        }
                    }
                }
                // New blocks are downloaded for every enabled category. Their sets and empty
                // TileDownload records are put before any require call, so callback results find
                // an entry.
                if (!newBlocks.isEmpty()) {
                    // for quick download, sort it likely
                    Collections.sort(newBlocks, tileArea.tileAreaComparator());
                    String[] urls = new String[newBlocks.size()
                            * categories.size()];
                    TileArea[] url2bs = new TileArea[urls.length];
                    int[] url2cs = new int[urls.length];
                    int urlsCount = 0;
                    for (TileArea b : newBlocks) {
                        for (Category c : categories) {
                            String url = Pebble.getUrl(layer, b.headTileId(), c.id());
                            urls[urlsCount] = url;
                            url2bs[urlsCount] = b;
                            url2cs[urlsCount] = c.id();
                            ++urlsCount;
                        }
                    }
                    IdInfo id = new IdInfo();
                    HashMap<String, TilePebbles> map = new HashMap<String, TilePebbles>(
                            urls.length);
                    tileBaseService.fetchFromCache(urls, map);
                    for (TileArea b : newBlocks) {
                        TilePebbles pbs = reuseList.poll();
                        if (pbs == null) {
                            pbs = new TilePebbles();
                        }
                        tilePebbles.put(b, pbs);
                        // @see totalCallback for details
                        TileDownload tds = new TileDownload();
                        tileDownloads.put(b, tds);
                    }
                    for (int i = 0, n = urls.length; i < n; ++i) {
                        String url = urls[i];
                        TileArea b = url2bs[i];
                        int c = url2cs[i];
                        TilePebbles pbs = map.get(url);
                        if (pbs == null) {
                            if (Pebble.parseUrl(url, id) && id.validLayer()) {
                                tileBaseService.require(id.layer, id.tileId,
                                        id.categoryId, pebbleCallback, totalCallback);
                            }
                        } else {
                            TilePebbles tpbs = tilePebbles.get(b);
                            if (tpbs != null) {
                                tpbs.addAll(pbs);
                            }
                            TileDownload tds = tileDownloads.get(b);
                            if (tds != null) {
                                tds.add(c);
                            }
                        }
                    }
                }
                // commit updates
                writeLock.lock();
                try {
                    if (blocksChanged) {
                        TileServiceImpl.this.blocks = blocks;
                    }
                    if (favouriteChanged) {
                        TileServiceImpl.this.isFavouriteEnabled = favouriteEnabled;
                    }
                    if (categoryChanged) {
                        TileServiceImpl.this.categories.clear();
                        TileServiceImpl.this.categories.addAll(categories);
                    }
                    if (refresh) {
                        // Also stamped here, so the refresh throttle counts from when the run
                        // finished as well as from the request.
                        TileServiceImpl.this.lastRefreshTimestamp = System.currentTimeMillis();
                    }
                } finally {
                    writeLock.unlock();
                }
                // let UI know
                listeners.callAll("tileUpdate", tileArea);
            }
        }
    }

    /**
     * Builds empty state with layer 0 and zoom 19, and starts the updater before registering the
     * listeners. The final "this" call queues a category reload and a favourite reload and fills
     * categoryIdsImmediate, so downloads can start with the first move.
     */
    public TileServiceImpl(ServiceCenterImpl serviceCenter) {
        super();
        listeners = new CallbackListenerManager<TileArea>(32);
        tilePebbles = new ConcurrentHashMap<TileArea, TilePebbles>(32);
        unmodifiableTilePebbles = Collections.unmodifiableMap(tilePebbles);
        tileDownloads = new ConcurrentHashMap<TileArea, TileDownload>(32);
        unmodifiableTileDownloads = Collections.unmodifiableMap(tileDownloads);
        favPebbles = new TilePebbles(64);
        unmodifiableFavPebbles = Collections.unmodifiableCollection(favPebbles);
        blocks = new TileArea[0];
        tileArea = TileArea.EMPTY;
        zoomLevel = 19;
        layer = 0;
        categories = new ArrayList<Category>(4);
        lock = new ReentrantReadWriteLock();
        readLock = lock.readLock();
        writeLock = lock.writeLock();
        updater = new UpdateThread();
        categoryIdsImmediate = new ArrayList<Integer>(4);
        // bind dependencies, void this if implementation changes
        tileBaseService = serviceCenter.getTileBaseService();
        categoryService = serviceCenter.getCategoryService();
        userDataCenter = serviceCenter.getUserDataCenter();

        updater.start();
        categoryService.addOnDataChangedListener(categoryListener, false);
        userDataCenter.addOnDataChangedListener(userDataListener, false);

        categoryListener.call("this", categoryService);
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    /**
     * Only stops the updater thread; later requests are queued but never processed.
     */
    @Override
    public void close() {
        if (!isClosed()) {
            closed = true;
            updater.stopMe();
        }
    }

    @Override
    public char currentLayer() {
        return layer;
    }

    @Override
    public TileArea[] currentBlocks() {
        return blocks;
    }

    @Override
    public int currentZoomLevel() {
        return zoomLevel;
    }

    /**
     * Returns at once, and the updater applies the move later.
     */
    @Override
    public void moveTo(TileArea area, int zoomLevel, int status) {
        updater.moveTo(area, zoomLevel, status);
    }

    /**
     * Live read-only view, so its contents change as the updater and callbacks work.
     */
    @Override
    public Map<TileArea, ? extends Collection<Pebble>> getTilePebble() {
        return unmodifiableTilePebbles;
    }

    public Map<TileArea, TileDownload> getTileDownload() {
        return unmodifiableTileDownloads;
    }

    @Override
    public Collection<Pebble> getFavouritePebble() {
        return unmodifiableFavPebbles;
    }

    /**
     * Returns false, doing nothing, when less than Config.REFRESH_MIN_INTERVAL milliseconds have
     * passed since the last stamp. Otherwise it stamps the time and queues a refresh for the
     * updater.
     */
    @Override
    public boolean refresh() {
        // we place a limit to refresh, max once every 10 seconds
        boolean result = false;
        long ms = System.currentTimeMillis();
        if (ms - lastRefreshTimestamp < Config.REFRESH_MIN_INTERVAL) {
            // prevent
        } else {
            lastRefreshTimestamp = ms;
            updater.refresh();
            result = true;
        }
        return result;
    }

    /**
     * Replaces the temporary pebble and adds the new one to favPebbles at once. The previous one
     * is not removed here and stays until the next full favourite reload. Listeners hear
     * "pebbleAdd" when an old pebble existed or a new one was given, so passing null with none set
     * does nothing.
     */
    public void showFavPebbleTemp(Pebble temp) {
        boolean changed = false;
        if (showFavPebbleTemp != null) {
            showFavPebbleTemp = null;
            changed = true;
        }
        showFavPebbleTemp = temp;
        if (showFavPebbleTemp != null) {
            favPebbles.add(showFavPebbleTemp);
            changed = true;
        }
        if (changed) {
            listeners.callAll("pebbleAdd", tileArea);
        }
    }

    @Override
    public void addOnDataChangedListener(Callback<TileArea> listener,
            boolean weakReference) {
        listeners.addOnDataChangedListener(listener, weakReference);
    }

    @Override
    public void removeOnDataChangedListener(Callback<TileArea> listener) {
        listeners.removeOnDataChangedListener(listener);
    }

    /**
     * Holds the updater weakly, so being registered does not keep the thread alive. It prints the
     * last snapshot, when the thread still exists, before the stack trace.
     */
    private static class TileUpdaterCrashReport extends CrashReport.CrashHandler {

        WeakReference<UpdateThread> updater;

        public TileUpdaterCrashReport(UpdateThread updater) {
            this.updater = new WeakReference<UpdateThread>(updater);
        }

        @Override
        public void dump(PrintStream out, Thread thread, Throwable ex) {
            UpdateThread updater = this.updater.get();
            if (updater != null) {
                out.println(updater.snapshot);
                out.println();
            }
            ex.printStackTrace(out);
        }
    }
}

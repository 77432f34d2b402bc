/*
 * Combines a memory cache with three disk caches and routes each call between them. When
 * getState() is below READWRITE, each get, put and remove goes to the internal cache. Otherwise
 * Bitmaps of at most 96×96 pixels go to the external thumb directory and larger ones go to the
 * large directory. Only thumbnail-sized Bitmaps are kept in memory, while a failed put, a
 * file-based put or any remove evicts the key from memory. capacity is turned into a file count
 * for each directory, and close shuts every layer and clears memory.
 */
package org.telvolor.cache.image;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.util.Map;

import org.telvolor.cache.Cache;
import org.telvolor.cache.mem.DefaultMemCache;
import org.telvolor.cache.mem.MemoryReducible;
import org.telvolor.utils.ExternalStorageManager;

public class ImageCache extends ExternalStorageManager
implements Cache<Bitmap>, MemoryReducible {
    
    private int capacity;
    
    private boolean closed = false;
    
    /**
     * These divisors turn capacity into a file count for each external directory.
     */
    private static final int THUMB_AVERAGE_SIZE = 1800;
    
    private static final int LARGE_AVERAGE_SIZE = 24000;
    
    protected final DefaultMemCache<String, Bitmap> cache;
    
    private final ExternalImageCache exThumbCache;
    
    private final ExternalImageCache exLargeCache;
    
    private final InternalImageCache internalCache;
    
    public static final String THUMB_DIR_NAME = "thumb";
    
    public static final String LARGE_DIR_NAME = "large";
    
    public ImageCache(Context context, int capacity, int memCapacity, long memLifetime) {
        super(context);
        this.capacity = capacity;
        cache = new MemCache(memCapacity, memLifetime);
        exThumbCache = new ExternalImageCache(context, 
                THUMB_DIR_NAME, getThumbMaxCount(capacity));
        exLargeCache = new ExternalImageCache(context, 
                LARGE_DIR_NAME, getLargeMaxCount(capacity));
        internalCache = new InternalImageCache(context);
    }
    
    /**
     * Half of capacity is divided by THUMB_AVERAGE_SIZE and clamped to 64..2000: capacity
     * 10,000,000 gives 2,777, clamped to 2000, and capacity 0 gives 64.
     */
    protected int getThumbMaxCount(int capacity) {
        int value = Math.max(capacity / 2 / THUMB_AVERAGE_SIZE, 64);
        return Math.min(value, 2000);
    }
    
    /**
     * Same split using LARGE_AVERAGE_SIZE, clamped to 8..500: capacity 10,000,000 gives 208.
     */
    protected int getLargeMaxCount(int capacity) {
        int value = Math.max(capacity / 2 / LARGE_AVERAGE_SIZE, 8);
        return Math.min(value, 500);
    }
    
    public int capacity() {
        return capacity;
    }
    
    public void setCapacity(int capacity) {
        this.capacity = capacity;
        // The new limits only take effect at each external cache's next close.
        exThumbCache.setMaxCount(getThumbMaxCount(capacity));
        exLargeCache.setMaxCount(getLargeMaxCount(capacity));
    }

    public DefaultMemCache<String, Bitmap> getMemoryCache() {
        return cache;
    }
    
    public static boolean isThumb(Bitmap bm) {
        // Counts pixels, not shape: at most 9,216 is a thumb, so 96×96 and 64×144 qualify but
        // 100×100 does not.
        return (bm.getWidth() * bm.getHeight()) <= 96 * 96;
    }

    public File getFile(String key, boolean thumb) {
        if (closed)
            return null;
        // Below READWRITE the thumb flag is ignored and the internal path is returned.
        if (getState() < READWRITE)
            return internalCache.getFile(key);
        if (thumb)
            return exThumbCache.getFile(key);
        else
            return exLargeCache.getFile(key);
    }
    
    @Override
    public void beginTransaction() {}

    @Override
    public void endTransaction() {}
    
    public boolean isClosed() {
        return closed;
    }
    
    @Override
    public void close() {
        if (closed)
            return;
        closed = true;
        // The flag is set first, then the sub-caches close, so the external ones trim their files
        // and the internal one empties its directory.
        super.close();
        internalCache.close();
        exLargeCache.close();
        exThumbCache.close();
        cache.clear();
    }
    
    @Override
    public Bitmap get(String key) {
        Bitmap result;
        // The memory cache is not read here; callers reach it through getMemoryCache, and this
        // method only fills it.
        if (getState() < READWRITE) {
            result = internalCache.get(key);
        } else {
            // The thumb directory is checked first, so if both directories hold the key the thumb
            // copy wins.
            result = exThumbCache.get(key);
            if (result == null)
                result = exLargeCache.get(key);
        }
        if (result != null && isThumb(result))
            cache.put(key, result);
        return result;
    }

    @Override
    public int multGet(String[] keys, Map<String, Bitmap> vals) {
        int count = 0;
        for (String key : keys) {
            Bitmap bm = get(key);
            if (bm != null) {
                vals.put(key, bm);
                ++count;
            }
        }
        return count;
    }

    @Override
    public boolean put(String key, Bitmap val) {
        boolean result;
        // The destination depends on the current state and the Bitmap's size, which is why get has
        // to search both external directories.
        if (getState() < READWRITE)
            result = internalCache.put(key, val);
        else if (isThumb(val))
            result = exThumbCache.put(key, val);
        else
            result = exLargeCache.put(key, val);
        if (result) {
            if (isThumb(val))
                cache.put(key, val);
        } else {
            // On failure the key leaves memory too, so an in-memory Bitmap is not served after put
            // has deleted its file.
            cache.remove(key);
        }
        return result;
    }

    /**
     * Accepts a file only if it is exactly the path one of the caches would use for key, with the
     * state deciding which cache is checked first. Returns false when no cache path matches.
     */
    public boolean put(String key, File file, boolean thumb) {
        try {
            if (getState() < READWRITE) {
                if (internalCache.getFile(key).equals(file))
                    return internalCache.put(key, file);
                if (thumb) {
                    if (exThumbCache.getFile(key).equals(file))
                        return exThumbCache.put(key, file);
                } else {
                    if (exLargeCache.getFile(key).equals(file))
                        return exLargeCache.put(key, file);
                }
                return false;
            } else {
                if (thumb) {
                    if (exThumbCache.getFile(key).equals(file))
                        return exThumbCache.put(key, file);
                } else {
                    if (exLargeCache.getFile(key).equals(file))
                        return exLargeCache.put(key, file);
                }
                if (internalCache.getFile(key).equals(file))
                    return internalCache.put(key, file);
                return false;
            }
        } finally {
            // Runs on every return path, so the memory copy is dropped whenever a file is put this
            // way, whether or not it matched.
            cache.remove(key);
        }
    }

    @Override
    public boolean remove(String key) {
        boolean result;
        if (getState() < READWRITE) {
            result = internalCache.remove(key);
        } else {
            // The large directory is only tried when the thumb removal returns false.
            if (exThumbCache.remove(key))
                result = true;
            else
                result = exLargeCache.remove(key);
        }
        // The key leaves memory whatever the disk result.
        cache.remove(key);
        return result;
    }
    
    @Override
    public void onLowMemory() {
        // Only the memory layer is dropped; the disk files stay.
        cache.clear();
    }
    
    protected static class MemCache extends DefaultMemCache<String, Bitmap> {

        public MemCache(int capacity, long timeout) {
            super(capacity, timeout);
        }

        @Override
        protected int sizeOf(Object value) {
            if (value instanceof Bitmap) {
                Bitmap bm = (Bitmap) value;
                // Charges the pixel count plus 128, so a 96×96 thumb costs 9,344 units in
                // DefaultMemCache's size budget.
                return 128 + (bm.getWidth() * bm.getHeight());
            } else {
                return super.sizeOf(value);
            }
        }
        
    }
    
}

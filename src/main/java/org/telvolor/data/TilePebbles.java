/*
 * Holds a tile's pebbles as a mutable set keyed by each pebble's uuid in a ConcurrentHashMap, with
 * an isAll flag that makes add and remove refuse changes until clear or reset drops it. EMPTY_TILE
 * is a shared instance that refuses every change. Instances travel through a Parcel as the pebble
 * list followed by the flag byte, and report a memory size for the cache.
 */
package org.telvolor.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.telvolor.cache.mem.CacheSizes;
import org.telvolor.cache.mem.Cacheable;

/**
 * NOTES TilePebbles is mutable. 
 * 
 */
public class TilePebbles extends AbstractSet<Pebble> implements Parcelable, Cacheable {
    private static final String LOG_TAG = "pebkit";
    private static final long serialVersionUID = -5496685231132632364L;

    // EMPTY_TILE is an immutable empty TilePebbles which doesn't have any pebble
    public static final TilePebbles EMPTY_TILE = new TilePebbles(true) {
        @Override
        public void clear() {
            Log.e(LOG_TAG, "clear the EMPTY_TILE");
        }

        @Override
        public boolean isAll() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public boolean reset() {
            clear();
            return false;
        }

        @Override
        public boolean add(Pebble o) {
            Log.e(LOG_TAG, "add pebble to the EMPTY_TILE");
            return false;
        }

        @Override
        public boolean remove(Object o) {
            Log.e(LOG_TAG, "remove pebble from the EMPTY_TILE");
            return false;
        }
    };
    /**
     * Used by the Parcel constructor to load the Pebble entries of the list it reads back.
     */
    private static final ClassLoader PEBBLE_CLASS_LOADER = new MyClassLoader(Pebble.class);
    public static final Parcelable.Creator<TilePebbles> CREATOR = new Parcelable.Creator<TilePebbles>() {
        @Override
        public TilePebbles createFromParcel(Parcel source) {
            return new TilePebbles(source);
        }

        @Override
        public TilePebbles[] newArray(int size) {
            return new TilePebbles[size];
        }
    };

    /**
     * While true, add and remove log an error and return false without touching the map.
     */
    private boolean isAll;
    /**
     * Keyed by uuid, so adding a pebble whose uuid is already present replaces the stored entry
     * instead of growing the set.
     */
    private ConcurrentHashMap<UUID, Pebble> map;

    public TilePebbles() {
        map = new ConcurrentHashMap<UUID, Pebble>();
    }

    private TilePebbles(boolean isAll) {
        this.isAll = isAll;
        map = new ConcurrentHashMap<UUID, Pebble>(1);
    }

    public TilePebbles(Collection<Pebble> pebbles) {
        map = new ConcurrentHashMap<UUID, Pebble>(pebbles.size());
        // Pebbles sharing a uuid collapse to the last one put, so size() can be smaller than
        // pebbles.size().
        for (Pebble p : pebbles) {
            map.put(p.uuid(), p);
        }
    }

    public TilePebbles(int initCapacity) {
        map = new ConcurrentHashMap<UUID, Pebble>(initCapacity);
    }

    public boolean isAll() {
        return isAll;
    }

    /**
     * Leaves the current pebbles in place; it only blocks later add and remove calls.
     */
    public void setAll() {
        this.isAll = true;
    }

    @Override
    public boolean add(Pebble o) {
        if (isAll) {
            Log.e(LOG_TAG, "TilePebbles.add: add pebble to tile when already setAll");
            return false;
        } else {
            map.put(o.uuid(), o);
            return true;
        }
    }

    @Override
    public boolean remove(Object o) {
        if (isAll) {
            Log.e(LOG_TAG, "TilePebbles.add: remove pebble to tile when already setAll");
            return false;
        } else {
            if (o instanceof Pebble) {
                Pebble p = (Pebble) o;
                // The two-argument remove deletes only when the stored value equals p, so a
                // different pebble with the same uuid stays.
                return map.remove(p.uuid(), p);
            } else {
                return false;
            }
        }
    }

    @Override
    public void clear() {
        map.clear();
        isAll = false;
    }

    public boolean reset() {
        clear();
        return true;
    }

    @Override
    public boolean contains(Object object) {
        if (object instanceof Pebble) {
            Pebble p = (Pebble) object;
            // Matches by uuid alone, so this can be true for a pebble that remove would not
            // delete.
            return map.containsKey(p.uuid());
        } else {
            return false;
        }
    }

    public Pebble get(Pebble p) {
        // Returns the stored pebble with p's uuid, or null when there is none.
        return map.get(p.uuid());
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public Iterator<Pebble> iterator() {
        return map.values().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public Object clone() {
        // The copy holds the same Pebble references; isAll is copied afterwards because the
        // collection constructor leaves it false.
        TilePebbles tp = new TilePebbles(this);
        tp.isAll = this.isAll;
        return tp;
    }

    /** Parcelable and cache */
    private TilePebbles(Parcel in) {
        // Reads must follow the order of writeToParcel: the list first, then the flag byte.
        this(in.readArrayList(PEBBLE_CLASS_LOADER));
        this.isAll = (in.readByte() == 1);
    }

    /** Parcelable: Always returns 0. */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeList(new ArrayList<Pebble>(this));
        out.writeByte((byte) (isAll ? 1 : 0));
    }

    private static final int CACHE_BASE_SIZE = CacheSizes.sizeOfBoolean() + 12;
    @Override
    public int getCachedSize() {
        // Starts from the fixed base and adds each pebble's own cached size, so the result grows
        // with the pebble count.
        int size = CACHE_BASE_SIZE;
        for (Pebble p : this) {
            size += p.getCachedSize();
        }
        return size;
    }
}

package org.telvolor.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.telvolor.cache.mem.CacheSizes;
import org.telvolor.cache.mem.Cacheable;
import org.telvolor.common.Modes;

/**
 * Represents multiple tiles.<br/>
 * An area is made up by (x1, y1), (x2, y2), mean the top left tile and bottom right tile.
 * For example (0, 0) - (1, 1) as below:<br/>
 * <tt>
 * +---+---+<br/>
 * ||1|2|<br/>
 * +---+---+<br/>
 * ||3|4|<br/>
 * +---+---+<br/>
 * </tt>
 * In addition, tiles are numbered starting from 0, not 1. 
 */
public class TileArea implements Iterable<Tile>, Parcelable, Cacheable {
    private static final String LOG_TAG = "pebkit";

    public static final int MAX_WIDTH = 40076;
    public static final int MAX_HEIGHT = 40076;
    
    public static final TileArea EMPTY = new TileArea(new GeoPoint(0, 0), new GeoPoint(0, 0));
    public static final TileArea FULL;
    static {
        // EMPTY keeps x2 = x1 - 1 and y2 = y1 - 1, so width() and height() are 0 and count() is 0.
        // Because x2 - x1 is exactly -1, crossBorder() stays false.
        EMPTY.x2 = EMPTY.x1 - 1;
        EMPTY.y2 = EMPTY.y1 - 1;
        FULL = Area.FULL.tileArea();
    }

    /** Default comparator sort tile by x */
    private static final Comparator<Tile> defaultComparator = new Comparator<Tile>() {
        @Override
        public int compare(Tile t1, Tile t2) {
            return (t1.x() - t2.x());
        }
    };
    
    /** Default comparator sort tile-area by x1 */
    private static final Comparator<TileArea> defaultTileAreaComparator = new Comparator<TileArea>() {
        @Override
        public int compare(TileArea t1, TileArea t2) {
            return (t1.x1 - t2.x1);
        }
    };

    public TileArea(final int x1, final int y1, final int x2, final int y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    /**
     * Construct a TileArea with two locations.
     * 
     * @param topLeft
     * @param bottomRight
     */
    public TileArea(final GeoPoint topLeft, final GeoPoint bottomRight) {
        this.x1 = Tile.getTileX(topLeft.getLongitudeE6());
        // latitude from 90 to -90. shrink it or else + 1 might exceed max level of y. 
        int latitudeE6 = topLeft.getLatitudeE6();
        if (latitudeE6 > 80000000) {
            latitudeE6 = 80000000;
        }
        this.y1 = Tile.getTileY(latitudeE6);
        this.x2 = Tile.getTileX(bottomRight.getLongitudeE6() - 1);
        // latitude from -90 to 90. shrink it or else -1 might exceed min level of y. 
        latitudeE6 = bottomRight.getLatitudeE6();
        if (latitudeE6 < -80000000) {
            latitudeE6 = -80000000;
        }
        this.y2 = Tile.getTileY(latitudeE6 + 1);
    }

    public Tile headTile() {
        return new Tile(this.x1, this.y1);
    }

    public int headTileId() {
        return Tile.getTileId(this.x1, this.y1);
    }

    public int x1() {
        return x1;
    }

    public int x2() {
        return x2;
    }

    public int y1() {
        return y1;
    }

    public int y2() {
        return y2;
    }

    public int width() {
        int w = x2 - x1 + 1;
        // A negative width means the area wraps past the right edge of the grid. For example, x1 =
        // 40070 and x2 = 5 gives 5 - 40070 + 1 = -40064, plus 40076 = 12 (tiles 40070..40075 and
        // 0..5).
        if (w < 0) w += MAX_WIDTH;
        return w;
    }

    public int height() {
        int h = y2 - y1 + 1;
        return h;
    }

    public boolean crossBorder() {
        // A difference of -1 is the empty case, not a wrap, so only x2 < x1 - 1 counts as
        // crossing.
        return x2 - x1 < -1;
    }

    /**
     * Split current tile-area at the border.
     * @return the part from x1 up to the right border of the tile grid.
     */
    protected TileArea leftPart() {
        // left part
        TileArea leftPart = new TileArea(x1, y1, MAX_WIDTH - 1, y2);
        return leftPart;
    }

    /**
     * Split current tile-area at the border.
     * @return the part from the left border of the tile grid up to x2.
     */
    protected TileArea rightPart() {
        // right part
        TileArea rightPart = new TileArea(0, y1, x2, y2);
        return rightPart;
    }

    public int count() {
        return width() * height();
    }

    public boolean isEmpty() {
        return this == EMPTY || count() == 0;
    }

    public int longitudeLeft() {
        return Tile.getLongitude(x1, false);
    }

    public int longitudeRight() {
        // The right edge is the left edge of the tile after x2, hence x2 + 1.
        return Tile.getLongitude(x2 + 1, false);
    }

    public int latitudeTop() {
        return Tile.getLatitude(y2 + 1, false);
    }

    public int latitudeBottom() {
        return Tile.getLatitude(y1, false);
    }

    public boolean contains(final int tileId) {
        Tile t = new Tile(tileId);
        return contains(t);
    }

    public boolean contains(final Tile t) {
        boolean result = true;
        if (crossBorder()) {
            // A wrapping area is tested as two pieces split at the grid border, because a plain
            // range check fails when x2 < x1.
            if (leftPart().contains(t) || rightPart().contains(t)) {
                result = true;
            } else {
                result = false;
            }
        } else {
            int tx = t.x(), ty = t.y();
            if (tx < x1 || tx > x2 || ty < y1 || ty > y2) {
                result = false;
            }
        }
        return result;
    }

    /**
     * How many blocks horizontally for this tile-area, with blocks aligned to the span of the
     * given zoom level.
     * 
     * @param zoomLevel
     * @return
     */
    public int blockWidth(final int zoomLevel) {
        int w = 0;
        if (!isEmpty()) {
            if (crossBorder()) {
                w = leftPart().blockWidth(zoomLevel) + rightPart().blockWidth(zoomLevel);
            } else {
                // notice that, this is tile position not pixel position. 
                final int span = Modes.SPANS[zoomLevel];
                // Adding x1 % span aligns the count to span boundaries, and the next line rounds
                // up. For example, x1 = 5, width 10, span 4: 10 + 1 = 11, and 11 / 4 rounds up to
                // 3 blocks (4..7, 8..11, 12..15).
                w = width() + x1 % span;
                w = w / span + (w % span == 0 ? 0 : 1);
            }
        }
        return w;
    }

    public int blockHeight(final int zoomLevel) {
        int h = 0;
        if (!isEmpty()) {
            if (crossBorder()) {
                h = leftPart().blockHeight(zoomLevel);
            } else {
                final int span = Modes.SPANS[zoomLevel];
                h = height() + y1 % span;
                h = h / span + (h % span == 0 ? 0 : 1);
            }
        }
        return h;
    }

    /**
     * Split current tile-area into {@link #blockWidth(int)} x {@link #blockHeight(int)} splits
     * (small tile-areas).
     * 
     * @param zoomLevel
     * @return
     */
    public TileArea[] split(final int zoomLevel) {
        TileArea[] areas;
        if (isEmpty()) {
            areas = new TileArea[0];
        } else if (crossBorder()) {
            // left part
            TileArea[] left = leftPart().split(zoomLevel);
            // right part
            TileArea[] right = rightPart().split(zoomLevel);
            areas = new TileArea[left.length + right.length];
            System.arraycopy(left, 0, areas, 0, left.length);
            System.arraycopy(right, 0, areas, left.length, right.length);
        } else {
            final int span = Modes.SPANS[zoomLevel];
            // calculate split blocks
            int w = width() + this.x1 % span;
            w = w / span + (w % span == 0 ? 0 : 1);

            int h = height() + this.y1 % span;
            h = h / span + (h % span == 0 ? 0 : 1);
            
            if (w * h > 12) {
                Log.w(LOG_TAG, "TileArea.split, " + w + "x" + h + "=" + (w * h));
            }
            
            // print an error log if too many tile-area
            if (w * h > 64) {
                Log.e(LOG_TAG, "TileArea.split, " + w + "x" + h + "=" + (w * h));
                // Above 64 blocks the caller gets an empty array, the same result as an empty
                // area.
                areas = new TileArea[0];
            } else {
                int left = this.x1 - this.x1 % span;
                int top = this.y1 - this.y1 % span;
                // generate areas
                areas = new TileArea[w * h];
                int i = 0;
                // hi walks columns and vi walks rows, so areas are ordered column by column. Each
                // block is a whole span-aligned square and is not clipped to this area.
                for (int hi = 0; hi < w; hi++) {
                    for (int vi = 0; vi < h; vi++) {
                        int x1 = left + hi * span;
                        int y1 = top + vi * span;
                        areas[i++] = new TileArea(x1, y1, x1 + span - 1, y1 + span - 1);
                    }
                }
            }
        }
        return areas;
    }

    /**
     * Get an iterator for the current tile-area. Notice that this is slow if you have a large
     * tile-area.
     * <p/>
     * For better performance, you might try to use {@link #split(int)} to create an array
     * containing small areas.
     */
    @Override
    public Iterator<Tile> iterator() {
        return new Iterator<Tile>() {
            private int x = x1, y = y1;

            @Override
            public boolean hasNext() {
                return (y <= y2 && x <= x2);
            }

            @Override
            public Tile next() {
                // Once the tiles are used up this returns null instead of throwing.
                Tile tile = null;
                if (x <= x2 && y <= y2) {
                    tile = new Tile(x++, y);
                    if (x > x2) {
                        x = x1;
                        y++;
                    }

                }
                return tile;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public Comparator<Tile> tileComparator() {
        // A wrapping area has no usable centre, so tiles are sorted by x. Otherwise they are
        // sorted by Manhattan distance to the integer centre, e.g. x1 = 3, x2 = 6 gives cx = 4.
        return crossBorder() ? defaultComparator : new Comparator<Tile>() {
            final int cx = (x1 + x2) / 2;
            final int cy = (y1 + y2) / 2;

            @Override
            public int compare(Tile t1, Tile t2) {
                int err1 = Math.abs(t1.x() - cx) + Math.abs(t1.y() - cy);
                int err2 = Math.abs(t2.x() - cx) + Math.abs(t2.y() - cy);
                return (err1 - err2);
            }
        };
    }

    public Comparator<TileArea> tileAreaComparator() {
        // Same rule as tileComparator, measured between the centres of the areas.
        return crossBorder() ? defaultTileAreaComparator : new Comparator<TileArea>() {
            final int cx = (x1 + x2) / 2;
            final int cy = (y1 + y2) / 2;

            @Override
            public int compare(TileArea t1, TileArea t2) {
                int cx1 = (t1.x1 + t1.x2) / 2;
                int cy1 = (t1.y1 + t1.y2) / 2;

                int cx2 = (t2.x1 + t2.x2) / 2;
                int cy2 = (t2.y1 + t2.y2) / 2;

                int err1 = Math.abs(cx1 - cx) + Math.abs(cy1 - cy);
                int err2 = Math.abs(cx2 - cx) + Math.abs(cy2 - cy);

                return (err1 - err2);
            }
        };
    }

    /**
     * Returns an iterator that return tile by distance to center.
     * 
     * @return
     */
    public Iterator<Tile> iteratorFromCenter() {
        // this may take a long time
        ArrayList<Tile> a = new ArrayList<Tile>();
        // Only areas with fewer than 64 tiles are listed. Larger areas return an empty iterator.
        if (count() < 8 * 8) {
            for (Tile t : this) {
                a.add(t);
            }
            Collections.sort(a, tileComparator());
        }
        return a.iterator();
    }

    @Override
    public boolean equals(final Object o) {
        boolean eq = true;
        if (o == this) {
            eq = true;
        } else if (o instanceof TileArea) {
            TileArea t = (TileArea) o;
            if (t.x1 != x1 || t.x2 != x2 || t.y1 != y1 || t.y2 != y2) {
                eq = false;
            }
        } else {
            eq = false;
        }
        return eq;
    }

    @Override
    public int hashCode() {
        // Equal areas hash equally because only the four coordinates are used, matching equals.
        return x1 ^ x2 | (y1 ^ y2) << 16;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("tile-area").append(crossBorder() ? "!" : "");
        sb.append(", (").append(x1).append(",").append(y1).append(")");
        sb.append(" - (").append(x2).append(",").append(y2);
        sb.append("), ").append(width()).append("x").append(height());
        return sb.toString();
    }

    /**
     * Create a TileArea for Parcel function.
     * @param in
     */
    private TileArea(Parcel in) {
        readFromParcel(in);
    }

    /** Parcelable: Always returns 0. */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order x1, y1, x2, y2 must match readFromParcel.
        out.writeInt(x1);
        out.writeInt(y1);
        out.writeInt(x2);
        out.writeInt(y2);
    }

    private void readFromParcel(Parcel in) {
        this.x1 = in.readInt();
        this.y1 = in.readInt();
        this.x2 = in.readInt();
        this.y2 = in.readInt();
    }

    /**
     * Four int fields make up the cached size.
     */
    private static final int CACHE_SIZE = CacheSizes.sizeOfInt() * 4;
    @Override
    public int getCachedSize() {
        return CACHE_SIZE;
    }

    public static final Parcelable.Creator<TileArea> CREATOR = new Parcelable.Creator<TileArea>() {
        public TileArea createFromParcel(Parcel in) {
            return new TileArea(in);
        }

        public TileArea[] newArray(int size) {
            return new TileArea[size];
        }
    };

    private int x1;
    private int x2;
    private int y1;
    private int y2;
}

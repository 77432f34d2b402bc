package org.telvolor.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.net.MalformedURLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.telvolor.cache.mem.CacheSizes;
import org.telvolor.cache.mem.Cacheable;
import org.telvolor.utils.IdInfo;
import org.telvolor.utils.ShareUrlHelper;
import org.telvolor.utils.StringUtil;
import org.telvolor.youtube.YoutubeHelper;

public final class Pebble implements Parcelable, Comparable<Pebble>, Cloneable, Cacheable {

    private final static String LOG_TAG = "pebkit";

    /**
     * Passed to Parcel.readArrayList so the Media elements of the list can be resolved when a
     * record is rebuilt from a Parcel.
     */
    private final static ClassLoader MEDIA_CLASS_LOADER = new MyClassLoader(Media.class);

    public final static Parcelable.Creator<Pebble> CREATOR = new Parcelable.Creator<Pebble>() {
        public Pebble createFromParcel(Parcel in) {
            return new Pebble(in);
        }
        public Pebble[] newArray(int size) {
            return new Pebble[size];
        }
    };

    /**
     * Same order as compareTo, so sorting with it puts the newest createTime first.
     */
    public final static Comparator<Pebble> compareByCreateTime = new Comparator<Pebble>() {
        @Override
        public int compare(Pebble p1, Pebble p2) {
            return p1.compareTo(p2);
        }
    };

    /**
     * Fixed part of the cache-size estimate, built from CacheSizes primitives. getCachedSize adds
     * the variable string and media sizes on top of it.
     */
    private final static int CACHE_BASE_SIZE = CacheSizes.sizeOfLong() * 3
        + CacheSizes.sizeOfInt() * 6
        + CacheSizes.sizeOfReference() * 9;

    private UUID uuid;
    private int tileId;
    private int categoryId;
    private long createTime;
    private String uid;
    private String author;
    private String email;
    private String url;
    private String tel;
    private String address;
    private GeoPoint location;
    private String title;
    private String detail;
    private List<Media> medias;
    private int ratingPositive;
    private int ratingNegative;

    public Pebble(UUID uuid,
            int tileId,
            int categoryId,
            long createTime,
            String uid,
            String author,
            String email,
            String url,
            String tel,
            String address,
            GeoPoint location,
            String title,
            String detail,
            List<Media> medias,
            int ratingPositive,
            int ratingNegative) {

        this.uuid = uuid;
        this.tileId = tileId;
        this.categoryId = categoryId;
        this.createTime = createTime;
        this.uid = uid;
        this.author = author;
        this.email = email;
        this.url = url;
        this.tel = tel;
        this.address = address;
        this.location = location;
        this.title = title;
        this.detail = detail;
        // The list is wrapped, not copied, so medias() cannot be modified through this record. A
        // null list stays null, and callers of medias() must handle that.
        this.medias = medias == null ? null : Collections.unmodifiableList(medias);
        this.ratingPositive = ratingPositive;
        this.ratingNegative = ratingNegative;
    }

    public static String getUrl(char layer, int tileId, int categoryId) {
        return layer == '\0'
            ? ("tile://" + StringUtil.hexTileId(tileId) + "/" + Integer.toHexString(categoryId))
            : ("tile://" + layer + StringUtil.hexTileId(tileId) + "/" + Integer.toHexString(categoryId));
    }

    public static String getUrl(IdInfo id) {
        return getUrl(id.layer, id.tileId, id.categoryId);
    }

    /**
     * Inverse of getUrl. It fills ret and returns true only when the whole URL parses, and leaves
     * ret untouched on any failure.
     */
    public static boolean parseUrl(String url, IdInfo ret) {
        if (ret == null || !url.startsWith("tile://")) {
            return false;
        }

        url = url.substring(7);
        if (url.length() < 10) {
            return false;
        }

        char layer;
        int tileId, categoryId;
        String temp;

        // The position of the slash picks the form. For "0000abcd/1f", charAt(8) is '/', so there
        // is no layer, the tile id comes from "0000abcd" and the category is 0x1f = 31. For
        // "a0000abcd/1f", charAt(9) is '/', so the layer is 'a'.
        if (url.charAt(8) == '/') {
            layer = '\0';
            try {
                tileId = StringUtil.parseTileId(temp = url.substring(0, 8));
            } catch (NumberFormatException e) {
                return false;
            }
            try {
                categoryId = Integer.parseInt(temp = url.substring(9), 16);
            } catch (NumberFormatException e) {
                return false;
            }
        } else if (url.charAt(9) == '/') {
            layer = url.charAt(0);
            try {
                tileId = StringUtil.parseTileId(temp = url.substring(1, 9));
            } catch (NumberFormatException e) {
                return false;
            }
            try {
                categoryId = Integer.parseInt(temp = url.substring(10), 16);
            } catch (NumberFormatException e) {
                return false;
            }
        } else {
            return false;
        }

        // Reached only after both numbers have parsed, so ret is set in one step.
        ret.set(layer, tileId, categoryId);
        return true;
    }

    public UUID uuid() {
        return uuid;
    }

    public String uuidStr() {
        return uuid == null ? "" : uuid.toString();
    }

    /**
     * Uses the upper 64 bits of the UUID as a compact long id, or 0 when there is no UUID, so
     * distinct UUIDs can map to the same value.
     */
    public long identification() {
        return uuid == null ? 0 : uuid.getMostSignificantBits();
    }

    public int tileId() {
        return tileId;
    }

    public String tileIdHex() {
        return StringUtil.hexTileId(tileId);
    }

    public int categoryId() {
        return categoryId;
    }

    public String categoryIdHex() {
        return Integer.toHexString(categoryId);
    }

    public String httpUrl() {
        return ShareUrlHelper.encodeHttpUrl(tileId, categoryId, uuid);
    }

    public String pebbleUrl() {
        return ShareUrlHelper.encodePebbleUrl(tileId, categoryId, uuid);
    }

    public static Pebble parseShareUrl(String url) {
        try {
            return ShareUrlHelper.decodeUrl(url);
        } catch (MalformedURLException e) {
            Log.w(LOG_TAG, "parse malformed url", e);
            return null;
        }
    }

    public static long getLongId(int tileId, int categoryId) {
        // Packs the tile id into the high 32 bits and the category id into the low 32 bits. For
        // example, tile 0x12 and category 0x34 give 0x0000001200000034.
        return (long)tileId << 32 | (long)categoryId;
    }

    public static int[] splitLongId(long longId, int[] reuse) {
        // The caller's array is reused when it has room for two ints, which avoids allocation in
        // loops. Otherwise a fresh array is returned, so callers must use the returned array.
        if (null == reuse || reuse.length < 2) {
            reuse = new int[2];
        }

        // The unsigned shift followed by the 32-bit mask recovers each half, as also done in
        // getTileId and getCategoryId.
        int tileId = (int)(0x0FFFFFFFFL & (longId >>> 32));
        int categoryId = (int)(0x0FFFFFFFFL & longId);

        reuse[0] = tileId;
        reuse[1] = categoryId;
        return reuse;
    }

    public static int getTileId(long longId) {
        return (int)(0x0FFFFFFFFL & (longId >>> 32));
    }

    public static int getCategoryId(long longId) {
        return (int)(0x0FFFFFFFFL & (longId));
    }

    public long createTime() {
        return createTime;
    }

    public Date createTimeDate() {
        return new Date(createTime);
    }

    public String uid() {
        return uid;
    }

    /**
     * Returns 0 both for a null uid and for one that is not a decimal int, so a result of 0 cannot
     * tell those cases apart from a uid of "0".
     */
    public int uidInt() {
        if (null == uid) {
            return 0;
        }
        try {
            return Integer.parseInt(uid);
        } catch (Exception e) {}
        return 0;
    }

    public String author() {
        return author;
    }

    public String email() {
        return email;
    }

    public String url() {
        return url;
    }

    public String tel() {
        return tel;
    }

    public String address() {
        return address;
    }

    public GeoPoint location() {
        return location;
    }

    public String title() {
        return title;
    }

    public String detail() {
        return detail;
    }

    public List<Media> medias() {
        return medias;
    }

    /**
     * Skips media whose thumb is null or empty and returns the first usable one. Returns null when
     * there are no media or none has a thumb.
     */
    public String firstThumbUrl() {
        if (medias != null) {
            for (Media m: medias) {
                if (m.thumb() != null && !m.thumb().equals("")) {
                    return m.thumb();
                }
            }
        }
        return null;
    }

    /**
     * Checks only whether any media URL is a YouTube link; the media type
     * itself is not inspected.
     */
    public boolean hasVideo() {
        if (medias != null) {
            for (Media m: medias) {
                if (YoutubeHelper.isYoutubeLink(m.url())) {
                    return true;
                }
            }
        }
        return false;
    }

    public int ratingPositive() {
        return ratingPositive;
    }

    public int ratingNegative() {
        return ratingNegative;
    }

    /**
     * Builds a new Rating on each call from the UUID and the current counts, passing the negative
     * count before the positive one.
     */
    public Rating rating() {
        return new Rating(uuid, ratingNegative, ratingPositive);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Pebble, uuid=").append(uuidStr());
        sb.append(", tileId=0x").append(tileIdHex());
        sb.append(", categoryId=0x").append(categoryIdHex());
        sb.append(", uid=").append(uid);
        sb.append(", author=").append(author);
        sb.append(", title=").append(title);
        return sb.toString();
    }

    /**
     * True only for a positive createTime, so a deleted record with -1, and one with 0, are both
     * unavailable.
     */
    public boolean available() {
        return createTime() > 0;
    }

    // a create time of -1 marks a deleted pebble
    public boolean deleted() {
        return createTime() == -1;
    }

    private Pebble(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A null UUID is written as the empty string, which readFromParcel turns back into null.
        out.writeString(uuidStr());
        out.writeInt(tileId);
        out.writeInt(categoryId);
        out.writeLong(createTime);
        out.writeString(uid);
        out.writeString(author);
        out.writeString(email);
        out.writeString(url);
        out.writeString(tel);
        out.writeString(address);
        out.writeInt(location.getLatitudeE6());
        out.writeInt(location.getLongitudeE6());
        out.writeString(title);
        out.writeString(detail);
        // The media list is written as a generic list, and readFromParcel reads it back with
        // MEDIA_CLASS_LOADER, so the element type must stay Parcel-writable.
        out.writeList(medias);
        out.writeInt(ratingPositive);
        out.writeInt(ratingNegative);
    }

    private void readFromParcel(Parcel in) {
        String uuidStr = in.readString();
        // Handles both a null string and the empty marker written for a missing UUID. Any other
        // text must be a valid UUID, or UUID.fromString throws.
        if (uuidStr == null || "".equals(uuidStr)) {
            uuid = null;
        } else {
            uuid = UUID.fromString(uuidStr);
        }
        tileId = in.readInt();
        categoryId = in.readInt();
        createTime = in.readLong();
        uid = in.readString();
        author = in.readString();
        email = in.readString();
        url = in.readString();
        tel = in.readString();
        address = in.readString();
        int latitude = in.readInt();
        int longitude = in.readInt();
        // The location is rebuilt from the two E6 ints written in writeToParcel, so the restored
        // GeoPoint is a new object with equal coordinates.
        location = new GeoPoint(latitude, longitude);
        title = in.readString();
        detail = in.readString();
        // The list read from the Parcel is wrapped as unmodifiable, matching the constructor.
        List<Media> ms = in.readArrayList(MEDIA_CLASS_LOADER);
        medias = ms != null ? Collections.unmodifiableList(ms) : null;
        ratingPositive = in.readInt();
        ratingNegative = in.readInt();
    }

    @Override
    public int compareTo(Pebble another) {
        // Orders newest first. If this record has createTime 200 and the other has 100, then x is
        // 100 and the result is -1, so this record sorts before the other.
        long x = createTime - another.createTime;
        return x < 0 ? 1 : 0 == x ? 0 : -1;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof Pebble) {
            UUID puuid = ((Pebble)o).uuid;
            // Two distinct records without a UUID are never equal, while one record always equals
            // itself. hashCode returns 0 for the missing UUID to stay consistent.
            return null != uuid && uuid.equals(puuid);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return uuid == null ? 0 : uuid.hashCode();
    }

    @Override
    protected Pebble clone() {
        // Makes a shallow copy through the public constructor. Strings, the location and the media
        // elements are shared, and the media list is wrapped again as unmodifiable.
        return new Pebble(
                uuid,
                tileId,
                categoryId,
                createTime,
                uid,
                author,
                email,
                url,
                tel,
                address,
                location,
                title,
                detail,
                medias,
                ratingPositive,
                ratingNegative);
    }

    @Override
    public int getCachedSize() {
        // Adds each string's CacheSizes estimate and the summed size of the media elements to the
        // fixed base.
        int size = CACHE_BASE_SIZE;
        size += CacheSizes.sizeOfString(address);
        size += CacheSizes.sizeOfString(author);
        size += CacheSizes.sizeOfString(detail);
        size += CacheSizes.sizeOfString(email);
        size += CacheSizes.sizeOfString(url);
        size += CacheSizes.sizeOfString(tel);
        size += CacheSizes.sizeOfString(title);
        size += CacheSizes.sizeOfIterable(medias);
        return size;
    }
}

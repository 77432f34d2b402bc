/*
 * Describes one entry in a feed of posts, identified by a share id (shid) that ShareUrlHelper
 * encodes from a record's tile id, category id and UUID. It can be built from a Pebble, which
 * fills the decoded fields at once, or from a raw shid, in which case uuid(), tileId() and
 * categoryId() decode the shid on first use. Equality and hashing use shid only. Parcel writing
 * and reading keep the same field order and use a (0, 0) coordinate pair for a missing location.
 */
package org.telvolor.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;

import java.net.MalformedURLException;
import java.util.UUID;

import org.telvolor.cache.mem.Cacheable;
import org.telvolor.utils.ShareUrlHelper;

public class PostFeed implements Parcelable, Cacheable {

    public final static Parcelable.Creator<PostFeed> CREATOR = new Parcelable.Creator<PostFeed>() {
        public PostFeed createFromParcel(Parcel in) {
            return new PostFeed(in);
        }
        public PostFeed[] newArray(int size) {
            return new PostFeed[size];
        }
    };

    /**
     * A fixed size estimate returned by getCachedSize. Profile adds the same 80 per post feed.
     */
    private final static int CACHE_SIZE = 80;

    /**
     * share id encoding tile id, category id and uuid of the pebble.
     */
    public final String shid;

    /**
     * may be null.
     */
    public final String token;

    /**
     * location of current postFeed. can be optional.
     */
    public final GeoPoint location;


    /**
     * a snippet of current postFeed. usually is the title of Pebble.
     */
    public final String snippet;

    private UUID uuid;

    private int tileId;

    private int categoryId;

    public PostFeed(String shid, String token, GeoPoint location, String snippet) {
        this.shid = shid;
        this.token = token;
        this.location = location;
        this.snippet = snippet;
    }

    public PostFeed(Pebble p, String token) {
        // Fills the decoded fields up front, so uuid() does not need to decode the shid for feeds
        // built this way.
        this.shid = ShareUrlHelper.encodeShid(p.tileId(), p.categoryId(), p.uuid());
        this.tileId = p.tileId();
        this.categoryId = p.categoryId();
        this.uuid = p.uuid();
        this.token = token;
        this.location = p.location();
        this.snippet = p.title();
    }

    public UUID uuid() {
        // Decodes lazily and caches the result. If decoding fails, uuid stays null, tileId and
        // categoryId stay 0, and every later call tries to decode again.
        if (null == this.uuid) {
            try {
                Pebble p = ShareUrlHelper.decodeShid(shid);
                this.uuid = p.uuid();
                this.tileId = p.tileId();
                this.categoryId = p.categoryId();
            } catch (MalformedURLException e) {
            }
        }
        return this.uuid;
    }

    public int tileId() {
        // Triggers decoding first, so the tile id is not read as the default 0 before the shid has
        // been parsed.
        if (null == this.uuid) {
            uuid();
        }
        return this.tileId;
    }

    public int categoryId() {
        if (null == this.uuid) {
            uuid();
        }
        return this.categoryId;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof PostFeed) {
            PostFeed fi = (PostFeed)o;
            return eq(fi.shid, shid);
        }
        return false;
    }

    private boolean eq(Object o1, Object o2) {
        // Null-tolerant comparison: two nulls are equal, and one null is not equal to a non-null
        // value.
        return o1 == o2 ? true : (o1 == null || o2 == null ? false : o1.equals(o2));
    }

    @Override
    public int hashCode() {
        return shid.hashCode();
    }

    @Override
    public String toString() {
        String snippet = this.snippet;
        // The snippet is cut to its first 50 characters to keep the text short.
        if (snippet.length() > 50) {
            snippet = snippet.substring(0, 50);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(shid).append(",")
            .append(token == null ? "" : token).append(",")
            .append(location.getLatitudeE6()).append(",")
            .append(location.getLongitudeE6()).append(",")
            .append(snippet);
        return sb.toString();
    }

    private PostFeed(Parcel in) {
        shid = in.readString();
        String uuidStr = in.readString();
        uuid = uuidStr == null ? null : UUID.fromString(uuidStr);
        tileId = in.readInt();
        categoryId = in.readInt();
        token = in.readString();
        int lat = in.readInt();
        int lon = in.readInt();
        // (0, 0) is the marker written for a null location, so a real point at latitude 0 and
        // longitude 0 also comes back as null.
        if (lat == 0 && lon == 0) {
            location = null;
        } else {
            location = new GeoPoint(lat, lon);
        }
        snippet = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(shid);
        // A null UUID is written as a null string, which the Parcel constructor reads back as
        // null.
        out.writeString(uuid == null ? null : uuid.toString());
        out.writeInt(tileId);
        out.writeInt(categoryId);
        out.writeString(token);
        if (location == null) {
            out.writeInt(0);
            out.writeInt(0);
        } else {
            out.writeInt(location.getLatitudeE6());
            out.writeInt(location.getLongitudeE6());
        }
        out.writeString(snippet);
    }

    @Override
    public int getCachedSize() {
        return CACHE_SIZE;
    }
}

package org.telvolor.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;

import org.telvolor.cache.mem.Cacheable;

public class Profile implements Parcelable, Cacheable {

    private final static int CACHE_SIZE = 100;

    private static final ClassLoader POST_FEED_CLASS_LOADER = new MyClassLoader(PostFeed.class);

    private static final ClassLoader RATING_FEED_CLASS_LOADER = new MyClassLoader(RatingFeed.class);

    public final static Parcelable.Creator<Profile> CREATOR = new Parcelable.Creator<Profile>() {
        public Profile createFromParcel(Parcel in) {
            return new Profile(in);
        }
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };

    /**
     * unique identity of profile. non-null.
     */
    public final String uid;

    /**
     * username of current profile.
     */
    public final String username;

    /**
     * display name of current profile.
     */
    public final String displayName;

    /**
     * email address for current user. optional, can be null.
     */
    public final String email;

    /**
     * all post feeds belong to this user. optional.
     */
    public final List<PostFeed> postFeeds;

    /**
     * all rating feeds belong to this user. optional.
     */
    public final List<RatingFeed> ratingFeeds;

    public Profile(String uid, String username, String displayName, String email, List<PostFeed> postFeeds, List<RatingFeed> ratingFeeds) {
        this.uid = uid;
        this.username = username;
        this.displayName = displayName;
        this.email = email;
        // Null lists become empty lists, and non-null ones are wrapped as unmodifiable without
        // being copied.
        this.postFeeds = postFeeds == null ? Collections.<PostFeed>emptyList() : Collections.unmodifiableList(postFeeds);
        this.ratingFeeds = ratingFeeds == null ? Collections.<RatingFeed>emptyList() : Collections.unmodifiableList(ratingFeeds);
    }

    @Override
    public int hashCode() {
        // Relies on uid being non-null, as stated in its field comment, both here and in equals.
        return uid.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof Profile) {
            return ((Profile)o).uid.equals(uid);
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("uid=").append(uid);
        sb.append(", username=").append(username);
        sb.append(", email=").append(email).append('\n');
        sb.append("Post Feeds:\n");
        sb.append(Profile.join(postFeeds, ";\n"));
        sb.append("Rating Feeds:\n");
        sb.append(Profile.join(ratingFeeds, ";\n"));
        return sb.toString();
    }

    public static String getUrl(String uid) {
        return "profile://" + uid;
    }

    public static String parseUrl(String url) {
        if (url.startsWith("profile://")) {
            try {
                url = url.substring(10);
                return url.length() > 0 ? url : null;
            } catch (Exception e) {
            }
        }
        return null;
    }

    private Profile(Parcel in) {
        uid = in.readString();
        username = in.readString();
        displayName = in.readString();
        email = in.readString();
        List<PostFeed> pf = in.readArrayList(POST_FEED_CLASS_LOADER);
        // A null list read from the Parcel stays null here, whereas the public constructor
        // substitutes an empty list, so readers of postFeeds and ratingFeeds may see either.
        postFeeds = pf == null ? null : Collections.unmodifiableList(pf);
        List<RatingFeed> rf = in.readArrayList(RATING_FEED_CLASS_LOADER);
        ratingFeeds = rf == null ? null : Collections.unmodifiableList(rf);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uid);
        out.writeString(username);
        out.writeString(displayName);
        out.writeString(email);
        out.writeList(postFeeds);
        out.writeList(ratingFeeds);
    }

    @Override
    public int getCachedSize() {
        int c = CACHE_SIZE;
        if (postFeeds != null) {
            // Adds a fixed per-item estimate to the base size: 80 for each post feed, matching
            // PostFeed's own estimate, and 35 for each rating feed.
            c += postFeeds.size() * 80;
        }
        if (ratingFeeds != null) {
            c += ratingFeeds.size() * 35; 
        }
        return c;
    }

    /**
     * Each item, including the last, is followed by split. For example, items a, b and c with ";"
     * give "a;b;c;". The one-item and two-item branches produce the same text as the loop, and an
     * empty list gives "".
     */
    public static String join(List<?> items, String split) {
        if (items.size() == 0) {
            return "";
        } else if (items.size() == 1) {
            return items.get(0) + split;
        } else if (items.size() == 2) {
            return items.get(0) + split + items.get(1) + split;
        } else {
            StringBuffer sb = new StringBuffer();
            for (Object o: items) {
                sb.append(o).append(split);
            }
            return sb.toString();
        }
    }
}

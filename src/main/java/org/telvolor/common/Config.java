package org.telvolor.common;

/**
 * static final primitives and strings are inlined into the classes that read them, so a changed
 * value needs those classes recompiled.
 */
public class Config {

    // init camera position
    public static final int INITIAL_LATITUDE = 36149733;
    public static final int INITIAL_LONGITUDE = -95993353;
    public static final int INITIAL_ZOOM = 3;

    // default zoom level
    public static final int DEFAULT_ZOOM_LEVEL = 13;

    // share link zoom level
    public static final int SHARE_ZOOM_LEVEL = 12;

    //  default selected category
    public static final int DEFAULT_CATEGORY_ID = 8190;

    public static final int DEFAULT_CATEGORY2_ID = 12286;
    public static final int DEFAULT_CATEGORY3_ID = 16382;

    // category ids
    public static final int DOG_CATEGORY_ID = 45054;
    public static final int CAT_CATEGORY_ID = 49150;
    public static final int OTHER_CATEGORY_ID = 53246;

    // category indicator pin colors
    public static final Pin COLOR1 = Pin.blue;
    public static final Pin COLOR2 = Pin.red;
    public static final Pin COLOR3 = Pin.green;

    // refresh minimal interval
    public static final int REFRESH_MIN_INTERVAL = 10000;

    // the data fetched from server is valid before this time
    public static final long HISTORY_CACHE_LIFETIME = 1000 * 60 * 1;
    // the data fetched from server is valid before this time
    public static final long REVIEW_CACHE_LIFETIME = 1000 * 60 * 1;
    // the config data fetched from server is valid before this time
    public static final long CONFIG_INTERVAL = 1000 * 60 * 60;
    // the data fetched from server is valid before this time
    public static final long TILE_CACHE_LIFETIME = 1000l * 60 * 60 * 24 * 30;
    // interval to sync data
    public static final long SYNC_INTERVAL = 1000 * 60 * 5;
    // interval to check app update
    public static final long CHECK_UPDATE_INTERVAL = Long.MAX_VALUE;

    // number of favourite pins
    public static final int FAVOURITES_COUNT = 64;

    // number of recent/featured banner pins
    public static final int BANNER_HISTORY = 32;

    public static final int MAX_PICTURE = 16;

    // featured lifetime
    public static final long FEATURED_LIFETIME = 1000 * 60 * 5;

    public static final String DEFAULT_CLEAN_CACHE = "startup";

    public static final int NETWORK_THREAD_COUNT = 4;

    /**
     * 4 * 1000000 is 4,000,000, a decimal count rather than 4 * 1024 * 1024.
     */
    public static final int TILE_CACHE_CAPACITY = 4 * 1000000;

    // capacity for image cache. bytes
    public static final int IMAGE_CACHE_CAPACITY = 12 * 1000000;

    public static final int FEATURED_ZOOM_LEVEL = 7;

    public static final int JEPG_QUALITY = 75;

    public static final int NETWORK_SO_TIMEOUT = 15000;
    public static final int NETWORK_CONNECTION_TIMEOUT = 15000;

    public static final boolean SHOW_RATING_TO_AUTHOR = true;

}

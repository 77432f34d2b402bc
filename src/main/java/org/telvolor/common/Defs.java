/*
 * Holds the app's intent constants, each built from a custom action string, plus the ordered list
 * of pet field labels. Each constant is one shared Intent instance, so anything set on it is seen
 * by every later user of that same constant.
 */
package org.telvolor.common;

import android.content.Intent;

public class Defs {
    public static final Intent MAIN = new Intent("org.telvolor.android.intent.action.MAIN");
    public static final Intent PEBBLE_LIST =
        new Intent("org.telvolor.android.intent.action.PEBBLE_LIST");
    public static final Intent DETAIL =
        new Intent("org.telvolor.android.intent.action.DETAIL");
    public static final Intent POST_PEBBLE =
        new Intent("org.telvolor.android.intent.action.POST_PEBBLE");
    public static final Intent PROFILE =
        new Intent("org.telvolor.android.intent.action.PROFILE");
    public static final Intent SEARCH =
        new Intent("org.telvolor.android.intent.action.SEARCH");
    public static final Intent SEARCH_NAME =
        new Intent("org.telvolor.android.intent.action.SEARCH_NAME");
    public static final Intent SEARCH_KIND =
        new Intent("org.telvolor.android.intent.action.SEARCH_KIND");
    public static final Intent WHATS_NEW =
        new Intent("org.telvolor.android.intent.action.WHATS_NEW");
    public static final Intent PICK_LOCATION =
        new Intent("org.telvolor.android.intent.action.PICK_LOCATION");
    public static final Intent PREFERENCE =
        new Intent("org.telvolor.android.intent.action.PREFERENCE");
    public static final Intent POST_GREETING_CARD =
        new Intent("org.telvolor.android.intent.action.POST_GREETING_CARD");

    public static final Intent LOCATE =
        new Intent("org.telvolor.android.intent.action.LOCATE");
    public static final Intent IMAGE_GALLERY = new Intent("org.telvolor.android.intent.action.IMAGE_GALLERY");
    /**
     * The action string ends in VIEW_BITMAP, which differs from the field name.
     */
    public static final Intent BITMAP_VIEWER = new Intent("org.telvolor.android.intent.action.VIEW_BITMAP");

    public static final Intent CAMERA_CAPTURE =
        new Intent("org.telvolor.android.intent.action.CAMERA_CAPTURE");

    public static final Intent ABOUT = new Intent("org.telvolor.android.intent.action.ABOUT");

    public static final Intent LOGIN = new Intent("org.telvolor.android.intent.action.LOGIN");
    public static final Intent SIGNUP = new Intent("org.telvolor.android.intent.action.SIGNUP");

    // youtube activities
    public static final Intent YOUTUBE_LOGIN = new Intent("org.telvolor.android.intent.action.YOUTUBE_LOGIN");
    /**
     * Like YOUTUBE_LOGIN, these use the app's own action namespace rather than an action defined
     * by another app.
     */
    public static final Intent YOUTUBE_WIFI_LOCK = new Intent("org.telvolor.android.intent.action.YOUTUBE_WIFI_LOCK");
    public static final Intent YOUTUBE_USE_OWN_ACCOUNT = new Intent("org.telvolor.android.intent.action.YOUTUBE_USE_OWN_ACCOUNT");

    /**
     * The action string names top greeting cards, although the field name does not.
     */
    public static final Intent FETCH_GREETING_CARDS = new Intent("org.telvolor.android.intent.action.FETCH_TOP_GREETING_CARDS");
    /**
     * setPackage limits resolution of the service action to the app's own package; Android
     * requires such an explicit intent when binding to a service on newer platform versions.
     */
    public static final Intent SERVICE = new Intent("org.telvolor.android.intent.service.ClientService")
            .setPackage("org.telvolor.android");

    /**
     * Seven labels in a fixed order, starting with Index.
     */
    public static final String[] PET_FIELDS = new String[] { "Index", "Name", "Age", "Kind", "Gender", "Hobbies", "Title" };

}

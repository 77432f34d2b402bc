/*
 * Stand-in for com.flurry.android.FlurryAgent, the Flurry analytics SDK. Analytics cannot be had
 * here: sessions and events are only written to the log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String LOG_TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    /**
     * apiKey is ignored and nothing is sent, unlike Flurry, which starts an analytics session.
     */
    public static void onStartSession(Context context, String apiKey) {
        Log.d(LOG_TAG, "start session " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.d(LOG_TAG, "end session " + context.getClass().getSimpleName());
    }

    public static void onEvent(String eventId) {
        Log.d(LOG_TAG, eventId);
    }

    public static void onEvent(String eventId, Map<String, String> parameters) {
        Log.d(LOG_TAG, eventId + " " + parameters);
    }
}

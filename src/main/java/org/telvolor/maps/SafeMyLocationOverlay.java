package org.telvolor.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

/**
 * MyLocationOverlay that logs the exceptions the location overlay can throw (no location
 * provider, no permission) instead of letting them crash the map.
 */
public class SafeMyLocationOverlay extends MyLocationOverlay {
    private static final String LOG_TAG = "pebkit";

    public SafeMyLocationOverlay(Context context, MapView mapView) {
        super(context, mapView);
    }

    @Override
    public boolean enableMyLocation() {
        try {
            return super.enableMyLocation();
        } catch (RuntimeException e) {
            Log.w(LOG_TAG, "SafeMyLocationOverlay.enableMyLocation failed", e);
            return false;
        }
    }

    @Override
    public void disableMyLocation() {
        try {
            super.disableMyLocation();
        } catch (RuntimeException e) {
            Log.w(LOG_TAG, "SafeMyLocationOverlay.disableMyLocation failed", e);
        }
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        try {
            super.draw(canvas, mapView, shadow);
        } catch (RuntimeException e) {
            Log.w(LOG_TAG, "SafeMyLocationOverlay.draw failed", e);
        }
    }
}

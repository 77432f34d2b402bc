/*
 * Stand-in for com.google.android.maps.Overlay of the retired Google Maps Android API v1 add-on:
 * a layer that MapView draws (shadow pass, then normal pass) and offers touches and taps to.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }

    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        return false;
    }
}

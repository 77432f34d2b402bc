/*
 * Stand-in for com.google.android.maps.Projection of the retired Google Maps Android API v1 add-on:
 * converts between screen pixels of a MapView and GeoPoints.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);

    float metersToEquatorPixels(float meters);
}

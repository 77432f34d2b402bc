/*
 * Stand-in for com.google.android.maps.MapActivity of the retired Google Maps Android API v1 add-on:
 * the plain Activity that hosts a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}

/*
 * Stand-in for com.google.android.maps.MyLocationOverlay of the retired Google Maps Android API v1
 * add-on: listens to Android's LocationManager while enabled and marks the last fix on the map with
 * a plain dot.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class MyLocationOverlay extends Overlay implements LocationListener {
    private final LocationManager locationManager;
    private final MapView mapView;
    private boolean enabled;
    private Location fix;

    public MyLocationOverlay(Context context, MapView mapView) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.mapView = mapView;
    }

    public boolean enableMyLocation() {
        boolean any = false;
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, 1000, 0, this);
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (fix == null || last.getTime() > fix.getTime())) fix = last;
                any = true;
            }
        }
        enabled = any;
        return any;
    }

    public void disableMyLocation() {
        locationManager.removeUpdates(this);
        enabled = false;
    }

    public boolean isMyLocationEnabled() {
        return enabled;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || !enabled || fix == null) return;
        Point p = mapView.getProjection().toPixels(
                new GeoPoint((int) (fix.getLatitude() * 1e6), (int) (fix.getLongitude() * 1e6)), null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLUE);
        // This stub draws a fixed six-pixel dot, whereas the add-on draws its own location marker
        // with a circle that shows the fix's accuracy.
        canvas.drawCircle(p.x, p.y, 6, paint);
    }

    @Override
    public void onLocationChanged(Location location) {
        fix = location;
        mapView.postInvalidate();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}

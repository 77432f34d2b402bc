/*
 * Stand-in for com.google.android.maps.MapController of the retired Google Maps Android API v1
 * add-on. Moves and zooms its MapView at once; there is no animation to wait for.
 */
package com.google.android.maps;

import android.graphics.Point;

public class MapController {
    private final MapView map;

    MapController(MapView map) {
        this.map = map;
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    public void animateTo(GeoPoint point, Runnable runOnFinish) {
        setCenter(point);
        if (runOnFinish != null) map.post(runOnFinish);
    }

    public void setCenter(GeoPoint point) {
        map.moveTo(MapView.lonToX(point.getLongitudeE6(), 0), MapView.latToY(point.getLatitudeE6(), 0), map.getZoomLevel());
    }

    public int setZoom(int zoomLevel) {
        int zoom = Math.max(1, Math.min(map.getMaxZoomLevel(), zoomLevel));
        map.moveTo(map.centerX, map.centerY, zoom);
        return zoom;
    }

    public boolean zoomIn() {
        int before = map.getZoomLevel();
        return setZoom(before + 1) != before;
    }

    public boolean zoomOut() {
        int before = map.getZoomLevel();
        return setZoom(before - 1) != before;
    }

    public boolean zoomInFixing(int x, int y) {
        return zoomFixing(x, y, map.getZoomLevel() + 1);
    }

    public boolean zoomOutFixing(int x, int y) {
        return zoomFixing(x, y, map.getZoomLevel() - 1);
    }

    /** Zooms so that the point under (x, y) stays under (x, y). */
    private boolean zoomFixing(int x, int y, int zoomLevel) {
        int zoom = Math.max(1, Math.min(map.getMaxZoomLevel(), zoomLevel));
        if (zoom == map.getZoomLevel()) return false;
        GeoPoint fixed = map.getProjection().fromPixels(x, y);
        map.moveTo(map.centerX, map.centerY, zoom);
        Point now = map.getProjection().toPixels(fixed, null);
        double scale = Math.pow(2, zoom);
        map.moveTo(map.centerX + (now.x - x) / scale, map.centerY + (now.y - y) / scale, zoom);
        return true;
    }
}

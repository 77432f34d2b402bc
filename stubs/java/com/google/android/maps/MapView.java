/*
 * Stand-in for com.google.android.maps.MapView of the retired Google Maps Android API v1 add-on.
 * It fetches and draws no map tiles: it paints a plain background, then its overlays and child
 * views. Its projection is real Web-Mercator maths (a 256-pixel world at zoom 0), so pins, taps,
 * spans and child positions come out where the real map would put them. Drags pan the map and a
 * tap is offered to the overlays, top one first.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    private static final double WORLD = 256.0;
    private static final int MAX_ZOOM = 21;

    public enum ReticleDrawMode {
        DRAW_RETICLE_OVER, DRAW_RETICLE_UNDER, DRAW_RETICLE_NEVER
    }

    /** Places a child view so that its alignment point lies on a GeoPoint. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        public GeoPoint point;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
            this.alignment = alignment;
        }
    }

    /** Map centre in zoom-0 world pixels. */
    double centerX = WORLD / 2, centerY = WORLD / 2;
    private int zoom = 1;
    private boolean satellite, traffic, streetView;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new WebMercator();
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setClickable(true);
    }

    /**
     * The API key is ignored in this stub, whereas the Maps add-on needs it before the view can
     * load map tiles.
     */
    public MapView(Context context, String apiKey) {
        this(context, (AttributeSet) null);
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public GeoPoint getMapCenter() {
        return new GeoPoint(yToLat(centerY, 0), xToLon(centerX, 0));
    }

    public int getZoomLevel() {
        return zoom;
    }

    public int getMaxZoomLevel() {
        // This stub always reports 21, but the add-on's MapView reports the highest zoom available
        // for the point at the centre, which varies with the map data there.
        return MAX_ZOOM;
    }

    public int getLatitudeSpan() {
        double half = getHeight() / 2.0 / scale();
        return yToLat(centerY - half, 0) - yToLat(centerY + half, 0);
    }

    public int getLongitudeSpan() {
        return (int) Math.min(360000000L, Math.round(getWidth() / scale() * 360e6 / WORLD));
    }

    /**
     * In this stub, satellite mode only changes the plain background colour, whereas the add-on
     * switches to satellite imagery.
     */
    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    public boolean isSatellite() {
        return satellite;
    }

    /**
     * This stub only stores the traffic and street view flags and draws nothing for them, unlike
     * the add-on, which shows these layers on the map.
     */
    public void setTraffic(boolean on) {
        traffic = on;
        invalidate();
    }

    public void setStreetView(boolean on) {
        streetView = on;
        invalidate();
    }

    /**
     * This does nothing in this stub, whereas the add-on uses the mode to draw the trackball
     * reticle over or under the overlays, or not at all.
     */
    public void setReticleDrawMode(ReticleDrawMode mode) {
    }

    void moveTo(double x, double y, int zoomLevel) {
        centerX = ((x % WORLD) + WORLD) % WORLD;
        centerY = Math.max(0, Math.min(WORLD, y));
        zoom = zoomLevel;
        requestLayout();
        invalidate();
    }

    private double scale() {
        return Math.pow(2, zoom);
    }

    static double lonToX(int lonE6, int zoomLevel) {
        return (lonE6 / 1e6 / 360.0 + 0.5) * WORLD * Math.pow(2, zoomLevel);
    }

    static double latToY(int latE6, int zoomLevel) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latE6 / 1e6));
        double s = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * WORLD * Math.pow(2, zoomLevel);
    }

    static int xToLon(double x, int zoomLevel) {
        double lon = (x / (WORLD * Math.pow(2, zoomLevel)) - 0.5) * 360.0;
        lon = ((lon + 180) % 360 + 360) % 360 - 180;
        return (int) Math.round(lon * 1e6);
    }

    static int yToLat(double y, int zoomLevel) {
        double n = Math.PI - 2 * Math.PI * y / (WORLD * Math.pow(2, zoomLevel));
        return (int) Math.round(Math.toDegrees(Math.atan(Math.sinh(n))) * 1e6);
    }

    private class WebMercator implements Projection {
        @Override
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) out = new Point();
            double s = scale();
            double dx = lonToX(in.getLongitudeE6(), 0) - centerX;
            // The shorter way round the date line.
            if (dx > WORLD / 2) dx -= WORLD;
            if (dx < -WORLD / 2) dx += WORLD;
            out.x = (int) Math.round(getWidth() / 2.0 + dx * s);
            out.y = (int) Math.round(getHeight() / 2.0 + (latToY(in.getLatitudeE6(), 0) - centerY) * s);
            return out;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            double s = scale();
            double wx = centerX + (x - getWidth() / 2.0) / s;
            double wy = Math.max(0, Math.min(WORLD, centerY + (y - getHeight() / 2.0) / s));
            return new GeoPoint(yToLat(wy, 0), xToLon(wx, 0));
        }

        @Override
        public float metersToEquatorPixels(float meters) {
            return (float) (meters * WORLD * scale() / 40075016.686);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Point p = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            int x = 0, y = 0, align = Gravity.TOP | Gravity.LEFT;
            if (lp instanceof LayoutParams && ((LayoutParams) lp).point != null) {
                projection.toPixels(((LayoutParams) lp).point, p);
                x = p.x;
                y = p.y;
                align = ((LayoutParams) lp).alignment;
            }
            switch (align & Gravity.HORIZONTAL_GRAVITY_MASK) {
                case Gravity.CENTER_HORIZONTAL: x -= w / 2; break;
                case Gravity.RIGHT: x -= w; break;
                default: break;
            }
            switch (align & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.CENTER_VERTICAL: y -= h / 2; break;
                case Gravity.BOTTOM: y -= h; break;
                default: break;
            }
            child.layout(x, y, x + w, y + h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // This stub draws no map tiles, only a flat colour under the overlays, whereas the
        // add-on's MapView draws map imagery there.
        canvas.drawColor(satellite ? Color.rgb(60, 80, 60) : Color.rgb(232, 228, 216));
        List<Overlay> list = new ArrayList<Overlay>(overlays);
        for (Overlay o : list) o.draw(canvas, this, true);
        for (Overlay o : list) o.draw(canvas, this, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onTouchEvent(ev, this)) return true;
        }
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = lastY = ev.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > slop || Math.abs(ev.getY() - downY) > slop) dragging = true;
                if (dragging) {
                    moveTo(centerX - (ev.getX() - lastX) / scale(), centerY - (ev.getY() - lastY) / scale(), zoom);
                    lastX = ev.getX();
                    lastY = ev.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    GeoPoint p = projection.fromPixels((int) ev.getX(), (int) ev.getY());
                    for (int i = overlays.size() - 1; i >= 0; i--) {
                        if (overlays.get(i).onTap(p, this)) break;
                    }
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}

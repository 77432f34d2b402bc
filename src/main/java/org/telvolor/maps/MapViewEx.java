/*
 * Extends MapView so that it tracks what the map is doing (dragging, fling, zoom in, zoom out) as
 * a bit set and reports changes to mapChangedListener. Touch events set and clear the drag bit,
 * while StatusOverlay watches the zoom level, scale and center during each shadow pass and starts
 * StatusHandler polls that clear the fling or zoom bit once the value has stayed unchanged for a
 * couple of checks or a time limit has passed. Status changes and map movement post at most one
 * pending change message, and that message delivers status() to the listeners. The view also holds
 * visible and center rectangles plus a center point, and Controller2 shifts positions so that a
 * target lands on that point. Until the first size change, getController2 hands out a plain
 * pass-through controller instead.
 */
package org.telvolor.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import org.telvolor.android.MainActivity;
import org.telvolor.client.Client;
import org.telvolor.client.ServiceCenter;
import org.telvolor.data.Area;
import org.telvolor.data.TileArea;
import org.telvolor.utils.CallbackListenerManager;

public class MapViewEx extends MapView implements Client {
    private static final String LOG_TAG = "pebkit";

    /**
     * Message codes for StatusHandler; each poll re-checks after its interval until the value has
     * stayed the same STABLE_COUNT times or MAX_DURATION has passed, and FLING_MAX_DURATION works
     * out to 3600 ms.
     */
    private static final int MSG_START_ZOOM_IN = 0xff01;
    private static final int MSG_START_ZOOM_OUT = 0xff02;
    private static final int ZOOMING_STABLE_COUNT = 2;
    private static final int ZOOMING_CHECK_INTERVAL = 100;
    private static final int ZOOMING_MAX_DURATION = 1000;
    private static final int MSG_START_FLING = 0xff04;
    private static final int FLING_STABLE_COUNT = 2;
    private static final int FLING_CHECK_INTERVAL = 100;
    private static final int FLING_MAX_DURATION = ZOOMING_CHECK_INTERVAL * 36;
    private static final int MSG_MAP_CHANGED = 0xfff0;

    /**
     * Bit flags that can combine in status, for example DRAGING|ZOOMING_IN is 5.
     */
    public static final int NONE = 0;
    public static final int DRAGING = 1;
    public static final int FLING = 2;
    public static final int ZOOMING_IN = 4;
    public static final int ZOOMING_OUT = 8;
    private int status;

    private boolean inited = false;
    /**
     * Created as a field, so it is bound to the Looper of the thread that constructs the view.
     */
    private final StatusHandler mHandler = new StatusHandler();

    public final CallbackListenerManager<Integer> mapChangedListener = new CallbackListenerManager<Integer>(32);

    /**
     * Public and replaced by reference in setMapViewBounds; the overlays and controllers read them
     * on every use.
     */
    public Rect boundsVisible = new Rect(0, 0, 0, 0);
    public Rect boundsCenter = new Rect(0, 0, 0, 0);
    public Point centerPoint = new Point(0, 0);

    private Controller2 viewController = new Controller2();
    private Controller2 uninitedViewController = new UninitedViewController();

    private final StatusOverlay statusOverlay = new StatusOverlay();
    protected final PinOverlay pinOverlay;

    {
        pinOverlay = new PinOverlay(this);
    }

    public MapViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        getOverlays().add(statusOverlay);
        getOverlays().add(pinOverlay);
    }

    public MapViewEx(Context context, String apiKey) {
        super(context, apiKey);
        getOverlays().add(statusOverlay);
        getOverlays().add(pinOverlay);
    }

    public PinOverlay pinOverlay() {
        return pinOverlay;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch(ev.getAction()){
        case MotionEvent.ACTION_MOVE:
            // Any move sets DRAGING, and up or cancel clears it and resets the fling counter; the
            // event is always reported as consumed.
            setStatus(status|DRAGING);
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            mHandler.flingStable = 0;
            setStatus(status&(~DRAGING));
            break;
        default:
            break;
        }

        super.dispatchTouchEvent(ev);
        return true;
    }

    public int status() {
        // FLING is hidden while a drag is in progress, since a moving center then comes from the
        // finger.
        return (status&DRAGING) == 0 ? status : status&(~FLING);
    }

    protected void setStatus(int status) {
        if (this.status != status) {
            this.status = status;
            // Coalesces notifications: several changes before the handler runs produce only one
            // callback, which reads the latest status.
            if (!mHandler.hasMessages(MSG_MAP_CHANGED)) {
                mHandler.sendEmptyMessage(MSG_MAP_CHANGED);
            }
        }
    }

    public void setMapViewBounds(Rect boundsVisible, Rect boundsCenter, Point centerPoint) {
        this.boundsVisible = boundsVisible;
        this.boundsCenter = boundsCenter == null? boundsVisible : boundsCenter;
        // A null center point falls back to the middle of boundsCenter, for example (0,0,480,800)
        // gives (240,400).
        this.centerPoint = centerPoint == null? new Point((this.boundsCenter.left + this.boundsCenter.right)/2, (this.boundsCenter.top + this.boundsCenter.bottom)/2) : centerPoint;
        postInvalidate();
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Marks the view as laid out, which switches getController2 to the offset-aware
        // controller.
        inited = true;
        if (getContext() instanceof MainActivity) {
            ((MainActivity)getContext()).updateMapBounds();
        } else {
            setMapViewBounds(new Rect(0, 0, w, h), null, null);
        }
    }

    public Controller2 getController2() {
        return inited? viewController : uninitedViewController;
    }

    @Override
    public void serviceConnect(ServiceCenter services) {
        pinOverlay.serviceConnect(services);
    }

    @Override
    public void serviceDisconnect() {
        pinOverlay.serviceDisconnect();
    }

    public static int getZoomLevel(MapView mapView,  Area area, int defaultZoom) {
        int latspan = 0;
        int lonspan = 0;
        float scale = 0f;
        if (area != null) {
            // Finds a zoom by really changing the map zoom, with drawing suppressed, and the
            // finally block puts center, zoom and drawing state back on every path.
            boolean originalWillNotDraw = mapView.willNotDraw();
            GeoPoint center = mapView.getMapCenter();
            int originalZoom = mapView.getZoomLevel();
            int zoom = originalZoom;
            mapView.setWillNotDraw(true);
            MapController controller = mapView.getController();
            try {
                for (int i=0; i<20; i++) {//only avoid dead loop
                    latspan = area.height();
                    lonspan = area.width();
                    // scale is the view span divided by the area span; below 0.85 the area does
                    // not fit, so it zooms out, and above 1.9 the area fills too little, so it
                    // zooms in. For example, a view lat span of 1,000,000 and an area height of
                    // 2,000,000 give 0.5, which means zoom--.
                    if ((scale = getZoomScale(mapView, latspan, lonspan)) < 0.85f) {
                        zoom--;
                        controller.setZoom(zoom);
                    } else if (scale > 1.9f) {
                        zoom++;
                        controller.setZoom(zoom);
                    } else {
                        return zoom;
                    }
                }
                // After 20 unsettled steps, or on an exception or a null area, defaultZoom is
                // returned.
                Log.w(LOG_TAG, "MapViewEx.getZoomLevel, can't find suit level in 20 step");
            } catch (Exception ex) {
                Log.e(LOG_TAG, "MapViewEx.getZoomLevel, exception in finding level", ex);
            } finally {
                controller.setCenter(center);
                controller.setZoom(originalZoom);
                mapView.setWillNotDraw(originalWillNotDraw);
            }
        }
        return defaultZoom;
    }
    private static float getZoomScale(MapView mapView, int latspan, int lonspan) {
        // The smaller of the two ratios decides, so the tighter axis must fit; a zero span gives
        // Infinity, which counts as too small and zooms in.
        float latscale = (float)mapView.getLatitudeSpan()/latspan;
        float lonscale = (float)mapView.getLongitudeSpan()/lonspan;
        return latscale < lonscale ? latscale : lonscale;
    }
    public class Controller2 {
        MapController controller;
        Projection projection;

        /**
         * Caches the controller and projection from the enclosing view.
         */
        public Controller2() {
            controller = getController();
            projection = getProjection();
        }
        public void animateTo(GeoPoint point) {
            animateTo(point, null);
        }
        public void animateTo(GeoPoint point, Runnable runOnFinish) {
            // The offset is the view-center GeoPoint minus the GeoPoint at centerPoint; adding it
            // to the target makes the target land under centerPoint. For example, view center lat
            // 10,000,000 and centerPoint lat 9,800,000 give an offset of +200,000, so target lat
            // 5,000,000 animates to 5,200,000.
            GeoPoint navCenter = getMapCenter();
            int lon = navCenter.getLongitudeE6();
            int lat = navCenter.getLatitudeE6();
            GeoPoint mapCenter = getCenter();
            lon -= mapCenter.getLongitudeE6();
            lat -= mapCenter.getLatitudeE6();

            point = new GeoPoint(point.getLatitudeE6() + lat, point.getLongitudeE6() + lon);
            if (runOnFinish != null) {
                controller.animateTo(point, runOnFinish);
            } else {
                controller.animateTo(point);
            }
        }
        public GeoPoint getCenter() {
            GeoPoint point = projection.fromPixels(centerPoint.x, centerPoint.y);
            return point;
        }
        /**
         * Uses the same offset as animateTo and returns the shifted point actually given to the
         * MapController.
         */
        public GeoPoint setCenter(GeoPoint point) {
            GeoPoint navCenter = getMapCenter();
            int lon = navCenter.getLongitudeE6();
            int lat = navCenter.getLatitudeE6();
            GeoPoint mapCenter = getCenter();
            lon -= mapCenter.getLongitudeE6();
            lat -= mapCenter.getLatitudeE6();

            point = new GeoPoint(point.getLatitudeE6() + lat, point.getLongitudeE6() + lon);
            controller.setCenter(point);
            return point;
        }
        public boolean zoomIn() {
            // Records the start time for the zoom poll, and fixing on centerPoint keeps that spot
            // still while zooming.
            mHandler.zoomingStartMs = System.currentTimeMillis();
            return controller.zoomInFixing(centerPoint.x, centerPoint.y);
        }
        public boolean zoomOut() {
            mHandler.zoomingStartMs = System.currentTimeMillis();
            return controller.zoomOutFixing(centerPoint.x, centerPoint.y);
        }
        public int setZoom(int zoomLevel) {
            // Keeps the GeoPoint under centerPoint in place across the level change.
            GeoPoint center = getCenter();
            int result = controller.setZoom(zoomLevel);
            setCenter(center);
            return result;
        }
        public int getZoom() {
            return getZoomLevel();
        }
        public Area getArea() {
            Area area;
            // A longitude span of at least 360,000,000 microdegrees means the whole world width is
            // shown, so the full area is returned instead of projecting the corners.
            if (getLongitudeSpan() >= 360000000) {
                area = Area.FULL;
            } else {
                GeoPoint pLeftUp = projection.fromPixels(boundsVisible.left, boundsVisible.top);
                GeoPoint pRightDown = projection.fromPixels(boundsVisible.right, boundsVisible.bottom);
                area = new Area(pLeftUp, pRightDown);
            }
            return area;
        }
        public Area getCenterArea() {
            Area area;
            if (getLongitudeSpan() >= 360000000) {
                area = Area.FULL;
            } else {
                GeoPoint pLeftUp = projection.fromPixels(boundsCenter.left, boundsCenter.top);
                GeoPoint pRightDown = projection.fromPixels(boundsCenter.right, boundsCenter.bottom);
                area = new Area(pLeftUp, pRightDown);
            }
            return area;
        }
        public TileArea getTileArea() {
            TileArea tileArea;
            if (getLongitudeSpan() >= 360000000) {
                tileArea = TileArea.FULL;
            } else {
                GeoPoint pLeftUp = projection.fromPixels(boundsVisible.left, boundsVisible.top);
                GeoPoint pRightDown = projection.fromPixels(boundsVisible.right, boundsVisible.bottom);
                tileArea = new TileArea(pLeftUp, pRightDown);
            }
            return tileArea;
        }
    }
    /**
     * Used before layout, when the bounds and centerPoint are not yet meaningful, so it calls the
     * MapController directly without any offset.
     */
    private class UninitedViewController extends Controller2 {
        MapController controller;

        UninitedViewController() {
            controller = getController();
        }
        public void animateTo(GeoPoint point, Runnable runOnFinish) {
            controller.animateTo(point, runOnFinish);
        }
        public GeoPoint getCenter() {
            return getMapCenter();
        }
        public GeoPoint setCenter(GeoPoint point) {
            controller.setCenter(point);
            return point;
        }
        public boolean zoomIn() {
            return controller.zoomIn();
        }
        public boolean zoomOut() {
            return controller.zoomOut();
        }
        public int setZoom(int level) {
            return controller.setZoom(level);
        }
    }
    private class StatusOverlay extends Overlay {
        int lat;
        int lon;
        int zoom;
        float metersToPixels;

        /**
         * Works only in the shadow pass, which runs once per frame before the normal pass.
         */
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            if (shadow) {
                boolean shouldNotify = false;

                // Pixels for a fixed distance at the equator serves as a scale measure that keeps
                // changing during an animated zoom, while getZoomLevel jumps in steps.
                float metersToPixels = getProjection().metersToEquatorPixels(100000000);
                if (metersToPixels != this.metersToPixels) {
                    shouldNotify = true;
                }
                this.metersToPixels = metersToPixels;

                int zoom = getZoomLevel();
                // A level change starts the matching zoom poll and sets one zoom bit while
                // clearing the other; since this.zoom starts at 0, the first shadow pass at any
                // level above 0 counts as zooming in.
                if (zoom > this.zoom) {
                    mHandler.zoomingStartMs = System.currentTimeMillis();
                    mHandler.startMetersToPixels = metersToPixels;
                    mHandler.zoomStable = 0;
                    mHandler.sendEmptyMessageDelayed(MSG_START_ZOOM_IN, ZOOMING_CHECK_INTERVAL);
                    setStatus((status & (~ZOOMING_OUT)) | ZOOMING_IN);
                } else if (zoom < this.zoom) {
                    mHandler.zoomingStartMs = System.currentTimeMillis();
                    mHandler.startMetersToPixels = metersToPixels;
                    mHandler.zoomStable = 0;
                    mHandler.sendEmptyMessageDelayed(MSG_START_ZOOM_OUT, ZOOMING_CHECK_INTERVAL);
                    setStatus((status & (~ZOOMING_IN)) | ZOOMING_OUT);
                }
                this.zoom = zoom;

                GeoPoint mapCenter = getMapCenter();
                int lat = mapCenter.getLatitudeE6();
                int lon = mapCenter.getLongitudeE6();
                if (lat != this.lat || lon != this.lon) {
                    // A center move starts a fling poll only when no fling or zoom is already
                    // being tracked, but it always causes a notification.
                    if ((status&(FLING|ZOOMING_IN|ZOOMING_OUT)) == 0) {
                        mHandler.flingStartMs = System.currentTimeMillis();
                        mHandler.startLat = lat;
                        mHandler.startLon = lon;
                        mHandler.flingStable = 0;
                        mHandler.sendEmptyMessageDelayed(MSG_START_FLING, FLING_CHECK_INTERVAL);
                        setStatus(status|FLING);
                    }
                    shouldNotify = true;
                }
                this.lat = lat;
                this.lon = lon;

                if (shouldNotify && !mHandler.hasMessages(MSG_MAP_CHANGED)) {
                    mHandler.sendEmptyMessage(MSG_MAP_CHANGED);
                }
            }
        }
    }

    private class StatusHandler extends Handler {
        int flingStable = 0;
        long flingStartMs;
        int startLat;
        int startLon;
        int zoomStable = 0;
        long zoomingStartMs;
        float startMetersToPixels;

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_START_FLING) {
                long now = System.currentTimeMillis();
                // Forces FLING off after 3600 ms so that a map that keeps moving cannot hold it
                // forever.
                if (now > flingStartMs + FLING_MAX_DURATION) { //should not trapped in fling
                    flingStable = 0;
                    setStatus(status&(~FLING));
                } else if (startLat != statusOverlay.lat || startLon != statusOverlay.lon) {
                    startLat = statusOverlay.lat;
                    startLon = statusOverlay.lon;
                    flingStable = 0;
                    sendEmptyMessageDelayed(MSG_START_FLING, FLING_CHECK_INTERVAL);
                } else if (++flingStable < FLING_STABLE_COUNT) {
                    sendEmptyMessageDelayed(MSG_START_FLING, FLING_CHECK_INTERVAL);
                } else {
                    setStatus(status&(~FLING));
                }
            } else if (msg.what == MSG_START_ZOOM_IN) {
                long now = System.currentTimeMillis();
                if (now > zoomingStartMs + ZOOMING_MAX_DURATION) { //should not trapped in zooming
                    zoomStable = 0;
                    setStatus(status&(~ZOOMING_IN));
                } else if (startMetersToPixels < statusOverlay.metersToPixels) {
                    startMetersToPixels = statusOverlay.metersToPixels;
                    zoomStable = 0;
                    sendEmptyMessageDelayed(MSG_START_ZOOM_IN, ZOOMING_CHECK_INTERVAL);
                } else if (++zoomStable < ZOOMING_STABLE_COUNT) {
                    sendEmptyMessageDelayed(MSG_START_ZOOM_IN, ZOOMING_CHECK_INTERVAL);
                } else {
                    setStatus(status&(~ZOOMING_IN));
                }
            } else if (msg.what == MSG_START_ZOOM_OUT) {
                long now = System.currentTimeMillis();
                if (now > zoomingStartMs + ZOOMING_MAX_DURATION) { //should not trapped in zooming
                    zoomStable = 0;
                    setStatus(status&(~ZOOMING_OUT));
                } else if (startMetersToPixels > statusOverlay.metersToPixels) {
                    startMetersToPixels = statusOverlay.metersToPixels;
                    zoomStable = 0;
                    sendEmptyMessageDelayed(MSG_START_ZOOM_OUT, ZOOMING_CHECK_INTERVAL);
                } else if (++zoomStable < ZOOMING_STABLE_COUNT) {
                    sendEmptyMessageDelayed(MSG_START_ZOOM_OUT, ZOOMING_CHECK_INTERVAL);
                } else {
                    setStatus(status&(~ZOOMING_OUT));
                }
            } else if (msg.what == MSG_MAP_CHANGED) {
                // Delivers status(), so listeners never see FLING together with DRAGING.
                mapChangedListener.callAll("mapChanged", status());
            }
            super.handleMessage(msg);
        }
    }
}

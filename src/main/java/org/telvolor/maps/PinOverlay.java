/*
 * Draws a pin for each visible pebble on the map and turns taps into a pebble selection. In the
 * shadow pass of draw, updatePebbles rebuilds the parallel arrays pebbles, points and colors under
 * the write lock: the special pin goes first, then favourites, then tile pebbles. In the same
 * pass, updatePreviews brings the thumbnail loaders in line with the preview service. The
 * non-shadow pass reads those arrays under the read lock in sortY order and paints plain pins,
 * then thumbnails, then the selected pin. onTap hit-tests the same points array, and
 * serviceConnect must run first, because without a tile service updates and drawing are skipped.
 */
package org.telvolor.maps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.telvolor.android.MainActivity;
import org.telvolor.android.R;
import org.telvolor.client.Callback;
import org.telvolor.client.CategoryService;
import org.telvolor.client.Client;
import org.telvolor.client.ImageService;
import org.telvolor.client.PreviewService;
import org.telvolor.client.ServiceCenter;
import org.telvolor.client.TileService;
import org.telvolor.client.UserDataCenter;
import org.telvolor.common.ListAdapter1;
import org.telvolor.common.Pin;
import org.telvolor.data.Area;
import org.telvolor.data.Pebble;
import org.telvolor.data.TileArea;
import org.telvolor.utils.CallbackListenerManager;
import org.telvolor.utils.ClientManager;
import org.telvolor.utils.SortUtil;

public class PinOverlay extends Overlay implements Client {

    private static final String LOG_TAG = "pebkit";

    /**
     * Capacity of the parallel arrays; updatePebbles stops adding once the count passes MAX_PIN -
     * 2, so at most MAX_PIN - 1 slots are filled and the slot at index pebblesCount stays free for
     * use as a projection scratch point.
     */
    public static final int MAX_PIN = 320;

    /**
     * Pixel margins. SCREEN_LEFT and SCREEN_RIGHT widen the tap box in onTap. updatePebbles widens
     * the visible bounds by all four.
     */
    public static final int SCREEN_LEFT = -10;
    public static final int SCREEN_RIGHT = 10;
    public static final int SCREEN_TOP = -12;
    public static final int SCREEN_BOTTOM = 12;

    /**
     * Holds clients created while a selection dialog is open (the list adapters from onTap), so
     * they receive the service connect and disconnect along with the overlay.
     */
    private final ClientManager clients = new ClientManager();

    private Context context;

    private MapViewEx map;

    /**
     * Pixel radius from a dimension resource; onTap builds its hit box around the tap point from
     * it.
     */
    private int selectRadius;

    private TileService tileService;
    private UserDataCenter userData;
    private CategoryService categoryService;
    private ImageService imageService;
    private PreviewService previewService;

    /**
     * Looked up lazily in draw and cached; it stays null if the map has no view with that id.
     */
    private Pointer pointer;

    /**
     * Repaints only on the "specialChanged" key, because the special pin is placed and coloured
     * separately in updatePebbles.
     */
    private final Callback<Pebble> userDataListener = new Callback<Pebble>() {
        @Override
        public void call(String key, Pebble val) {
            if ("specialChanged".equals(key)) {
                map.postInvalidate();
            }
        }
    };

    /**
     * Guards pebbles, points, colors, pebblesCount and sortY; updatePebbles writes, while draw and
     * onTap read. The pebbles() and points() views take no lock themselves, so callers iterating
     * them need to hold the read lock.
     */
    public final ReadWriteLock pebblesLock = new ReentrantReadWriteLock();
    /**
     * Parallel arrays: index i of pebbles, points and colors describes one pin, and only the first
     * pebblesCount entries are valid.
     */
    protected final Pebble[] pebbles = new Pebble[MAX_PIN];
    protected final Point[] points = new Point[MAX_PIN];
    protected final Pin[] colors = new Pin[MAX_PIN];

    /**
     * updatePebbles copies points here and fills sortY with indices in compareY order; draw paints
     * pin sortY[i] at step i.
     */
    protected final Point[] pointsClone = new Point[MAX_PIN];
    protected final int[] sortY = new int[MAX_PIN];
    /**
     * Sort key is y + x/2, so pins lower on screen, or further right at a similar height, paint
     * later and overlap earlier ones; for example, (100,200) has key 250 and (40,220) has key 240,
     * so the second is painted first.
     */
    protected final Comparator<Point> compareY = new Comparator<Point>() {
        @Override
        public int compare(Point lhs, Point rhs) {
            return (lhs.y + lhs.x / 2) - (rhs.y + rhs.x / 2);
        }
    };
    protected final SortUtil<Point> sorterY = new SortUtil<>();

    /**
     * Favourites inside the current area, rebuilt on each update so that the tile pass can skip
     * them and no pebble appears twice.
     */
    protected final HashSet<Pebble> favourites = new HashSet<>(64);

    protected int pebblesCount = 0;

    /**
     * Live read-only view of the first pebblesCount pebbles; it reflects later updates rather than
     * a snapshot.
     */
    private final List<Pebble> pebblesList = new AbstractList<Pebble>() {
        @Override
        public Pebble get(int location) {
            return pebbles[location];
        }

        @Override
        public int size() {
            return pebblesCount;
        }
    };

    private final List<Point> pointsList = new AbstractList<Point>() {
        @Override
        public Point get(int location) {
            return points[location];
        }

        @Override
        public int size() {
            return pebblesCount;
        }
    };

    private Pebble selectedPebble;
    public final CallbackListenerManager<Pebble> selectedPebbleListener = new CallbackListenerManager<>(32);

    /**
     * Only marks previews as stale; the rebuild happens in the next shadow pass of draw, through
     * updatePreviews.
     */
    private final Callback<Collection<Pebble>> previewListener = new Callback<Collection<Pebble>>() {
        @Override
        public void call(String key, Collection<Pebble> val) {
            previewInvalid = true;
            map.postInvalidate();
        }
    };

    protected boolean previewInvalid;

    private final HashMap<Pebble, PreviewThumb> previewThumbs = new HashMap<>(16);

    /**
     * Thumbnail holder for one previewed pebble; it is also the callback that receives the bitmap
     * when an asynchronous load finishes.
     */
    private class PreviewThumb implements Callback<Bitmap> {

        public Pebble pebble;
        public Bitmap bitmap;
        public boolean loading;

        /**
         * Tries the cached bitmap first, and on a miss requests it with this object as the
         * callback and marks it loading. With no image service or no thumbnail URL, bitmap stays
         * null, so draw shows a plain pin.
         */
        public PreviewThumb(Pebble p) {
            ImageService imageService = PinOverlay.this.imageService;

            pebble = p;
            String turl = p.firstThumbUrl();

            // fetch or require image
            if (imageService != null && turl != null) {
                bitmap = imageService.fetch(turl, false);
                if (bitmap == null) {
                    imageService.require(turl, true, this, null);
                    loading = true;
                }
            }
        }

        @Override
        public void call(String key, Bitmap val) {
            // Clears loading first so a later discard does not cancel a request that has already
            // completed.
            loading = false;
            bitmap = val;
            map.postInvalidate();
        }

        /**
         * Cancels the pending request only while loading, passing the same URL and callback that
         * were given to require, then drops the bitmap.
         */
        public void discard() {
            if (loading) {
                ImageService imageService = PinOverlay.this.imageService;
                String turl = pebble.firstThumbUrl();
                if (imageService != null && turl != null) {
                    imageService.discard(turl, this, null);
                }
                loading = false;
            }
            bitmap = null;
        }
    }

    /**
     * Three queues kept in step, since entries are added together and polled together; they are
     * reused across frames and emptied by the poll loop in draw.
     */
    private final LinkedList<PreviewThumb> drawPTQueue = new LinkedList<>();
    private final LinkedList<Point> drawPQueue = new LinkedList<>();
    private final LinkedList<Pin> drawCQueue = new LinkedList<>();

    private Paint defaultPaint;

    public PinOverlay(MapViewEx mapView) {
        context = mapView.getContext();
        map = mapView;
        defaultPaint = new Paint();
        defaultPaint.setStyle(Paint.Style.FILL);

        // Points are preallocated because updatePebbles and onTap let the projection write into
        // existing Point objects.
        for (int i = 0; i < MAX_PIN; i++) {
            points[i] = new Point();
        }

        selectRadius = context.getResources().getDimensionPixelSize(R.dimen.map_select_radius);
    }

    @Override
    public void serviceConnect(ServiceCenter services) {
        tileService = services.getTileService();

        userData = services.getUserDataCenter();
        userData.addOnDataChangedListener(userDataListener, false);

        previewService = services.getPreviewService();
        previewService.bindMapView(map);
        previewService.addOnDataChangedListener(previewListener, false);

        categoryService = services.getCategoryService();
        imageService = services.getImageService();

        clients.serviceConnect(services);
        updatePebbles();
    }

    @Override
    public void serviceDisconnect() {
        tileService = null;

        userData.removeOnDataChangedListener(userDataListener);
        userData = null;

        previewService.removeOnDataChangedListener(previewListener);
        previewService.unbindMapView(map);
        previewService = null;

        categoryService = null;
        imageService = null;

        clients.serviceDisconnect();
    }

    @Override
    public boolean onTap(GeoPoint g, MapView mapView) {
        // if using acc button to select, directly select item that pointer stay
        if (!map.isInTouchMode() && context instanceof MainActivity) {
            PointerController ctrl = ((MainActivity) context).mPointerController;
            // Clicks the pointer only when both a selection exists and the pointer is showing a
            // pebble; otherwise it falls through to the normal hit test.
            if (selectedPebble() != null && ctrl.getPointer().getPebble() != null) {
                ctrl.getPointer().performClick();
                return true;
            }
        }

        // hit test
        Projection projection = map.getProjection();
        Point p = new Point();
        projection.toPixels(g, p);

        // The box is widened 10 px on each side by the margins and reaches 25 px further below the
        // tap than above it; for example, a tap at (200,300) with radius 20 tests x 170..230 and y
        // 280..345.
        int left = p.x - selectRadius + SCREEN_LEFT;
        int right = p.x + selectRadius + SCREEN_RIGHT;
        int top = p.y - selectRadius;
        int bottom = p.y + selectRadius + 25;

        final LinkedList<Pebble> selects = new LinkedList<>();

        pebblesLock.readLock().lock();
        try {
            for (int i = 0; i < pebblesCount; i++) {
                p = points[i];
                if (p.x < left || p.x > right || p.y < top || p.y > bottom) continue;

                selects.add(pebbles[i]);
            }
        } finally {
            pebblesLock.readLock().unlock();
        }

        if (selects.size() > 1) {
            // prefer other pins over the currently selected one
            selects.remove(selectedPebble());
        }

        if (selects.size() == 0) {
            setSelectedPebble(null);
        } else if (selects.size() == 1) {
            setSelectedPebble(selects.get(0));
        } else {
            // Sorting by create time fixes the order of the dialog list, and the click handler
            // indexes into this same sorted list.
            Collections.sort(selects, Pebble.compareByCreateTime);

            // many entities hit. show selection dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            final ListAdapter1 adapter = new ListAdapter1(context);
            adapter.setPebbles(selects);
            // Registered for the lifetime of the dialog, so it receives services while shown, and
            // removed again in the dismiss listener.
            clients.add(adapter);

            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setSelectedPebble(selects.get(which));
                }
            });
            final AlertDialog dlg = builder.create();
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    clients.remove(adapter);
                }
            });
            dlg.setCanceledOnTouchOutside(true);
            dlg.show();
        }

        return true;
    }

    public List<Pebble> pebbles() {
        return pebblesList;
    }

    public List<Point> points() {
        return pointsList;
    }

    public Pebble selectedPebble() {
        return selectedPebble;
    }

    /**
     * Null is allowed and clears the selection; listeners are notified before the repaint is
     * posted.
     */
    public void setSelectedPebble(Pebble p) {
        selectedPebble = p;
        selectedPebbleListener.callAll("selectedPebbleChanged", p);
        map.postInvalidate();
    }

    /**
     * Returns false when there is no tile service or the write lock is busy, and draw then
     * invalidates to try again; it returns true after a rebuild.
     */
    public boolean updatePebbles() {

        if (tileService == null) return false;

        Map<TileArea, ? extends Collection<Pebble>> pebbles = tileService.getTilePebble();
        Collection<Pebble> favPebbles = tileService.getFavouritePebble();
        Area area = map.getController2().getArea();
        // The bounds below widen the visible rectangle by 10 px left and right and 12 px top and
        // bottom.
        // For example, a visible area of 0..480 by 0..800 tests pins against -10..490 by -12..812.
        Projection projection = map.getProjection();

        // visible bounds, widened by the screen margins
        int left = map.boundsVisible.left + SCREEN_LEFT;
        int top = map.boundsVisible.top + SCREEN_TOP;
        int right = map.boundsVisible.right + SCREEN_RIGHT;
        int bottom = map.boundsVisible.bottom + SCREEN_BOTTOM;

        // tryLock does not wait for readers, so an update that overlaps a reader is skipped and
        // the previous arrays are kept.
        if (pebblesLock.writeLock().tryLock()) {
            // The old count is kept so the finally block can null out slots that the new, shorter
            // list no longer uses.
            int oldPebblesCount = pebblesCount;
            pebblesCount = 0;
            try {
                favourites.clear();

                // put the special pin first
                Pebble special = userData == null ? null : userData.getSpecial();
                if (special != null) {
                    // The point is projected into the next free slot as a scratch value and is
                    // kept only if the count is incremented.
                    Point po = points[pebblesCount];

                    projection.toPixels(special.location(), po);
                    if (po.x >= left && po.y >= top && po.x <= right && po.y <= bottom) {

                        // With the pink flag the pin is Pin.special; otherwise it takes the
                        // category colour, falling back to Pin.special when there is no category
                        // service.
                        if (userData != null && userData.isSpecialPink()) {
                            colors[pebblesCount] = Pin.special;

                        } else {
                            colors[pebblesCount] = categoryService == null ? Pin.special : categoryService.getPinColor(special.categoryId());
                        }

                        // userData cannot be null here, because special is null whenever userData
                        // is null; favourites and own posts get the star variant.
                        if (userData.isFavourite(special.uuid()) || userData.isMyPost(special.uuid())) {
                            colors[pebblesCount] = colors[pebblesCount].star;
                        }

                        this.pebbles[pebblesCount++] = special;
                    }
                }

                // then favourite pins inside the area
                for (Pebble p : favPebbles) {
                    if (!area.contains(p.location())) continue;

                    // Added to favourites even if it projects off screen, so the tile pass never
                    // draws it as a plain pin.
                    favourites.add(p);

                    // Recorded as a favourite but skipped here because the special pin already
                    // occupies slot 0.
                    if (p.equals(special)) continue;

                    Point po = points[pebblesCount];
                    projection.toPixels(p.location(), po);
                    if (po.x >= left && po.y >= top && po.x <= right && po.y <= bottom) {

                        Pin pin = categoryService == null ? Pin.special : categoryService.getPinColor(p.categoryId());
                        // Favourites always use the star variant of their category colour.
                        colors[pebblesCount] = pin.star;
                        this.pebbles[pebblesCount++] = p;
                        if (pebblesCount > MAX_PIN - 2) break;
                    }
                }

                for (TileArea b : tileService.currentBlocks()) {
                    if (pebblesCount > MAX_PIN - 2) break;

                    // A block with no loaded pebbles yields null and is skipped.
                    Collection<Pebble> pbs = pebbles.get(b);
                    if (pbs != null) {
                        for (Pebble p : pbs) {
                            Point po = points[pebblesCount];
                            projection.toPixels(p.location(), po);
                            if (po.x < left || po.y < top || po.x > right || po.y > bottom)
                                continue;

                            // Duplicate checks come after the bounds test; favourites and the
                            // special pin were already placed with their own colours.
                            if (favourites.contains(p)) continue;
                            if (p.equals(special)) continue;

                            colors[pebblesCount] = categoryService == null ? Pin.special : categoryService.getPinColor(p.categoryId());
                            this.pebbles[pebblesCount++] = p;
                            if (pebblesCount > MAX_PIN - 2) break;
                        }
                    }
                }
            } finally {
                // Runs even if filling stops early, so stale references are dropped and the sort
                // order always matches the final count before readers can see it.
                for (int i = pebblesCount; i < oldPebblesCount; i++) this.pebbles[i] = null;

                System.arraycopy(points, 0, pointsClone, 0, pebblesCount);
                sorterY.sortIndex(pointsClone, sortY, compareY, 0, pebblesCount);

                pebblesLock.writeLock().unlock();
            }
            return true;

        } else {

            // failed to lock data, use previous updated data to draw

            if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                Log.d(LOG_TAG, "PinOverlay.draw, failed to lock data, use previous updated data to draw");

            return false;
        }
    }

    /**
     * Reconciles the thumbnails with the current previews; for example, with thumbs for {A,B} and
     * previews {B,C}, A is discarded, B is kept and C gets a new thumb. Returns false when there
     * is no preview service.
     */
    public boolean updatePreviews() {
        if (previewService != null) {
            HashSet<Pebble> pbs = new HashSet<>(previewService.currentPreviews());

            // clear stale previews
            Iterator<Map.Entry<Pebble, PreviewThumb>> itr = previewThumbs.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<Pebble, PreviewThumb> e = itr.next();

                // Removing from the copied set marks B as already present, so only truly new
                // pebbles are left for the loop below.
                if (!pbs.remove(e.getKey())) {
                    e.getValue().discard();
                    itr.remove();
                }
            }

            for (Pebble p : pbs) previewThumbs.put(p, new PreviewThumb(p));

            return true;
        } else {
            return false;
        }
    }

    /**
     * True only once the thumbnail bitmap has loaded, not while it is still loading.
     */
    public boolean isPreview(Pebble p) {
        PreviewThumb pt = previewThumbs.get(p);
        return (pt != null) && (pt.bitmap != null);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (tileService == null) return;
        if (previewService == null) return;
        if (mapView != map) return;

        if (shadow) {

            if (!updatePebbles()) map.invalidate();
            if (previewInvalid && !updatePreviews()) map.invalidate();

        } else {

            Context context = map.getContext();
            // The selection is matched by uuid rather than object identity, so an equal pebble
            // rebuilt by an update is still found.
            UUID activeId = selectedPebble == null ? null : selectedPebble.uuid();
            Point activePo = null;
            Pin activeC = null;
            PreviewThumb activePt = null;

            pebblesLock.readLock().lock();
            try {
                for (int i = 0; i < pebblesCount; i++) {
                    int ii = sortY[i];

                    Pebble p = pebbles[ii];
                    Point po = points[ii];
                    Pin c = colors[ii];
                    PreviewThumb pt = previewThumbs.get(p);

                    // The selected pin is deferred and drawn last in its pressed variant, so it
                    // sits above every other pin.
                    if (activeId != null && activeId.equals(p.uuid())) {
                        // always use reference
                        activePo = po;
                        activeC = c.pressed;
                        activePt = pt;
                    } else {
                        // Pins without a loaded thumbnail paint immediately, while thumbnails are
                        // queued so they end up above all plain pins.
                        if (pt == null || pt.bitmap == null) {
                            c.drawNormal(context, canvas, po.x, po.y, defaultPaint);
                        } else {
                            // put to queue to be drawn at last
                            drawPTQueue.addLast(pt);
                            drawPQueue.addLast(po);
                            drawCQueue.addLast(c);
                        }
                    }
                }
            } finally {
                pebblesLock.readLock().unlock();
            }

            PreviewThumb pt;
            // The queues are drained after the read lock is released, using Point references taken
            // from the arrays.
            while ((pt = drawPTQueue.poll()) != null) {
                Point po = drawPQueue.poll();
                Pin c = drawCQueue.poll();
                c.thumb.draw(context, canvas, pt.bitmap, po.x, po.y, defaultPaint);
            }

            if (activePo != null) {
                if (pointer == null) {
                    pointer = (Pointer) map.findViewById(R.id.pointer);
                }

                // The pointer's popup state follows whether the selected pin shows a thumbnail;
                // the popup state changes the pointer's background and hit rectangle.
                if (activePt == null || activePt.bitmap == null) {
                    activeC.drawNormal(context, canvas, activePo.x, activePo.y, defaultPaint);

                    if (pointer != null) {
                        pointer.setPopuped(false);
                    }

                } else {
                    activeC.thumb.draw(context, canvas, activePt.bitmap, activePo.x, activePo.y, defaultPaint);

                    if (pointer != null) {
                        pointer.setPopuped(true);
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return new StringBuilder("PinOverlay: pebbleCount=")
                .append(pebblesCount)
                .append(selectedPebble == null ? "" : ", selectedPebble=" + selectedPebble)
                .toString();
    }
}

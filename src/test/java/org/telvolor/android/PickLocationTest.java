/*
 * Starts PickLocation with the point and empty address that PostPebble would send. Each test moves
 * the pin by one route the screen offers and reads what Back returns. Searching and locating
 * finish in the background; the tests poll the static geocodingStatus and locatingStatus until
 * they are null. setUp clears both first because, being static, they outlive an earlier test's
 * activity. back() presses Back and requires RESULT_OK, while Back with an unmoved pin gives
 * RESULT_CANCELED.
 */
package org.telvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.telvolor.AppHost;
import org.telvolor.common.Defs;

/**
 * PickLocation as PostPebble starts it: the pin goes where the user searches, drags it or is, and
 * Back hands the pin and the address line back.
 */
@RunWith(RobolectricTestRunner.class)
public class PickLocationTest {
    private PickLocation pick;

    @Before
    public void setUp() throws Exception {
        // Searches and locates left pending by another test would hold Back.
        PickLocation.geocodingStatus = null;
        PickLocation.locatingStatus = null;
        AppHost.start();
        // PostPebble sends the point it has and the address line it holds.
        pick = Robolectric.buildActivity(PickLocation.class, new Intent(Defs.PICK_LOCATION)
                .putExtra("latitude", 36149733).putExtra("longitude", -95993353).putExtra("address", (String) null))
                .setup().get();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void searchedAddressMovesThePinAndComesBackWithIt() {
        ((TextView) pick.findViewById(R.id.pick_location_address)).setText("Seattle");
        pick.findViewById(R.id.pick_location_search).performClick();
        // geocodingStatus drops to null once the search is done, and only then is Back pressed.
        assertTrue(AppHost.waitFor(() -> PickLocation.geocodingStatus == null, 10000));

        Intent result = back();
        // The pin goes somewhere in the place's box (Placemark.fusion blurs a town's point).
        assertEquals(47.606, result.getIntExtra("latitude", 0) / 1e6, 0.1);
        assertEquals(-122.332, result.getIntExtra("longitude", 0) / 1e6, 0.1);
        assertEquals("Seattle", result.getStringExtra("address"));
    }

    @Test
    public void draggedPinComesBack() {
        MapView map = (MapView) pick.findViewById(R.id.mapview);
        // The starting point's screen pixel, so the touch lands on the pin.
        Point pin = map.getProjection().toPixels(new GeoPoint(36149733, -95993353), null);
        touch(map, MotionEvent.ACTION_DOWN, pin.x, pin.y);
        frames(map, 10); // the pin lifts
        touch(map, MotionEvent.ACTION_MOVE, pin.x + 50, pin.y + 60);
        touch(map, MotionEvent.ACTION_UP, pin.x + 50, pin.y + 60);
        frames(map, 20); // and drops where it was shown floating, above the finger
        // The finger ended at y+60 but the drop is read at y+20. The pin is drawn 40 pixels above
        // the finger while dragged, and that point is what comes back.
        GeoPoint dropped = map.getProjection().fromPixels(pin.x + 50, pin.y + 20);

        Intent result = back();
        assertEquals(dropped.getLatitudeE6(), result.getIntExtra("latitude", 0));
        assertEquals(dropped.getLongitudeE6(), result.getIntExtra("longitude", 0));
    }

    @Test
    public void myLocationMovesThePin() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With GPS enabled, the my-location request can receive the simulated fix below.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        pick.onOptionsItemSelected(new RoboMenuItem(R.string.my_location));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.774929);
        fix.setLongitude(-122.419416);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // locatingStatus returns to null once a fix has been taken.
        assertTrue(AppHost.waitFor(() -> PickLocation.locatingStatus == null, 5000));

        Intent result = back();
        // The extras hold microdegrees, so 37.774929 degrees comes back as 37774929.
        assertEquals(37774929, result.getIntExtra("latitude", 0));
        assertEquals(-122419416, result.getIntExtra("longitude", 0));
    }

    @Test
    public void unmovedPinCancels() {
        // Nothing has moved the pin since start, so Back cancels.
        pick.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pick).getResultCode());
    }

    private static void touch(View v, int action, int x, int y) {
        // Down time and event time are both now, and meta state is 0; each call sends a single
        // event.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static void frames(View v, int n) {
        // One bitmap of the view's size is reused for every frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < n; i++) {
            // Each step advances the main looper's clock by 30 ms before drawing, so n frames play
            // n × 30 ms of the pin's animation; 10 frames are 300 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            v.draw(canvas);
        }
    }

    private Intent back() {
        pick.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back must finish the screen with RESULT_OK; the intent then holds latitude, longitude
        // and address.
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        return shadowOf(pick).getResultIntent();
    }
}

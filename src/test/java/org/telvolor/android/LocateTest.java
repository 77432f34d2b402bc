/*
 * Exercises the Locate activity under Robolectric while the app host is running. Locate offers a
 * chooser between my location and an address search; MODE can skip the chooser. My location
 * listens on the shadowed LocationManager and answers with microdegree extras. Geocoding either
 * returns a Placemark or shows a failure alert and then finishes cancelled. The shadow location
 * manager is captured in setUp, so providers and fixes can be set before each activity is built.
 * The last test checks that a cancelled locating does not block the next one's progress dialog.
 */
package org.telvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.telvolor.AppHost;
import org.telvolor.common.Defs;
import org.telvolor.data.Placemark;

/**
 * Go to (Defs.LOCATE): the chooser, my location through the LocationManager, and the address
 * search through the location service and the stub server's geocoding.
 */
@RunWith(RobolectricTestRunner.class)
public class LocateTest {
	private ShadowLocationManager locations;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		// This is the shadow of the application's LocationManager, the same service the activity
		// obtains, so providers enabled here are seen by Locate.
		locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	@Test
	public void chooserMyLocationReturnsTheFix() {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(51.5);
		fix.setLongitude(-0.12);
		fix.setTime(System.currentTimeMillis());
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Locate locate = Robolectric.buildActivity(Locate.class, new Intent(Defs.LOCATE)).setup().get();
		// Item 0 of the chooser is my location. The test waits for a listener to register before
		// feeding the fix, because simulateLocation only reaches listeners already present.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(AppHost.waitFor(() -> !locations.getLocationUpdateListeners().isEmpty(), 5000));
		locations.simulateLocation(fix);
		assertTrue(AppHost.waitFor(locate::isFinishing, 5000));
		assertEquals(Activity.RESULT_OK, shadowOf(locate).getResultCode());
		Intent result = shadowOf(locate).getResultIntent();
		assertEquals(Locate.MY_LOCATION, result.getIntExtra(Locate.MODE, 0));
		// Coordinates come back in microdegrees: 51.5 becomes 51500000 and -0.12 becomes -120000.
		assertEquals(51500000, result.getIntExtra(Locate.LATITUDE, 0));
		assertEquals(-120000, result.getIntExtra(Locate.LONGITUDE, 0));
	}

	@Test
	public void addressSearchReturnsThePlacemarkOrSaysNotFound() {
		Locate locate = geocode("Golden Gate Park");
		assertEquals(Activity.RESULT_OK, shadowOf(locate).getResultCode());
		Placemark place = shadowOf(locate).getResultIntent().getParcelableExtra(Locate.PLACEMARK);
		assertEquals("Golden Gate Park, San Francisco, CA, USA", place.address());
		// The third argument allows a delta of 1 microdegree on the placemark's latitude.
		assertEquals(37769421, place.location().getLatitudeE6(), 1);

		Locate nowhere = geocode("Atlantis");
		// An address the stub server cannot geocode yields the failure alert; dismissing that
		// alert finishes the activity with RESULT_CANCELED.
		assertEquals(nowhere.getString(R.string.locate_geocoding_failed),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertTrue(AppHost.waitFor(nowhere::isFinishing, 1000));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(nowhere).getResultCode());
	}

	@Test
	public void myLocationWithLocationOffAsksForTheSettings() {
		// With both GPS and network providers off, my-location mode must show an alert, checked by
		// its title only; the MODE extra skips the chooser.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Locate locate = Robolectric.buildActivity(Locate.class,
				new Intent(Defs.LOCATE).putExtra(Locate.MODE, Locate.MY_LOCATION)).setup().get();
		assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		assertEquals(locate.getString(R.string.locate_gps_required_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void aCancelledLocatingDoesNotHoldBackTheNextOne() {
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Intent mine = new Intent(Defs.LOCATE).putExtra(Locate.MODE, Locate.MY_LOCATION);
		Locate first = Robolectric.buildActivity(Locate.class, mine).setup().get();
		// Waits for the locating progress dialog; cancelling it must finish the first activity.
		assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 5000));
		ShadowDialog.getLatestDialog().cancel();
		assertTrue(AppHost.waitFor(first::isFinishing, 2000));

		// Clearing the recorded dialogs ensures the next wait sees a progress dialog from the
		// second activity, not the cancelled one.
		ShadowDialog.reset();
		Robolectric.buildActivity(Locate.class, mine).setup();
		assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 5000));
		ShadowDialog.getLatestDialog().cancel();
	}

	private static Locate geocode(String address) {
		Locate locate = Robolectric.buildActivity(Locate.class,
				new Intent(Defs.LOCATE).putExtra(Locate.MODE, Locate.GEOCODING).putExtra(Locate.ADDRESS, address)).setup().get();
		// Stops once the activity finishes or the latest alert is no longer a progress dialog. The
		// boolean is ignored, so callers assert whichever state was reached.
		AppHost.waitFor(() -> locate.isFinishing() || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000);
		return locate;
	}
}

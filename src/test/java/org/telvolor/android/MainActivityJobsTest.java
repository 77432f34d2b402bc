/*
 * Robolectric tests that drive MainActivity's map jobs against the services that AppHost starts.
 * Each test posts its pebbles through the pebble server, then launches the activity and moves the
 * map. It then waits, through frames, for pins, dialogs, toasts or started intents to appear.
 * setUp creates the services and HTTP client fresh for each test and moves the shared place
 * counter, so each test's posts land well apart; tearDown shuts both down. Tests that relaunch the
 * activity first destroy the old controller.
 */
package org.telvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.apache.http.client.HttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUiAutomation;
import org.telvolor.AppHost;
import org.telvolor.client.impl.NetworkRunnable;
import org.telvolor.client.impl.ServiceCenterImpl;
import org.telvolor.common.Defs;
import org.telvolor.data.Area;
import org.telvolor.data.Media;
import org.telvolor.data.Pebble;
import org.telvolor.data.Tile;
import org.telvolor.maps.PinOverlay;
import org.telvolor.net.PebbleServer;
import org.telvolor.stubserver.StubServer;
import org.telvolor.utils.CrashReport;
import org.telvolor.utils.ShareUrlHelper;

/**
 * The main map's jobs, from MainActivity's start through the app's services to the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class MainActivityJobsTest {
	/**
	 * Category ids passed to post, to the rating update and to the share url encoders; the
	 * category bar and chooser tests need two distinct values, so one category can be hidden or
	 * grouped while the other is not.
	 */
	private static final int DOG = 45054, CAT = 49150;
	/** Each test posts its pebbles at its own place, far from the others. */
	private static int place;

	/**
	 * Replaced in every setUp; post, picture and the featured and network tests reach the servers
	 * through it.
	 */
	private ServiceCenterImpl services;
	private HttpClient http;
	/**
	 * Set by launch and replaced on each relaunch, so tests that relaunch must destroy the
	 * previous controller first.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	/**
	 * Derived from place in setUp; every post and map move in a test is made relative to it.
	 */
	private GeoPoint here;

	@Before
	public void setUp() throws Exception {
		// The field is static, so it is cleared here rather than carried over from an earlier test
		// in the same run.
		CrashReport.reportFile = null;
		// A phone used by touch: the map's taps hit pins rather than click the pointer.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		// Not a first start: no welcome dialog over the map, except where a test asks for one.
		prefs().edit().putInt("versionCode", 184).commit();
		// The cast gives access to the pebble server, image uploader, network, featured and user
		// data services that the tests call directly.
		services = (ServiceCenterImpl) AppHost.start();
		http = AppHost.http();
		// With place 1, here is 13000000, 16000000 in micro degrees; place 2 gives 14000000,
		// 17000000. Each test is therefore a whole degree away on both axes from the one before.
		place++;
		here = new GeoPoint(12000000 + place * 1000000, 15000000 + place * 1000000);
	}

	@After
	public void tearDown() {
		// Releases the client's pooled connections before the services stop, so the next setUp
		// starts with a fresh client.
		http.getConnectionManager().shutdown();
		AppHost.stop();
	}

	@Test
	public void browsesPinsOfTheBlocksInView() {
		Pebble dog = post(DOG, here, "Rex - Walk", null);
		Pebble cat = post(CAT, offset(here, 2000), "Mia - Nap", null);
		launch();
		goTo(here, 13);
		// The zoom-in button is clicked from zoom 13, so the level checked next must be exactly
		// one higher.
		main.findViewById(R.id.map_zoom_in).performClick();
		assertEquals(14, main.mMap.getZoomLevel());
		assertTrue(frames(() -> pins().containsAll(Arrays.asList(dog, cat))));
		// Exactly two pins holds only because no earlier test posted near this test's place.
		assertEquals(2, pins().size());

		// a pin just inside the left edge is still shown
		Rect visible = main.mMap.boundsVisible;
		// Converts a pixel 4 px in from the visible left edge into a geo point, to measure how far
		// the dog pin must move to sit there.
		GeoPoint edge = main.mMap.getProjection().fromPixels(visible.left + 4, visible.centerY());
		GeoPoint c = main.mMap.getController2().getCenter();
		// Shifts the centre east by the dog's longitude minus the edge point's longitude, which
		// brings the dog to about 4 px inside the left edge.
		goTo(new GeoPoint(c.getLatitudeE6(), c.getLongitudeE6() + dog.location().getLongitudeE6() - edge.getLongitudeE6()), 14);
		assertTrue(frames(() -> main.mMap.getProjection().toPixels(dog.location(), null).x < visible.left + 10 && pins().contains(dog)));
	}

	@Test
	public void wellRatedPebbleGetsItsThumbnailOnThePin() throws Exception {
		Pebble pb = post(DOG, here, "Rex - Walk", picture());
		// Rates the pebble before launch, so the first tile load already carries the rating that
		// makes it well rated.
		services.getPebbleServer().updateRating(http, pb.uuid(), pb.tileId(), DOG, 12, 0, null, null);
		launch();
		goTo(here, 14);
		assertTrue(frames(() -> main.mMap.pinOverlay().isPreview(pb)));
	}

	@Test
	public void unratedPebblesOfOneTileAllGetThumbnails() throws Exception {
		Pebble rex = post(DOG, here, "Rex - Walk", picture()), max = post(DOG, offset(here, 2000), "Max - Fetch", picture());
		launch();
		goTo(here, 14); // three previews a tile at this zoom
		assertTrue(frames(() -> main.mMap.pinOverlay().isPreview(rex) && main.mMap.pinOverlay().isPreview(max)));
	}

	@Test
	public void categoryBarHidesAndShowsItsPins() {
		Pebble dog = post(DOG, here, "Rex - Walk", null);
		Pebble cat = post(CAT, offset(here, 2000), "Mia - Nap", null);
		launch();
		goTo(here, 14);
		assertTrue(frames(() -> pins().contains(dog)));
		CheckBox dogs = (CheckBox) main.findViewById(R.id.category_dog);
		// The first click unchecks the dog category; the second click restores it.
		dogs.performClick();
		assertTrue(frames(() -> !pins().contains(dog) && pins().contains(cat)));
		assertFalse(dogs.isChecked());
		dogs.performClick();
		assertTrue(frames(() -> pins().contains(dog)));
	}

	@Test
	public void tappingPinsSelectsOneOrOffersAChoice() {
		Pebble rex = post(DOG, here, "Rex - Walk", null);
		// Max and Mia are only one micro degree apart, so at zoom 14 their pins overlap; Rex,
		// 15000 away, can be tapped on its own.
		Pebble max = post(DOG, offset(here, -15000), "Max - Swim", null);
		Pebble mia = post(CAT, offset(here, -15001), "Mia - Nap", null);
		launch();
		goTo(here, 14);
		assertTrue(frames(() -> pins().size() == 3));
		tap(rex);
		assertEquals(rex, main.mMap.pinOverlay().selectedPebble());
		View pointer = main.mPointerController.getPointer();
		assertEquals(View.VISIBLE, pointer.getVisibility());
		// post builds the description as "Name:" plus the first word of the title, so "Rex - Walk"
		// gives the name Rex and the story after the blank line.
		assertEquals("Rex", ((TextView) pointer.findViewById(R.id.pointer_name)).getText().toString());
		assertEquals("A story.", ((TextView) pointer.findViewById(R.id.pointer_desc)).getText().toString());

		// The tap on Mia also hits Max, so a chooser listing both appears instead of a direct
		// selection.
		tap(mia);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, chooser.getListView().getAdapter().getCount());
		// Picks the second entry; the assertion accepts either pebble because the test does not
		// fix the list's order.
		shadowOf(chooser).clickOnItem(1);
		assertTrue(Arrays.asList(max, mia).contains(main.mMap.pinOverlay().selectedPebble()));
	}

	@Test
	public void prevAndNextWalkTheViewedPinsThenPickARandomOne() {
		Pebble a = post(DOG, here, "Rex - Walk", null);
		Pebble b = post(CAT, offset(here, 4000), "Mia - Nap", null);
		launch();
		goTo(here, 14);
		assertTrue(frames(() -> pins().size() == 2));
		// Selecting a and then b builds the history that prev and next walk.
		main.setSelectedPebble(a);
		main.setSelectedPebble(b);
		main.findViewById(R.id.map_prev).performClick();
		assertEquals(a, main.mMap.pinOverlay().selectedPebble());
		assertEquals(a, main.mPointerController.getPointer().getPebble());
		assertNear(a.location(), main.mMap.getController2().getCenter());
		// Prev turns disabled because a is the oldest entry of the history.
		assertFalse(main.findViewById(R.id.map_prev).isEnabled());
		main.findViewById(R.id.map_next).performClick();
		assertEquals(b, main.mMap.pinOverlay().selectedPebble());
		// With nothing selected, next has no history to follow and must pick some pin in view.
		main.setSelectedPebble(null);
		main.findViewById(R.id.map_next).performClick();
		assertTrue(pins().contains(main.mMap.pinOverlay().selectedPebble()));
	}

	@Test
	public void tappingThePointerOpensTheDetail() {
		Pebble pb = post(DOG, here, "Rex - Walk", null);
		launch();
		goTo(here, 14);
		assertTrue(frames(() -> pins().contains(pb)));
		main.setSelectedPebble(pb);
		main.mPointerController.getPointer().performClick();
		ShadowActivity.IntentForResult detail = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Defs.DETAIL.getAction(), detail.intent.getAction());
		assertEquals(R.string.detail, detail.requestCode);
		// The detail request carries the pebble itself plus the map centre, whose latitude key is
		// checked.
		assertEquals(pb, detail.intent.getParcelableExtra("pebble"));
		assertTrue(detail.intent.hasExtra("centerLatitude"));
	}

	@Test
	public void refreshReloadsTheTilesButNotTwiceInARow() {
		Pebble first = post(DOG, here, "Rex - Walk", null);
		launch();
		goTo(here, 14);
		assertTrue(frames(() -> pins().contains(first)));
		// Posted after the tiles loaded, so it can only appear through a reload.
		Pebble later = post(DOG, offset(here, 1000), "Max - Swim", null);
		shadowOf(main).clickMenuItem(R.string.refresh);
		assertTrue(frames(() -> pins().contains(later)));
		// An immediate second refresh is turned down with a toast rather than reloading again.
		shadowOf(main).clickMenuItem(R.string.refresh);
		assertEquals(main.getString(R.string.err_refresh_reject), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void featuredStripShowsServerPicksAndRemembersBeingHidden() throws Exception {
		post(DOG, here, "Rex - Walk", picture());
		launch();
		Gallery gallery = (Gallery) main.findViewById(R.id.gallery);
		assertEquals(View.VISIBLE, main.findViewById(R.id.featured).getVisibility());
		assertTrue(frames(() -> gallery.getCount() > 0));
		// The first entry of the service's featured list is expected behind gallery position 0.
		Pebble first = services.getFeaturedService().getFeaturedList().get(0);
		gallery.performItemClick(gallery.getChildAt(0), 0, 0);
		assertEquals(first, main.mMap.pinOverlay().selectedPebble());
		// Choosing a featured pebble both selects it and jumps the map to zoom 7 around it.
		assertEquals(7, main.mMap.getZoomLevel());
		assertNear(first.location(), main.mMap.getController2().getCenter());

		shadowOf(main).clickMenuItem(R.string.show_featured);
		assertEquals(View.GONE, main.findViewById(R.id.featured).getVisibility());
		// The strip stays hidden after a full destroy and relaunch, so the choice is kept beyond
		// the activity instance.
		controller.pause().stop().destroy();
		launch();
		assertEquals(View.GONE, main.findViewById(R.id.featured).getVisibility());
	}

	@Test
	public void listButtonAsksForThePebblesInView() {
		launch();
		goTo(here, 12);
		main.findViewById(R.id.map_list).performClick();
		ShadowActivity.IntentForResult list = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Defs.PEBBLE_LIST.getAction(), list.intent.getAction());
		assertEquals(R.string.pebble_list, list.requestCode);
		Area area = list.intent.getParcelableExtra("area");
		// The area sent with the list request must cover the map centre that goTo just set.
		assertTrue(area.contains(here));
		assertEquals(12, list.intent.getIntExtra("centerZoomLevel", 0));
		assertNear(here, new GeoPoint(list.intent.getIntExtra("centerLatitude", 0), list.intent.getIntExtra("centerLongitude", 0)));
	}

	@Test
	public void postMenuStartsPostingAtTheMapCentre() {
		launch();
		goTo(here, 15);
		shadowOf(main).clickMenuItem(R.string.post_pebble);
		ShadowActivity.IntentForResult post = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Defs.POST_PEBBLE.getAction(), post.intent.getAction());
		assertEquals(R.string.post_pebble, post.requestCode);
		assertEquals(15, post.intent.getIntExtra("centerZoomLevel", 0));
		assertNear(here, new GeoPoint(post.intent.getIntExtra("centerLatitude", 0), post.intent.getIntExtra("centerLongitude", 0)));
	}

	@Test
	public void myProfileWithoutAnAccountAsksToSignUp() {
		launch();
		shadowOf(main).clickMenuItem(R.string.my_profile);
		ShadowActivity.IntentForResult signup = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Defs.SIGNUP.getAction(), signup.intent.getAction());
		assertEquals(R.string.profile_require_account, signup.requestCode);
		assertTrue(signup.intent.getBooleanExtra("requireAccount", false));
	}

	// The address search runs in Locate; MainActivity shows the place.
	@Test
	public void goToAnAddressShowsThePlace() {
		launch();
		shadowOf(main).clickMenuItem(R.string.go_to);
		ShadowActivity.IntentForResult goTo = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Defs.LOCATE.getAction(), goTo.intent.getAction());
		// Builds Locate from a copy of the requested intent; the dialog it opens on setup has its
		// second item clicked before the search text is typed.
		Locate locate = Robolectric.buildActivity(Locate.class, new Intent(goTo.intent)).setup().get();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		((TextView) locate.findViewById(R.id.search_src_text)).setText("Denver");
		locate.findViewById(R.id.search_go_btn).performClick();
		// The search completes asynchronously, so the test waits for Locate to finish itself
		// before reading its result.
		assertTrue(AppHost.waitFor(locate::isFinishing, 10000));
		assertEquals(Activity.RESULT_OK, shadowOf(locate).getResultCode());
		// Hands Locate's result back to the main activity, as the system would on return.
		shadowOf(main).receiveResult(goTo.intent, Activity.RESULT_OK, shadowOf(locate).getResultIntent());
		assertNear(new GeoPoint(39739236, -104990251), main.mMap.getController2().getCenter());
		assertTrue(main.mMap.getZoomLevel() >= 9);

		// A letter key pressed on the map opens Locate in mode 2, with that letter already filled
		// in as the address.
		main.onKeyDown(KeyEvent.KEYCODE_D, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D));
		Intent typed = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(2, typed.getIntExtra("mode", 0));
		assertEquals("d", typed.getStringExtra("address"));
	}

	// A fix the location service already has completes "locate me" at once.
	@Test
	public void locateAtStartupCentresOnMyLocationEachTime() {
		// The fix's time is set to now so that it counts as current; its coordinates are here
		// converted from micro degrees to degrees.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(here.getLatitudeE6() / 1e6);
		fix.setLongitude(here.getLongitudeE6() / 1e6);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		prefs().edit().putBoolean("myLocationOnStartup", true).commit();
		// Two launches check that the startup locate works again after a destroy, not only on the
		// first run.
		for (int run = 0; run < 2; run++) {
			launch();
			// A null static status means the locate job has already ended.
			assertNull(MainActivity.myLocationStatus);
			assertEquals(13, main.mMap.getZoomLevel());
			assertNear(here, main.mMap.getController2().getCenter());
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void searchMenuStartsASearchAndListsItsResult() {
		launch();
		shadowOf(main).clickMenuItem(R.string.search);
		ShadowActivity.IntentForResult search = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Defs.SEARCH.getAction(), search.intent.getAction());
		assertEquals(R.string.search, search.requestCode);
		// A search result carrying q=rex must lead straight to a list request for that query.
		shadowOf(main).receiveResult(search.intent, Activity.RESULT_OK, new Intent(Defs.SEARCH).putExtra("q", "rex"));
		ShadowActivity.IntentForResult list = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(R.string.search_list, list.requestCode);
		assertEquals("rex", list.intent.getStringExtra("q"));
		assertTrue(list.intent.hasExtra("latitude"));
	}

	@Test
	public void greetingCardMenuAsksForTheTopCards() {
		launch();
		shadowOf(main).clickMenuItem(R.string.greeting_card);
		assertEquals(Defs.FETCH_GREETING_CARDS.getAction(), shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void preferencesCanAskForTheWelcome() {
		launch();
		// Confirms that setUp's stored versionCode kept the welcome from showing on its own.
		assertNull(ShadowDialog.getLatestDialog());
		shadowOf(main).clickMenuItem(R.string.preference);
		ShadowActivity.IntentForResult prefs = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Defs.PREFERENCE.getAction(), prefs.intent.getAction());
		// Result code 2 from the preferences screen is the request to show the welcome.
		shadowOf(main).receiveResult(prefs.intent, 2, null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void firstStartWelcomesAndAnUpgradeTellsWhatIsNew() {
		// No stored versionCode counts as a first start, so the welcome appears.
		prefs().edit().remove("versionCode").commit();
		launch();
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.welcome_title), shadowOf(welcome).getTitle().toString());
		welcome.findViewById(R.id.welcome_demo).performClick();
		Intent video = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals(Uri.parse(main.getString(R.string.welcome_demo_url)), video.getData());
		// The positive button's follow-up is posted to the main looper; the idle runs it before
		// the login intent is checked.
		welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Defs.LOGIN.getAction(), shadowOf(main).getNextStartedActivity().getAction());
		controller.pause().stop().destroy();

		// 183 is one below the value setUp stores to skip the welcome; this version counts as an
		// upgrade and shows the what's-new dialog.
		prefs().edit().putInt("versionCode", 183).commit();
		launch();
		Dialog whatsNew = ShadowDialog.getLatestDialog();
		assertTrue(whatsNew.isShowing());
		assertNotNull(whatsNew.findViewById(android.R.id.custom));
		assertNull(whatsNew.findViewById(R.id.welcome_demo));
	}

	@Test
	public void crashReportIsOfferedAndUploaded() throws Exception {
		java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "CrashReport.txt");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The report text ends with place so this test's upload can be told apart from earlier
			// ones kept in the server's static list.
			out.write(("ANDROID CLIENT CRASH REPORT\nCRASH THREAD: main" + place).getBytes());
		}
		launch();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.crash_report_title), shadowOf(ask).getTitle().toString());
		assertNotNull(ask.findViewById(R.id.disable_crash_report));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the upload the button posts; the local file must then be gone and a toast shown.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.crash_report_toast), ShadowToast.getTextOfLatestToast());
		assertFalse(file.exists());
		// crashReports is private and static on StubServer, so reflection reads it, and get takes
		// null.
		java.lang.reflect.Field field = StubServer.class.getDeclaredField("crashReports");
		field.setAccessible(true);
		List<?> received = (List<?>) field.get(null);
		assertTrue(AppHost.waitFor(() -> received.toString().contains("CRASH THREAD: main" + place), 10000));
	}

	@Test
	public void networkStatusShowsWorkAndOutages() throws Exception {
		launch();
		View spinner = main.findViewById(R.id.network_progress);
		CountDownLatch release = new CountDownLatch(1);
		// A job that blocks on the latch keeps the network service busy, so the progress spinner
		// must appear.
		services.getNetworkService().add(new NetworkRunnable() {
			public void run(HttpClient httpClient) {
				try {
					release.await();
				}
				catch (InterruptedException e) {
					// done
				}
			}
			public void cancel() {
			}
			// Returning false keeps a later job from cancelling this one while the test waits on
			// it.
			public boolean cancelable(NetworkRunnable replacement) {
				return false;
			}
			public float priority() {
				return 0;
			}
		});
		assertTrue(frames(() -> spinner.getVisibility() == View.VISIBLE));
		// Releasing the latch ends the job; the spinner must then drop to INVISIBLE.
		release.countDown();
		assertTrue(frames(() -> spinner.getVisibility() == View.INVISIBLE));

		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the connectivity broadcast should raise the network-unavailable
		// dialog.
		shadowOf(cm).setActiveNetworkInfo(null);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.err_network_unavailable_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void sharedLinksOfBothFormsOpenOnThePebble() {
		Pebble rex = post(DOG, here, "Rex - Walk", null);
		// Placed 50000 micro degrees away, so the second link has to move the map, which the final
		// assertNear checks.
		Pebble max = post(DOG, offset(here, 50000), "Max - Swim", null);
		String app = ShareUrlHelper.encodePebbleUrl(rex.tileId(), DOG, rex.uuid());
		String web = ShareUrlHelper.encodeHttpUrl(max.tileId(), DOG, max.uuid());
		// Both the app-scheme and the web link must resolve to MainActivity as a browsable view
		// intent.
		for (String url : new String[] {app, web}) {
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
			assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
					.resolveActivity(view, 0).activityInfo.name);
		}
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse(app)));
		assertTrue(frames(() -> rex.equals(main.mMap.pinOverlay().selectedPebble())));
		assertEquals(12, main.mMap.getZoomLevel());
		// Opening from a shared link also records the pebble as the user data center's special
		// one.
		assertEquals(rex, services.getUserDataCenter().getSpecial());

		// newIntent delivers the web link to the running activity instead of launching a new one.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)));
		assertTrue(frames(() -> max.equals(main.mMap.pinOverlay().selectedPebble())));
		assertNear(max.location(), main.mMap.getController2().getCenter());
	}

	// rules the jobs rest on

	@Test
	public void zoomButtonsFollowTheSavedZoomAtStart() {
		prefs().edit().putInt("zoomLevel", 13).commit();
		launch();
		assertEquals(13, main.mMap.getZoomLevel());
		assertTrue(frames(() -> main.findViewById(R.id.map_zoom_out).isEnabled()));
	}

	@Test
	public void aCrashReportTooLargeToReadIsStillOffered() throws Exception {
		java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "CrashReport.txt");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// 70000 zero bytes, more than the reader takes in, yet the report must still be
			// offered.
			out.write(new byte[70000]);
		}
		launch();
		assertEquals(main.getString(R.string.crash_report_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void sharedLinksThatLeadNowhereSaySo() {
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://pets.share.example/share?shid=broken")));
		// The expected message is the resource text with %1 replaced by the rejected url.
		assertEquals(main.getString(R.string.err_malformed_url).replace("%1", "http://pets.share.example/share?shid=broken"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// A well-formed link to a random uuid in a real tile, so the server finds no pebble.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(ShareUrlHelper.encodeHttpUrl(new Tile(here).id(), DOG, java.util.UUID.randomUUID()))));
		// Waits for the locate job's static status to clear before reading the dialog it leaves.
		assertTrue(frames(() -> MainActivity.locateStatus == null));
		assertEquals(main.getString(R.string.share_locate_missing),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(main.mMap.pinOverlay().selectedPebble());
	}

	@Test
	public void declinedCrashReportIsDeletedAndCanBeTurnedOff() throws Exception {
		java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "CrashReport.txt");
		// An empty report file is enough to trigger the offer.
		new FileOutputStream(file).close();
		launch();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) ask.findViewById(R.id.disable_crash_report)).setChecked(true);
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		assertTrue(prefs().getBoolean("disableCrashReport", false));
	}

	// helpers

	private void launch() {
		// The launcher intent that a normal start from the home screen sends.
		launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	private void launch(Intent intent) {
		// setup runs the activity through create, start and resume.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		main = controller.get();
		// The activity gets its service center asynchronously; tests must not touch the map until
		// it is set, which is waited for here.
		assertTrue(AppHost.waitFor(() -> main.serviceCenter() != null, 5000));
	}

	/** Runs the main looper and draws the screen, as a phone would, until the condition holds. */
	private boolean frames(BooleanSupplier condition) {
		View screen = main.getWindow().getDecorView();
		// An offscreen bitmap of the decor view's size gives draw a target, so overlays do their
		// draw-time work as on a device.
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		// The deadline is read from SystemClock, which the looper idling advances as well, so each
		// pass moves it at least 20 ms toward the 20000 ms limit.
		for (long end = SystemClock.uptimeMillis() + 20000; SystemClock.uptimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			screen.draw(canvas);
			if (condition.getAsBoolean()) return true;
			try {
				// The real sleep gives background network threads time to deliver results between
				// frames.
				Thread.sleep(10);
			}
			catch (InterruptedException e) {
				// An interrupted wait counts as the condition not having been met.
				return false;
			}
		}
		return false;
	}

	private void goTo(GeoPoint g, int zoom) {
		main.mMap.getController2().setZoom(zoom);
		main.mMap.getController2().setCenter(g);
	}

	private List<Pebble> pins() {
		PinOverlay pins = main.mMap.pinOverlay();
		// Copies the overlay's pebbles under its read lock so a background load cannot change them
		// mid-copy; the caller gets a fixed snapshot.
		pins.pebblesLock.readLock().lock();
		try {
			return Arrays.asList(pins.pebbles().toArray(new Pebble[0]));
		}
		finally {
			pins.pebblesLock.readLock().unlock();
		}
	}

	/** A finger tap on the screen just above the pin's point. */
	private void tap(Pebble p) {
		// toPixels gives coordinates inside the map view, so the map's screen position is added
		// before the touch is injected.
		Point at = main.mMap.getProjection().toPixels(p.location(), null);
		int[] map = new int[2];
		main.mMap.getLocationOnScreen(map);
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// Down and up share one timestamp and the same point, 8 px above the pin's point,
			// which the map reads as a tap.
			ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(t, t, action, map[0] + at.x, map[1] + at.y - 8, 0));
		}
		// Lets the map handle the injected touches before the caller checks selection or dialogs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Pebble post(int category, GeoPoint where, String title, Media media) {
		// The title's first word becomes the Name line; a single media item is wrapped in a
		// one-element list, and null media means none.
		Pebble pb = new Pebble(null, 0, category, 0L, null, "Alice", null, null, null, null, where, title,
				"Name:" + title.split(" ")[0] + "\nKind:Mixed\n\nA story.", media == null ? null : Collections.singletonList(media), 0, 0);
		PebbleServer.PostResult post = services.getPebbleServer().post(http, pb, null, null, null);
		assertTrue(post.toString(), post.success);
		// Returns the pebble the server result carries, which the tests compare against pins and
		// selections.
		return post.pebble;
	}

	private Media picture() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A blank 64 by 48 JPEG is enough for the upload and for the thumbnail url.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		// Uploads into the tile containing here under the dog category, as the posts in the same
		// test use.
		org.telvolor.net.ImageUploader.UploadResult up = services.getImageUploader().upload(http, new Tile(here).id(), DOG, jpeg.toByteArray(), null);
		assertTrue(up.toString(), up.success);
		// Wraps the upload result's thumbnail url and image url in a Media for post.
		return new Media("", up.thmurl, up.url);
	}

	private static GeoPoint offset(GeoPoint g, int dLatE6) {
		// Moves both latitude and longitude by the same amount; offset(here, 2000) moves 0.002
		// degrees north and east, and a negative value moves south and west.
		return new GeoPoint(g.getLatitudeE6() + dLatE6, g.getLongitudeE6() + dLatE6);
	}

	private static void assertNear(GeoPoint expected, GeoPoint actual) {
		// A tolerance of 20000 micro degrees is 0.02 degrees on each axis.
		assertEquals(expected.getLatitudeE6(), actual.getLatitudeE6(), 20000);
		assertEquals(expected.getLongitudeE6(), actual.getLongitudeE6(), 20000);
	}

	private static android.content.SharedPreferences prefs() {
		// The file the tests edit before launch to set the stored version, zoom level and startup
		// options.
		return RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
	}
}

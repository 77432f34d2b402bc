/*
 * Drives PebbleList through Robolectric the way MainActivity opens it, after posting pebbles
 * through the app's own PebbleServer so the lists have something to load. Each test starts the app
 * in setUp and stops it in tearDown. It posts at a fresh point from somewhere(), moves the tile
 * service over that point and builds the list with openList. It then picks a tab with list() and
 * waits, up to ten seconds, for the background load to fill the adapter before acting. Results are
 * read from the activity's shadow: the intent it started for the detail, or the result code and
 * intent it finishes with.
 */
package org.telvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.telvolor.AppHost;
import org.telvolor.client.impl.ServiceCenterImpl;
import org.telvolor.common.Defs;
import org.telvolor.data.Area;
import org.telvolor.data.Media;
import org.telvolor.data.Pebble;
import org.telvolor.data.TileArea;
import org.telvolor.net.PebbleServer;

/**
 * PebbleList's jobs (its tabs, open, long-press, unavailable pebbles, refresh), started with the
 * intent MainActivity sends, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class PebbleListJobsTest {
	/**
	 * The same value goes into every pebble built by pebble() and into the delete call in
	 * deletedFavouriteIsOfferedForRemoval.
	 */
	static final int DOG = 45054;

	/**
	 * Set from AppHost.start in setUp. It is cast to the implementation to reach getPebbleServer,
	 * getTileService and the other accessors the tests call.
	 */
	private ServiceCenterImpl sc;

	@Before
	public void setUp() throws Exception {
		sc = (ServiceCenterImpl) AppHost.start();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/**
	 * Builds an unsaved pebble. The name ends up in its title and in the Name and Title lines of
	 * the detail text, and the story follows a blank line at the end.
	 */
	public static Pebble pebble(GeoPoint at, String name, String story, List<Media> medias) {
		return new Pebble(null, 0, DOG, 0L, null, "Alice", null, null, null, "Elm Street 1", at, name + " - Walk",
				"Index:0\nName:" + name + "\nKind:Beagle\nTitle:" + name + " walks\n\n" + story, medias, 0, 0);
	}

	/** Posts (or edits) a pebble through the app's PebbleServer; the result holds its token. */
	public static PebbleServer.PostResult post(ServiceCenterImpl sc, Pebble p, PebbleServer.EditInfo edit, String pblsid) {
		// Fails the test at once, with the result's text, when the server turns the post down, so
		// callers can rely on r.pebble.
		PebbleServer.PostResult r = sc.getPebbleServer().post(AppHost.http(), p, edit, pblsid, null);
		assertTrue(r.toString(), r.success);
		return r;
	}

	public static PebbleServer.PostResult post(ServiceCenterImpl sc, GeoPoint at, String name, List<Media> medias) {
		return post(sc, pebble(at, name, "A walk in the park", medias), null, null);
	}

	public static GeoPoint somewhere() {
		// Latitude is 36000000 plus up to 899999 microdegrees, so each call lands between 36.0 and
		// 36.9 degrees north on one meridian, and pebbles from different calls rarely fall in the
		// same list area.
		return new GeoPoint(36000000 + (int) (System.nanoTime() % 900000), -95000000);
	}

	/** The list of a tab, once the tab is shown. */
	private static ListView list(PebbleList a, String tab) {
		// The tab must be current before its view can be searched; R.id.list1 is looked up inside
		// that tab's view only.
		a.getTabHost().setCurrentTabByTag(tab);
		return (ListView) a.getTabHost().getCurrentView().findViewById(R.id.list1);
	}

	/**
	 * Linear search by equals. A result of -1 means the pebble is not loaded yet, which the waits
	 * below poll for.
	 */
	private static int indexOf(ListView lv, Pebble p) {
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (p.equals(a.getItem(i))) return i;
		}
		return -1;
	}

	/** Moves the tile service over the pebble as the map would, and opens the list of that area. */
	private PebbleList openList(GeoPoint at) {
		// A box of 5000 microdegrees (0.005 degrees) each way: top-left is north-west, so latitude
		// goes up and longitude down, and bottom-right is the reverse.
		GeoPoint tl = new GeoPoint(at.getLatitudeE6() + 5000, at.getLongitudeE6() - 5000);
		GeoPoint br = new GeoPoint(at.getLatitudeE6() - 5000, at.getLongitudeE6() + 5000);
		// Done before the activity is built, as the map would do it, so the tile service already
		// covers the area the intent names.
		sc.getTileService().moveTo(new TileArea(tl, br), 16, 0);
		Intent i = new Intent(Defs.PEBBLE_LIST);
		i.putExtra("area", new Area(tl, br));
		i.putExtra("centerLatitude", at.getLatitudeE6());
		i.putExtra("centerLongitude", at.getLongitudeE6());
		i.putExtra("centerZoomLevel", 16);
		return Robolectric.buildActivity(PebbleList.class, i).setup().get();
	}

	@Test
	public void inViewTabListsTheAreaAndPassesTheDetailResultBack() {
		GeoPoint at = somewhere();
		Pebble p = post(sc, at, "Rex", null).pebble;
		PebbleList a = openList(at);
		ListView lv = list(a, PebbleList.IN_VIEW);
		assertTrue(AppHost.waitFor(() -> indexOf(lv, p) >= 0, 10000));

		// Clicking an ordinary row starts the detail for a result, carrying the pebble and the map
		// centre.
		lv.performItemClick(null, indexOf(lv, p), 0);
		Intent detail = shadowOf((Activity) a).getNextStartedActivityForResult().intent;
		assertEquals(Defs.DETAIL.getAction(), detail.getAction());
		assertEquals(p, detail.getParcelableExtra(PebbleList.PEBBLE));
		assertEquals(at.getLatitudeE6(), detail.getIntExtra("centerLatitude", 0));

		Intent back = new Intent().putExtra("pebble", p);
		// Answering that request with RESULT_GOTO_LOCATION makes the list finish and forward the
		// same code and pebble to its own caller.
		shadowOf((Activity) a).receiveResult(detail, MainActivity.RESULT_GOTO_LOCATION, back);
		assertTrue(a.isFinishing());
		assertEquals(MainActivity.RESULT_GOTO_LOCATION, shadowOf((Activity) a).getResultCode());
		assertEquals(p, shadowOf((Activity) a).getResultIntent().getParcelableExtra("pebble"));
	}

	@Test
	public void featuredTabLongPressShowsAPebbleOnTheMap() {
		GeoPoint at = somewhere();
		// Posted with one media before the list opens. The test then takes whatever row comes
		// first, which need not be this pebble.
		post(sc, at, "Star", Arrays.asList(new Media("Star", null, "http://s1.server.example/img/none.jpg")));
		PebbleList a = openList(at);
		ListView lv = list(a, PebbleList.FEATURED);
		assertTrue(AppHost.waitFor(() -> lv.getAdapter().getCount() > 0, 10000));
		Pebble first = (Pebble) lv.getAdapter().getItem(0);

		// The long-press listener is called directly and opens a dialog of actions. Item 1
		// finishes the list with RESULT_OK, the tab name and the pressed pebble.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // show on map
		assertTrue(a.isFinishing());
		assertEquals(android.app.Activity.RESULT_OK, shadowOf((Activity) a).getResultCode());
		Intent result = shadowOf((Activity) a).getResultIntent();
		assertEquals(PebbleList.FEATURED, result.getStringExtra(PebbleList.TAB_NAME));
		assertEquals(first, result.getParcelableExtra(PebbleList.PEBBLE));
	}

	@Test
	public void whatsNewTabPagesThroughTheNewestPebbles() {
		Pebble p = null;
		// 26 posts, one more than a page of 25, so the last row can only become a pebble after a
		// second page is fetched.
		for (int i = 0; i < 26; i++) {
			p = post(sc, somewhere(), "New" + i, null).pebble;
		}
		final Pebble newest = p;
		PebbleList a = openList(somewhere());
		ListView lv = list(a, PebbleList.WHATS_NEW);
		ListAdapter ad = lv.getAdapter();
		// a page of 25 and the loading row, whose drawing asks for the next page (the shown list may
		// already have drawn it)
		assertTrue(AppHost.waitFor(() -> ad.getCount() >= 26 && newest.equals(ad.getItem(0)), 10000));
		ad.getView(25, null, lv);
		// Row 25 is the loading row until the next page arrives; once it does, that position holds
		// a Pebble.
		assertTrue(AppHost.waitFor(() -> ad.getItem(25) instanceof Pebble, 10000));
	}

	@Test
	public void deletedFavouriteIsOfferedForRemoval() {
		GeoPoint at = somewhere();
		PebbleServer.PostResult r = post(sc, at, "Gone", null);
		// Favourite first, then deleted on the server with the post's token, then synced, so the
		// user data holds a favourite the server no longer has.
		sc.getUserDataCenter().putFavourite(r.pebble);
		assertTrue(sc.getPebbleServer().delete(AppHost.http(), r.pebble.uuid(), r.pebble.tileId(), DOG, r.token, null, null).success);
		sc.getUpdateService().syncUserData(true);

		PebbleList a = openList(at);
		ListView lv = list(a, PebbleList.IN_VIEW);
		// Waits until the pebble's row exists and is flagged deleted.
		assertTrue(AppHost.waitFor(() -> indexOf(lv, r.pebble) >= 0
				&& ((Pebble) lv.getAdapter().getItem(indexOf(lv, r.pebble))).deleted(), 10000));
		// Clicking an unavailable row asks whether to remove it. OK drops the favourite in the
		// background, hence the wait.
		lv.performItemClick(null, indexOf(lv, r.pebble), 0);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.delete_unavailable_pebble_list), shadowOf(dlg).getMessage().toString());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.waitFor(() -> !sc.getUserDataCenter().isFavourite(r.pebble.uuid()), 5000));
	}

	@Test
	public void refreshReloadsTheAreaAtMostOnceIn10Seconds() {
		GeoPoint at = somewhere();
		Pebble first = post(sc, at, "First", null).pebble;
		PebbleList a = openList(at);
		ListView lv = list(a, PebbleList.IN_VIEW);
		assertTrue(AppHost.waitFor(() -> indexOf(lv, first) >= 0, 10000));
		// Posted after the first load, so only a refresh can bring it into the list.
		Pebble later = post(sc, at, "Later", null).pebble;

		a.onOptionsItemSelected(new RoboMenuItem(R.string.refresh));
		assertTrue(AppHost.waitFor(() -> indexOf(lv, later) >= 0, 10000));
		// A second refresh straight after the first is rejected with a toast instead of reloading.
		a.onOptionsItemSelected(new RoboMenuItem(R.string.refresh));
		assertEquals(a.getString(R.string.err_refresh_reject), ShadowToast.getTextOfLatestToast());
	}
}

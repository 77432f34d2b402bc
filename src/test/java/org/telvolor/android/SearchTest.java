/*
 * Robolectric tests that run the search dialog and then the search list started with its result,
 * against the stub server the application host provides. searchList repeats what MainActivity does
 * in between: it requires the dialog to have finished with RESULT_OK, adds the map centre in
 * microdegrees to the result intent, and starts SearchList with it. results and the polling waits
 * give the server-backed list time to fill. The tests cover name search with its length check,
 * kind search with its two sort orders, and the results SearchList hands back for detail and map
 * actions.
 */
package org.telvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telvolor.android.PebbleListJobsTest.pebble;
import static org.telvolor.android.PebbleListJobsTest.post;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.telvolor.AppHost;
import org.telvolor.client.impl.ServiceCenterImpl;
import org.telvolor.common.Defs;
import org.telvolor.data.Pebble;

/**
 * The search dialog and the search list, joined as MainActivity joins them, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private ServiceCenterImpl sc;

	@Before
	public void setUp() throws Exception {
		sc = (ServiceCenterImpl) AppHost.start();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** What MainActivity does with the search dialog's result: adds the map centre and starts it. */
	private static SearchList searchList(Search search, GeoPoint centre) {
		// The dialog must already have finished; otherwise its result intent is not the one
		// MainActivity would receive.
		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		Intent data = shadowOf(search).getResultIntent();
		data.putExtra("latitude", centre.getLatitudeE6());
		data.putExtra("longitude", centre.getLongitudeE6());
		return Robolectric.buildActivity(SearchList.class, data).setup().get();
	}

	private static ListAdapter results(SearchList list, int count) {
		ListAdapter a = ((ListView) list.findViewById(R.id.list1)).getAdapter();
		// Waits up to 10000 ms for exactly count rows and a non-null last row.
		assertTrue(AppHost.waitFor(() -> a.getCount() == count && a.getItem(count - 1) != null, 10000));
		return a;
	}

	@Test
	public void nameSearchListsMatchesThatOpenTheirDetail() {
		// The name is built from nanoTime in base 36 behind a fixed prefix, so only this post
		// matches even though the server keeps earlier posts.
		String name = "Zq" + Long.toString(System.nanoTime(), 36);
		Pebble p = post(sc, PebbleListJobsTest.somewhere(), name, null).pebble;
		Search search = Robolectric.buildActivity(Search.class, new Intent(Defs.SEARCH)).setup().get();
		TextView field = search.findViewById(R.id.search_by_name);
		// A single character is rejected: the dialog stays open and the field shows the too-short
		// error.
		field.setText("Z");
		search.findViewById(R.id.search_go_btn).performClick();
		assertFalse(search.isFinishing());
		assertEquals(search.getString(R.string.search_error_too_short), field.getError().toString());

		// Searching for the lower-case name still finds the post, so name matching ignores case.
		field.setText(name.toLowerCase());
		search.findViewById(R.id.search_go_btn).performClick();
		assertEquals(Defs.SEARCH_NAME.getAction(), shadowOf(search).getResultIntent().getAction());
		SearchList list = searchList(search, p.location());
		ListAdapter a = results(list, 1);
		assertEquals(p, a.getItem(0));

		ListView lv = list.findViewById(R.id.list1);
		// Clicking a row starts the detail screen for a result; when that screen returns
		// RESULT_PROFILE with a uid, the list finishes with the same code and uid.
		lv.performItemClick(null, 0, 0);
		Intent detail = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(Defs.DETAIL.getAction(), detail.getAction());
		shadowOf(list).receiveResult(detail, MainActivity.RESULT_PROFILE, new Intent().putExtra("uid", "7"));
		assertEquals(MainActivity.RESULT_PROFILE, shadowOf(list).getResultCode());
		assertEquals("7", shadowOf(list).getResultIntent().getStringExtra("uid"));
	}

	@Test
	public void kindSearchSortsByDistanceOrTimeAndShowsAResultOnTheMap() {
		// The latitude varies with each run so earlier posts do not crowd the area: a remainder of
		// 250000 gives -33250000 microdegrees, and every value stays between -33899999 and
		// -33000000.
		GeoPoint centre = new GeoPoint(-33000000 - (int) (System.nanoTime() % 900000), 151000000);
		Pebble near = post(sc, cat(centre, "Near"), null, null).pebble;
		// far is posted after near, so near comes first when sorted by distance and far comes
		// first when sorted by time.
		Pebble far = post(sc, cat(new GeoPoint(-60000000, 10000000), "Far"), null, null).pebble;
		Search search = Robolectric.buildActivity(Search.class, new Intent(Defs.SEARCH)).setup().get();
		ListView kinds = search.findViewById(R.id.search_by_kind);
		kinds.performItemClick(null, 1, 0); // cat
		// The chosen kind reaches the list as the Search.KIND extra in the dialog's result.
		assertEquals("bffe", shadowOf(search).getResultIntent().getStringExtra(Search.KIND));
		SearchList list = searchList(search, centre);
		assertTrue(AppHost.waitFor(() -> near.equals(((ListView) list.findViewById(R.id.list1)).getAdapter().getItem(0)), 10000));

		list.onOptionsItemSelected(new RoboMenuItem(R.string.search_sort_by_time));
		assertTrue(AppHost.waitFor(() -> far.equals(((ListView) list.findViewById(R.id.list1)).getAdapter().getItem(0)), 10000));

		ListView lv = list.findViewById(R.id.list1);
		// The long-click listener is called directly on row 0, which is far after the time sort.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // show on map
		assertEquals(MainActivity.RESULT_GOTO_LOCATION, shadowOf(list).getResultCode());
		// Show on map finishes the list with RESULT_GOTO_LOCATION and the selected pebble as the
		// SearchList.PEBBLE extra.
		assertEquals(far, shadowOf(list).getResultIntent().getParcelableExtra(SearchList.PEBBLE));
	}

	private static Pebble cat(GeoPoint at, String name) {
		Pebble p = pebble(at, name, "A cat", null);
		// Only author, address, title and detail carry over from the helper's pebble; the location
		// is the given point and the remaining constructor values are set here.
		return new Pebble(null, 0, 49150, 0L, null, p.author(), null, null, null, p.address(), at, p.title(), p.detail(),
				null, 0, 0);
	}
}

/*
 * Robolectric tests of DetailActivity against the stub server. Each test posts a pebble with
 * PebbleListJobsTest's helpers and opens the screen with the same intent the map or list sends. It
 * then acts on views of the current tab, or calls onOptionsItemSelected with a RoboMenuItem whose
 * id is the menu's string id. Outcomes are read from the result code and intent, the next started
 * activity, the latest toast or the stores of ServiceCenterImpl. Work that reaches the server is
 * awaited with AppHost.waitFor, so the main looper keeps delivering callbacks.
 */
package org.telvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telvolor.android.PebbleListJobsTest.pebble;
import static org.telvolor.android.PebbleListJobsTest.post;
import static org.telvolor.android.PebbleListJobsTest.somewhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.telvolor.AppHost;
import org.telvolor.client.AccountService;
import org.telvolor.client.PebbleHistoryClient;
import org.telvolor.client.impl.AccountServiceImpl;
import org.telvolor.client.impl.ServiceCenterImpl;
import org.telvolor.common.Defs;
import org.telvolor.data.Pebble;
import org.telvolor.data.Review;
import org.telvolor.net.PebbleServer;
import org.telvolor.utils.ShareUrlHelper;

/**
 * DetailActivity's jobs, opened with the intent the map or the list sends, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailJobsTest {
	private ServiceCenterImpl sc;

	@Before
	public void setUp() throws Exception {
		sc = (ServiceCenterImpl) AppHost.start();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	private DetailActivity open(Pebble p) {
		DetailActivity a = Robolectric.buildActivity(DetailActivity.class, detail(p)).setup().get();
		// A wait with a timeout of 0 idles the main looper once, so work posted during setup has
		// run before the test reads any views.
		AppHost.waitFor(() -> true, 0);
		return a;
	}

	private static Intent detail(Pebble p) {
		Intent i = new Intent(Defs.DETAIL);
		// The center coordinates come from the pebble's own location, in microdegrees.
		i.putExtra("centerLatitude", p.location().getLatitudeE6());
		i.putExtra("centerLongitude", p.location().getLongitudeE6());
		return i.putExtra(DetailActivity.PEBBLE, p);
	}

	/** A view of the shown tab (Robolectric keeps tab contents out of the window). */
	private static View v(DetailActivity a, int id) {
		// Searches only the current tab's view, so ids from another tab give null until that tab
		// is selected.
		return a.getTabHost().getCurrentView().findViewById(id);
	}

	private static String text(DetailActivity a, int id) {
		return ((TextView) v(a, id)).getText().toString();
	}

	private AccountService.AccountInfo signUp() {
		// Unique name from the nanosecond clock in base 36. Waits up to 10 s for the account info
		// to be set.
		String name = "u" + Long.toString(System.nanoTime() % 1000000000000L, 36);
		((AccountServiceImpl) sc.getAccountService()).signup(name, "secret", name + "@example.com", (k, v) -> { });
		assertTrue(AppHost.waitFor(() -> sc.getAccountService().getAccountInfo() != null, 10000));
		return sc.getAccountService().getAccountInfo();
	}

	/** The reviews of the review tab, once loaded. */
	private static ListView reviews(DetailActivity a) {
		// Selects the review tab first, because its list lives in that tab's view.
		a.getTabHost().setCurrentTabByTag(DetailActivity.REVIEW);
		return (ListView) a.getTabHost().getCurrentView().findViewById(R.id.list1);
	}

	private static Review review(ListView lv, int i) {
		// Returns null for positions past the end and for rows of another type, so waitFor can
		// poll until a real review arrives.
		return i < lv.getAdapter().getCount() && lv.getAdapter().getItem(i) instanceof Review
				? (Review) lv.getAdapter().getItem(i) : null;
	}

	@Test
	public void showsThePebblesDetail() {
		Pebble p = post(sc, somewhere(), "Rex", null).pebble;
		DetailActivity a = open(p);
		// Checks that the tab content is attached to the window, which the tab shadows in
		// FrameworkShadows make possible.
		assertTrue(a.getTabHost().getCurrentView().isShown()); // the tab is in the window
		assertEquals("Rex", text(a, R.id.detail_name));
		assertEquals("Rex walks", text(a, R.id.detail_story_title));
		assertEquals("A walk in the park", text(a, R.id.detail_story_body));
		assertTrue(text(a, R.id.detail_kind).endsWith("Beagle"));
		assertEquals("Elm Street 1", text(a, R.id.detail_address));
		assertEquals("Alice", text(a, R.id.detail_author_text));
		// With a single posted story, the link to more stories is gone.
		assertEquals(View.GONE, v(a, R.id.detail_more_story).getVisibility());
	}

	@Test
	public void favouriteTurnsOnAndOffAndANewOneGoesBackToTheMap() {
		Pebble p = post(sc, somewhere(), "Fav", null).pebble;
		DetailActivity a = open(p);
		View fav = v(a, R.id.detail_user_favourite);
		// The first two clicks update the user data center at once. The third is checked on the
		// view itself after the looper has run.
		fav.performClick();
		assertTrue(sc.getUserDataCenter().isFavourite(p.uuid()));
		fav.performClick();
		assertFalse(sc.getUserDataCenter().isFavourite(p.uuid()));
		fav.performClick();
		assertTrue(AppHost.waitFor(() -> ((android.widget.Checkable) fav).isChecked(), 2000));

		// Back, after a favourite was added, finishes the screen and returns ADD_FAVOURITE as true
		// to the caller.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		assertTrue(shadowOf((Activity) a).getResultIntent().getBooleanExtra(DetailActivity.ADD_FAVOURITE, false));
	}

	@Test
	public void thumbsUpIsCountedByTheServer() {
		Pebble p = post(sc, somewhere(), "Liked", null).pebble;
		DetailActivity a = open(p);
		v(a, R.id.detail_user_rating).performClick();
		// The rating text switches to the singular string once one vote is counted, and the local
		// store then holds a rating of 1.
		assertTrue(AppHost.waitFor(() -> text(a, R.id.detail_rating_text).equals(
				a.getString(R.string.detail_rating_text_singular)), 10000));
		assertEquals(1, sc.getUserDataCenter().getRating(p.uuid()));
	}

	@Test
	public void reviewIsPostedListedAndDeleted() {
		// Posting a review needs an account, so one is signed up first.
		signUp();
		Pebble p = post(sc, somewhere(), "Talked", null).pebble;
		DetailActivity a = open(p);
		a.onOptionsItemSelected(new RoboMenuItem(R.string.detail_menu_review_post));
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) form.findViewById(R.id.post_review_comment)).setText("Lovely dog");
		// The positive button sends the review, and the list is then read from the review tab.
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ListView lv = reviews(a);
		assertTrue(AppHost.waitFor(() -> review(lv, 0) != null, 10000));
		assertEquals("Lovely dog", review(lv, 0).comment());

		// a new screen reads it from the server; a tap on one's own review offers its deletion
		ListView again = reviews(open(p));
		assertTrue(AppHost.waitFor(() -> review(again, 0) != null, 10000));
		assertEquals("Lovely dog", review(again, 0).comment());
		// Tapping the row opens an item dialog. Choosing item 1 deletes the review, after which
		// the list is empty.
		again.performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(AppHost.waitFor(() -> review(again, 0) == null && again.getAdapter().getCount() == 0, 10000));
	}

	@Test
	public void storyAndReviewAreTranslated() {
		signUp();
		// Story and review are posted in German. The expected English text appears after the
		// translate button is pressed, and the button's label turns to detail_translate_off.
		Pebble p = post(sc, pebble(somewhere(), "Bello", "Mein Hund ist sehr freundlich", null), null, null).pebble;
		sc.getReviewService().postReview(p, new Review(0, p.uuid(), 1, "Ute", "Der Hund ist süß", 0, null, null), (k, v) -> { });
		DetailActivity a = open(p);
		v(a, R.id.detail_translate).performClick();
		assertTrue(AppHost.waitFor(() -> text(a, R.id.detail_story_body).equals("My dog is very friendly"), 10000));
		assertEquals(a.getString(R.string.detail_translate_off), text(a, R.id.detail_translate));

		ListView lv = reviews(a);
		assertTrue(AppHost.waitFor(() -> review(lv, 0) != null, 10000));
		// Row 0 is built straight from the adapter and its translate button pressed. The review's
		// comment then changes in place.
		View row = lv.getAdapter().getView(0, null, lv);
		row.findViewById(R.id.review_translate).performClick();
		assertTrue(AppHost.waitFor(() -> "The dog is cute".equals(review(lv, 0).comment()), 10000));
	}

	@Test
	public void historyTabShowsAnEarlierStoryInTheDetail() {
		PebbleServer.PostResult first = post(sc, somewhere(), "Old", null);
		// Reposting with the first post's uuid, tile id and token edits that post, which gives the
		// pebble a history of two stories.
		Pebble now = post(sc, pebble(first.pebble.location(), "Old", "A new day", null),
				new PebbleServer.EditInfo(first.pebble.uuid(), first.pebble.tileId(), first.token, true), null).pebble;
		DetailActivity a = open(now);
		v(a, R.id.detail_more_story).performClick();
		ListView lv = (ListView) a.getTabHost().getCurrentView().findViewById(R.id.list1);
		// the current story heads the list
		assertTrue(AppHost.waitFor(() -> lv.getAdapter().getItem(1) instanceof Pebble, 10000));

		// Row 1 is the earlier story. Choosing it returns to the detail tab with the old body and
		// stores index 1 in the intent.
		lv.performItemClick(null, 1, 0);
		assertEquals(DetailActivity.DETAIL, a.getTabHost().getCurrentTabTag());
		assertEquals("A walk in the park", text(a, R.id.detail_story_body));
		assertEquals(1, a.getIntent().getIntExtra(DetailActivity.HISTORY_INDEX, 0));
	}

	@Test
	public void aHistoryPageThatIsLoadingIsNotAskedForAgain() {
		PebbleServer.PostResult first = post(sc, somewhere(), "Old", null);
		Pebble now = post(sc, pebble(first.pebble.location(), "Old", "A new day", null),
				new PebbleServer.EditInfo(first.pebble.uuid(), first.pebble.tileId(), first.token, true), null).pebble;
		PebbleHistoryClient history = sc.getHistoryService().requireHistory(now);
		ReentrantReadWriteLock lock = (ReentrantReadWriteLock) history.lock();
		// Holding the write lock keeps the loaded page from being stored. hasQueuedThreads shows
		// the loader blocked on the lock while requireMore is called a second time.
		lock.writeLock().lock(); // the page arrives but waits to be listed
		try {
			history.requireMore();
			assertTrue(AppHost.waitFor(lock::hasQueuedThreads, 10000));
			history.requireMore(); // as the loading row asks again when it is drawn
		} finally {
			lock.writeLock().unlock();
		}
		assertTrue(AppHost.waitFor(history::isAll, 10000));
		// The second request must not load the page again: for a full second the list never grows
		// past the two stories.
		assertFalse(AppHost.waitFor(() -> history.pebbles().size() > 2, 1000));
		assertEquals(2, history.pebbles().size());
	}

	@Test
	public void sharesByEmailAndSms() {
		Pebble p = post(sc, somewhere(), "Shared", null).pebble;
		DetailActivity a = open(p);
		a.onOptionsItemSelected(new RoboMenuItem(R.string.share_by_email));
		Intent mail = shadowOf((Activity) a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Look at Shared on the pet map", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mail text ends with the pebble's share URL. The SMS body is the same subject line,
		// then a colon and the URL.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(p.httpUrl()));

		a.onOptionsItemSelected(new RoboMenuItem(R.string.share_by_sms));
		Intent sms = shadowOf((Activity) a).getNextStartedActivity();
		assertEquals("Look at Shared on the pet map: " + p.httpUrl(), sms.getStringExtra("sms_body"));
	}

	@Test
	public void barcodeEncodesTheShareLink() {
		Pebble p = post(sc, somewhere(), "Coded", null).pebble;
		DetailActivity a = open(p);
		a.onOptionsItemSelected(new RoboMenuItem(R.string.barcode));
		Intent encode = shadowOf((Activity) a).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.ENCODE", encode.getAction());
		// The encode intent carries the share URL as its data.
		assertEquals(p.httpUrl(), encode.getStringExtra("ENCODE_DATA"));
	}

	@Test
	public void spamIsReportedOnce() {
		Pebble p = post(sc, somewhere(), "Spam", null).pebble;
		DetailActivity a = open(p);
		a.onOptionsItemSelected(new RoboMenuItem(R.string.mark_spam));
		assertEquals(a.getString(R.string.report_inappropriate_toast), ShadowToast.getTextOfLatestToast());
		// A toast confirms at once. The encoded shid appears in the prefs under spam0 after the
		// report completes.
		String shid = ShareUrlHelper.encodeShid(p.tileId(), p.categoryId(), p.uuid());
		assertTrue(AppHost.waitFor(() -> shid.equals(sc.getPrefs().getString("spam0", null)), 10000));
	}

	@Test
	public void editAndNewStoryHandTheOwnPebbleToThePostScreen() {
		PebbleServer.PostResult mine = post(sc, somewhere(), "Mine", null);
		// Registering the post as one's own, with its token, makes the edit menu items available.
		sc.getUserDataCenter().putMyPost(mine.pebble, mine.token);
		DetailActivity a = open(mine.pebble);
		a.onOptionsItemSelected(new RoboMenuItem(R.string.detail_menu_edit));
		assertEquals(MainActivity.RESULT_EDIT, shadowOf((Activity) a).getResultCode());
		assertEquals(mine.token, sc.getPostPebbleService().getEditInfo().token);
		// The story title is the detail text after "Title:" up to the line break. Edit keeps that
		// field, and a new story drops it.
		assertEquals("Mine walks", sc.getPostPebbleService().getPebble().detail().split("Title:")[1].split("\n")[0]);

		DetailActivity b = open(mine.pebble);
		b.onOptionsItemSelected(new RoboMenuItem(R.string.detail_menu_new_story));
		assertEquals(MainActivity.RESULT_EDIT, shadowOf((Activity) b).getResultCode());
		assertFalse(sc.getPostPebbleService().getPebble().detail().contains("Title:"));
	}

	@Test
	public void ownPebblesMenuMadeBeforeTheServiceConnectsOffersReviewDeleteLater() {
		PebbleServer.PostResult mine = post(sc, somewhere(), "Mine", null);
		sc.getUserDataCenter().putMyPost(mine.pebble, mine.token);
		// Only create() runs before the menu is built, so onCreateOptionsMenu happens before the
		// service connects. The later onPrepareOptionsMenu must still show review delete for one's
		// own pebble.
		ActivityController<DetailActivity> c = Robolectric.buildActivity(DetailActivity.class, detail(mine.pebble)).create();
		Menu menu = new RoboMenu(c.get());
		c.get().onCreateOptionsMenu(menu);
		DetailActivity a = c.start().resume().get();
		AppHost.waitFor(() -> true, 0);
		a.getTabHost().setCurrentTabByTag(DetailActivity.REVIEW);
		a.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.string.detail_menu_review_delete).isVisible());
	}

	@Test
	public void ownPebbleIsDeletedOnTheServer() {
		PebbleServer.PostResult mine = post(sc, somewhere(), "Doomed", null);
		sc.getUserDataCenter().putMyPost(mine.pebble, mine.token);
		DetailActivity a = open(mine.pebble);
		a.onOptionsItemSelected(new RoboMenuItem(R.string.detail_menu_delete));
		// Confirms the delete dialog. The screen then finishes with RESULT_DELETED and the pebble
		// in its result, and the post leaves the local list of one's own posts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.waitFor(a::isFinishing, 10000));
		assertEquals(MainActivity.RESULT_DELETED, shadowOf((Activity) a).getResultCode());
		assertEquals(mine.pebble, shadowOf((Activity) a).getResultIntent().getParcelableExtra(DetailActivity.PEBBLE));
		assertFalse(sc.getUserDataCenter().isMyPost(mine.pebble.uuid()));
	}

	@Test
	public void ownerAndReviewerProfilesGoBackToTheMap() {
		AccountService.AccountInfo me = signUp();
		// Posted with the session id so that the server records the owner. Listing it by shid then
		// returns the pebble with that owner, as the map would receive it.
		Pebble posted = post(sc, pebble(somewhere(), "Owned", "Story", null), null, me.pblsid).pebble;
		// the pebble as the map gets it from the server, with its owner
		Pebble p = sc.getPebbleServer().list(AppHost.http(),
				new String[] { ShareUrlHelper.encodeShid(posted.tileId(), posted.categoryId(), posted.uuid()) }, null).pebbles[0];
		DetailActivity a = open(p);
		v(a, R.id.detail_author).performClick();
		assertEquals(MainActivity.RESULT_PROFILE, shadowOf((Activity) a).getResultCode());
		assertEquals(me.uid, shadowOf((Activity) a).getResultIntent().getStringExtra("uid"));

		sc.getReviewService().postReview(p, new Review(0, p.uuid(), 1, "Me", "Mine", 0, null, null), (k, v) -> { });
		DetailActivity b = open(p);
		ListView lv = reviews(b);
		assertTrue(AppHost.waitFor(() -> review(lv, 0) != null, 10000));
		lv.performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // view profile
		assertEquals(MainActivity.RESULT_PROFILE, shadowOf((Activity) b).getResultCode());
		assertEquals(me.uid, shadowOf((Activity) b).getResultIntent().getStringExtra("uid"));
	}

	@Test
	public void addressShowsThePebbleOnTheMap() {
		Pebble p = post(sc, somewhere(), "Here", null).pebble;
		DetailActivity a = open(p);
		v(a, R.id.detail_address).performClick();
		assertEquals(MainActivity.RESULT_GOTO_LOCATION, shadowOf((Activity) a).getResultCode());
		Intent result = shadowOf((Activity) a).getResultIntent();
		assertEquals(p, result.getParcelableExtra(DetailActivity.PEBBLE));
		// Tapping the address returns RESULT_GOTO_LOCATION with the pebble and its latitude in
		// microdegrees.
		assertEquals(p.location().getLatitudeE6(), result.getIntExtra("latitude", 0));
	}
}

/*
 * Drives ImageGallery against the stub server in two modes. Over a pebble's medias, it pages with
 * swipes, returns the shown index, sends a media as a greeting card and saves an image to the
 * card. Over the top greeting cards for the e-mail in preferences, it jumps to a card's pebble
 * through the goto listener, or shows a failure and closes when there are none. The page helper
 * finds the page on screen by its left edge, because the flipper keeps neighbouring pages as
 * children too.
 */
package org.telvolor.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telvolor.android.PebbleListJobsTest.post;
import static org.telvolor.android.PebbleListJobsTest.somewhere;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.google.android.maps.GeoPoint;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.telvolor.AppHost;
import org.telvolor.android.DetailActivity;
import org.telvolor.android.PebbleListJobsTest;
import org.telvolor.android.PostGreetingCard;
import org.telvolor.android.R;
import org.telvolor.client.Callback;
import org.telvolor.client.impl.ServiceCenterImpl;
import org.telvolor.common.Defs;
import org.telvolor.data.CardInfo;
import org.telvolor.data.Media;
import org.telvolor.data.Pebble;
import org.telvolor.data.Recipient;
import org.telvolor.data.Tile;
import org.telvolor.net.GreetingCardServer;
import org.telvolor.utils.ExternalStorageManager;
import org.telvolor.utils.ShareUrlHelper;
import org.telvolor.utils.StringUtil;
import org.telvolor.widget.Flipper;
import org.telvolor.widget.FullsizeMediaView;

/**
 * ImageGallery over a pebble's medias (from DetailActivity) and over the top greeting cards (from
 * the map's menu), against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageGalleryTest {
	/**
	 * Three medias with distinct captions and urls, so the index shown can be told from the
	 * caption and the card url from the image url.
	 */
	private static final List<Media> MEDIAS = Arrays.asList(
			new Media("Front", null, "http://s1.server.example/img/front.jpg"),
			new Media("Side", null, "http://s1.server.example/img/side.jpg"),
			new Media("Back", null, "http://s1.server.example/img/back.jpg"));

	private ServiceCenterImpl sc;

	@Before
	public void setUp() throws Exception {
		sc = (ServiceCenterImpl) AppHost.start();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** The page that shows the flipper's current item. */
	private static FullsizeMediaView page(ImageGallery g) {
		Flipper<?> f = g.findViewById(R.id.flipper);
		View v = f.getChildAt(0);
		for (int i = 0; i < f.getChildCount(); i++) {
			if (f.getChildAt(i).getLeft() == 0) v = f.getChildAt(i);
		}
		return (FullsizeMediaView) v;
	}

	/**
	 * Calls onTouchEvent directly: down at 90% of the width, a move to 10%, and up 900 ms after
	 * the down.
	 */
	private static void swipeLeft(Flipper<?> f) {
		long t = SystemClock.uptimeMillis();
		int w = f.getWidth(), y = f.getHeight() / 2;
		f.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		f.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w * 0.1f, y, 0));
		f.onTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
	}

	@Test
	public void detailMediasArePagedAndTheShownOneIsSelectedOnReturn() {
		Pebble p = post(sc, somewhere(), "Pics", MEDIAS).pebble;
		DetailActivity d = Robolectric.buildActivity(DetailActivity.class,
				new Intent(Defs.DETAIL).putExtra(DetailActivity.PEBBLE, p)).setup().get();
		// Clicking the full image starts ImageGallery for a result; the sent intent is kept so the
		// result can be delivered under it.
		d.getTabHost().getCurrentView().findViewById(R.id.detail_full_image).performClick();
		ShadowActivity.IntentForResult sent = shadowOf((Activity) d).getNextStartedActivityForResult();
		assertEquals(Defs.IMAGE_GALLERY.getAction(), sent.intent.getAction());

		ImageGallery g = Robolectric.buildActivity(ImageGallery.class, new Intent(sent.intent)).setup().get();
		// The gallery opens on media 0, "Front".
		assertEquals("Front", page(g).getMedia().caption());
		swipeLeft(g.findViewById(R.id.flipper));
		// A waitFor whose condition holds at once and whose return value is not used; it runs
		// between the swipe and the reading of the new page.
		AppHost.waitFor(() -> true, 0);
		assertEquals("Side", page(g).getMedia().caption());

		g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back finishes the gallery with the shown index, 1 for "Side", in the INDEX extra.
		assertEquals(1, shadowOf(g).getResultIntent().getIntExtra(ImageGallery.INDEX, -1));
		shadowOf((Activity) d).receiveResult(sent.intent, shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());
		// media 1 is the first item of the detail's gallery, which starts on its second one
		assertEquals(0, ((Gallery) d.getTabHost().getCurrentView().findViewById(R.id.gallery)).getSelectedItemPosition());
	}

	@Test
	public void aMediaIsSentAsAGreetingCard() {
		Pebble p = post(sc, somewhere(), "Card", MEDIAS).pebble;
		ImageGallery g = Robolectric.buildActivity(ImageGallery.class, new Intent(Defs.IMAGE_GALLERY)
				.putExtra(ImageGallery.PEBBLE, p).putExtra(ImageGallery.INDEX, 2)).setup().get();
		page(g).findViewById(R.id.greeting_card_btn).performClick();
		Intent card = shadowOf(g).getNextStartedActivity();
		assertEquals(Defs.POST_GREETING_CARD.getAction(), card.getAction());
		CardInfo info = card.getParcelableExtra(PostGreetingCard.CARD_INFO);
		// The card carries the shown media's url.
		assertEquals("http://s1.server.example/img/back.jpg", info.url());
		// The card's shid is built from the pebble's tile, category and uuid, the same way
		// ShareUrlHelper encodes it.
		assertEquals(ShareUrlHelper.encodeShid(p.tileId(), p.categoryId(), p.uuid()), info.shid());
	}

	@Test
	public void topCardsOfTheUserGoToTheirPebble() {
		Pebble p = post(sc, somewhere(), "Sent", MEDIAS).pebble;
		// A fresh address each run, so the stub server holds no earlier cards for it.
		String email = "ann" + System.nanoTime() + "@example.com";
		GreetingCardServer.CardRequest req = new GreetingCardServer.CardRequest();
		req.sender = new Recipient("Ann", email);
		req.recipients = new Recipient[] { new Recipient("Bob", "bob" + System.nanoTime() + "@example.com") };
		// The card is made from media 1, so the gallery should show the "Side" image.
		req.cardInfo = new CardInfo(p, p.medias().get(1), "Hi");
		Boolean[] sent = new Boolean[1];
		sc.getGreetingCardService().postGreetingCard(req, (k, v) -> sent[0] = v);
		// Posting is asynchronous; the callback's value is kept and polled until it is TRUE.
		assertTrue(AppHost.waitFor(() -> Boolean.TRUE.equals(sent[0]), 10000));
		// The gallery fetches top cards for the "email" preference, so that preference has to name
		// the sender before the gallery opens.
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE)
				.edit().putString("email", email).commit();
		// the map listens for the card to go to, as MainActivity's card client does
		CardInfo[] went = new CardInfo[1];
		Callback<CardInfo> map = (k, v) -> went[0] = v;
		sc.getGreetingCardService().setGotoListener(map);

		ImageGallery g = Robolectric.buildActivity(ImageGallery.class, new Intent(Defs.FETCH_GREETING_CARDS)).setup().get();
		// The cards arrive asynchronously; this polls until the page on screen holds a CardInfo.
		assertTrue(AppHost.waitFor(() -> page(g) != null && page(g).getMedia() instanceof CardInfo, 10000));
		assertEquals("http://s1.server.example/img/side.jpg", page(g).getMedia().url());
		page(g).findViewById(R.id.goto_pebble_btn).performClick();
		// The goto button hands the card to the listener that was set and finishes the gallery.
		assertEquals(req.cardInfo.shid(), went[0].shid());
		assertTrue(g.isFinishing());
	}

	@Test
	public void noTopCardsShowsTheFailureAndCloses() {
		// An address that has sent no card yet, so the fetch finds nothing.
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE)
				.edit().putString("email", "nobody" + System.nanoTime() + "@example.com").commit();
		ImageGallery g = Robolectric.buildActivity(ImageGallery.class, new Intent(Defs.FETCH_GREETING_CARDS)).setup().get();
		assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
						.equals(g.getString(R.string.greeting_card_failed)), 10000));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Only after the failure dialog is dismissed does the gallery finish.
		assertTrue(AppHost.waitFor(g::isFinishing, 2000));
	}

	@Test
	public void anImageIsSavedOnTheSdCard() {
		GeoPoint at = somewhere();
		Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		// Uploads a real 40 by 30 bitmap for the tile at that point and category 45054, so the
		// saved image has a url the server can serve.
		String url = sc.getImageUploader().upload(AppHost.http(), new Tile(at).id(), 45054, bmp, null).url;
		Pebble p = post(sc, at, "Saved", Arrays.asList(new Media("Saved", null, url))).pebble;
		// With storage mounted, the save control is shown; the next line checks that it is
		// visible.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ImageGallery g = Robolectric.buildActivity(ImageGallery.class,
				new Intent(Defs.IMAGE_GALLERY).putExtra(ImageGallery.PEBBLE, p)).setup().get();
		assertEquals(View.VISIBLE, page(g).findViewById(R.id.save_image).getVisibility());
		page(g).findViewById(R.id.save_image_btn).performClick();
		// The saved file sits in EXT_DIR under the external storage root and is named by the MD5
		// of the image url plus ".jpg".
		File saved = new File(new File(Environment.getExternalStorageDirectory(), ExternalStorageManager.EXT_DIR),
				StringUtil.MD5Encode(url) + ".jpg");
		// Saving runs in the background; this polls up to ten seconds for the file.
		assertTrue(AppHost.waitFor(saved::isFile, 10000));
	}
}

/*
 * Runs the app's network clients, as ServiceCenterImpl builds them, against StubServer, which
 * setUp starts before each test. Each test calls one server or service and checks the answer,
 * often by reading its own write back through another call: a post through get, an edit through
 * history, a feed through the profile. Every test gets a fresh ServiceCenterImpl and HttpClient,
 * and tearDown closes the client's connections before stopping the services. Helpers post pebbles,
 * sign up users under names the clock keeps apart, and turn the translate and YouTube status
 * callbacks into return values by waiting on a latch.
 */
package org.telvolor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.maps.GeoPoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telvolor.AppHost;
import org.telvolor.client.impl.ServiceCenterImpl;
import org.telvolor.data.Pebble;
import org.telvolor.data.PostFeed;
import org.telvolor.data.RatingFeed;
import org.telvolor.data.Review;
import org.telvolor.data.Tile;
import org.telvolor.stubserver.StubServer;
import org.telvolor.utils.ShareUrlHelper;
import org.telvolor.youtube.YoutubeUploader;
import org.telvolor.youtube.YoutubeVideoStatus;

/**
 * The app's own network classes, built by ServiceCenterImpl, against the stub server: one test
 * per job.
 */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
	/**
	 * Two ids passed after the tile in every server call; a pebble posted under DOG must not turn
	 * up when the same block is read under CAT.
	 */
	private static final int DOG = 45054;
	private static final int CAT = 49150;
	/**
	 * Microdegrees, as GeoPoint takes them; most tests post here and read the same tile back.
	 */
	private static final GeoPoint TULSA = new GeoPoint(36149733, -95993353);

	/**
	 * Empty callbacks, so get, history, search and list can run with no progress to show.
	 */
	private static final PebbleServer.GetProgress NO_PROGRESS = new PebbleServer.GetProgress() {
		public void httpStart(HttpUriRequest request) {
		}
		public void progress(int progress, int total) {
		}
		public void pebble(Pebble pb) {
		}
	};

	private ServiceCenterImpl center;
	private HttpClient http;

	@Before
	public void setUp() {
		// The server starts first, before the center and the client that will talk to it are made.
		StubServer.start();
		center = new ServiceCenterImpl(RuntimeEnvironment.getApplication());
		http = AppHost.http();
	}

	@After
	public void tearDown() {
		// Each test makes its own client, so no connection carries over into the next test.
		http.getConnectionManager().shutdown();
		center.stopAllServices();
	}

	// pebble server

	@Test
	public void postedPebbleIsInItsBlock() {
		PebbleServer.PostResult post = post(TULSA, "Rex - Walk");
		// Worked out from the same point, so it must match the tile the server filed the pebble
		// under.
		int tile = new Tile(TULSA).id();
		assertEquals(tile, post.pebble.tileId());
		assertTrue(post.pebble.available());

		// Reads the 16-by-16 block whose corner head() computes, with 'b'; the new pebble must be
		// among its pebbles with its title and latitude intact.
		PebbleServer.GetResult block = center.getPebbleServer().get(http, 'b', head(tile, 16), DOG, NO_PROGRESS);
		assertTrue(block.toString(), block.success);
		Pebble found = find(block, post.pebble.uuid());
		assertNotNull(found);
		assertEquals("Rex - Walk", found.title());
		assertEquals(TULSA.getLatitudeE6(), found.location().getLatitudeE6());

		// The same block read under CAT succeeds but lacks the pebble.
		PebbleServer.GetResult cats = center.getPebbleServer().get(http, 'b', head(tile, 16), CAT, NO_PROGRESS);
		assertTrue(cats.success);
		assertNull(find(cats, post.pebble.uuid()));
	}

	@Test
	public void rootServerReroutesAnotherAreasTile() {
		RoutingManagerImpl routing = center.getRoutingManager();
		routing.clear(); // the table no longer knows s2's and s3's areas

		// a southern tile (y >= 0x8000) belongs to the root itself
		GeoPoint south = new GeoPoint(-77850000, 166670000);
		int southTile = new Tile(south).id();
		// y is read from the upper 16 bits, as head() does, to prove the point really lands in the
		// southern range.
		assertTrue(southTile >>> 16 >= 0x8000);
		assertEquals(RoutingManagerImpl.ROOT_SERVER, routing.getServer(southTile, DOG, 18));
		PebbleServer.PostResult southPost = post(south, "Ice - Walk");
		assertEquals(southTile, southPost.pebble.tileId());
		// Read back through a 1024-tile block with '5', so the root both stores and serves it.
		assertNotNull(find(center.getPebbleServer().get(http, '5', head(southTile, 1024), DOG, NO_PROGRESS), southPost.pebble.uuid()));

		GeoPoint newYork = new GeoPoint(40714269, -74005973);
		int tile = new Tile(newYork).id();
		// Checked before posting: with a cleared table the New York tile also goes to the root,
		// and only the post's answer changes the table.
		assertEquals(RoutingManagerImpl.ROOT_SERVER, routing.getServer(tile, DOG, 18));
		PebbleServer.PostResult post = center.getPebbleServer().post(http, pebble(newYork, "Bella - Central Park"), null, null, null);
		assertEquals("s3.server.example", routing.getServer(tile, DOG, 17)); // learnt from the 410
		assertTrue(post.toString(), post.success);
		// Reading the bare tile with 'f' finds the pebble after the reroute.
		assertNotNull(find(center.getPebbleServer().get(http, 'f', tile, DOG, NO_PROGRESS), post.pebble.uuid()));
	}

	@Test
	public void editKeepsHistoryAndTokenGuardsDelete() {
		PebbleServer server = center.getPebbleServer();
		PebbleServer.PostResult post = post(TULSA, "Rex - Walk");
		UUID uuid = post.pebble.uuid();
		int tile = post.pebble.tileId();

		// An edit carrying a token that is not the post's is refused.
		PebbleServer.PostResult wrong = server.post(http, pebble(TULSA, "Rex - Stolen"), new PebbleServer.EditInfo(uuid, tile, "bad"), null, null);
		assertFalse(wrong.success);

		// With the real token the edit keeps the uuid but gets a newer createTime.
		PebbleServer.PostResult story = server.post(http, pebble(TULSA, "Rex - Beach"), new PebbleServer.EditInfo(uuid, tile, post.token, true), null, null);
		assertTrue(story.toString(), story.success);
		assertEquals(uuid, story.pebble.uuid());
		assertTrue(story.pebble.createTime() > post.pebble.createTime());

		// The history holds the one version the edit replaced, with its old title.
		PebbleServer.HistoryResult history = server.history(http, tile, DOG, uuid, NO_PROGRESS);
		assertTrue(history.success);
		assertEquals(1, history.pebbles.length);
		assertEquals("Rex - Walk", history.pebbles[0].title());

		// Delete checks the token the same way; after a good one, the tile no longer lists the
		// uuid.
		assertFalse(server.delete(http, uuid, tile, DOG, "bad", null, null).success);
		PebbleServer.DeleteResult deleted = server.delete(http, uuid, tile, DOG, post.token, null, null);
		assertTrue(deleted.toString(), deleted.success);
		assertNull(find(server.get(http, 'f', tile, DOG, NO_PROGRESS), uuid));
	}

	@Test
	public void ratingsListAndWhatsNew() {
		PebbleServer server = center.getPebbleServer();
		PebbleServer.PostResult post = post(TULSA, "Max - Fetch");
		Pebble pb = post.pebble;
		// Voting 1 with 0 gives one positive; voting -1 with 1 then leaves positive 0 and negative
		// 1, so the second call replaces the first vote rather than adding to it.
		PebbleServer.RatingResult up = server.updateRating(http, pb.uuid(), pb.tileId(), DOG, 1, 0, null, null);
		assertTrue(up.toString(), up.success);
		assertEquals(1, up.positive);
		PebbleServer.RatingResult changed = server.updateRating(http, pb.uuid(), pb.tileId(), DOG, -1, 1, null, null);
		assertEquals(0, changed.positive);
		assertEquals(1, changed.negative);

		// A share id for a uuid never posted, to see how list reports a miss.
		String gone = ShareUrlHelper.encodeShid(pb.tileId(), DOG, UUID.randomUUID());
		// Results come back in request order, and the unknown id still gets an entry, marked by
		// createTime -1.
		PebbleServer.ListResult list = server.list(http, new String[] {ShareUrlHelper.encodeShid(pb.tileId(), DOG, pb.uuid()), gone}, NO_PROGRESS);
		assertTrue(list.toString(), list.success);
		assertEquals("Max - Fetch", list.pebbles[0].title());
		assertEquals(1, list.pebbles[0].ratingNegative());
		assertEquals(-1L, list.pebbles[1].createTime());

		PebbleServer.SearchParam whatsNew = new PebbleServer.SearchParam();
		whatsNew.type = PebbleServer.SearchParam.TYPE_TIME;
		whatsNew.size = 1;
		// A time-ordered search of one result must start with the pebble just posted; size is the
		// page length and total at least that.
		PebbleServer.SearchResult page = server.search(http, whatsNew, NO_PROGRESS);
		assertTrue(page.toString(), page.success);
		assertEquals(1, page.size);
		assertTrue(page.total >= 1);
		assertEquals(pb.uuid(), page.pebbles[0].uuid());
	}

	@Test
	public void uploadedImageIsServed() throws Exception {
		// A blank 480 by 320 RGB image, encoded as JPEG, gives real bytes to upload.
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(480, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		ImageUploader.UploadResult up = center.getImageUploader().upload(http, new Tile(TULSA).id(), DOG, jpeg.toByteArray(), null);
		assertTrue(up.toString(), up.success);

		UrlDownloader downloader = new UrlDownloader() {
		};
		UrlDownloader.DownloadResult full = downloader.download(http, up.url, null);
		assertTrue(full.toString(), full.success);
		// The full image comes back with the same length as sent; the thumbnail at thmurl is only
		// checked to be served.
		assertEquals(jpeg.size(), full.buffer.length);
		assertTrue(downloader.download(http, up.thmurl, null).success);
	}

	// reviews

	@Test
	public void reviewPostListDelete() {
		PebbleServer.PostResult post = post(TULSA, "Rex - Walk");
		Pebble pb = post.pebble;
		// The user's session id is needed both to post the review and to delete it.
		AccountServer.SessionResult user = signup(name("rev"));
		ReviewServer reviews = center.getReviewServer();

		// The ampersand checks that the comment survives the request and the reply unchanged.
		ReviewServer.PostResult posted = reviews.post(http, pb.tileId(), DOG, pb.uuid(), "Bob", Review.POSITIVE, "Good dog & friend", user.pblsid, null);
		assertTrue(posted.toString(), posted.success);

		ReviewServer.GetResult list = reviews.get(http, pb.tileId(), DOG, pb.uuid(), 0, 20, null);
		assertTrue(list.toString(), list.success);
		assertEquals(1, list.reviewsCount());
		Review review = list.reviews[0];
		assertEquals("Good dog & friend", review.comment());
		assertEquals("Bob", review.author());
		assertTrue(review.positive());
		assertEquals(user.uid, review.uid());
		// Starting at 1 instead of 0 skips the only review, so nothing is listed.
		assertEquals(0, reviews.get(http, pb.tileId(), DOG, pb.uuid(), 1, 20, null).reviewsCount());

		// Deleting by the review's id with the author's session empties the list again.
		assertTrue(reviews.delete(http, pb.tileId(), DOG, pb.uuid(), review.id(), user.pblsid, null).success);
		assertEquals(0, reviews.get(http, pb.tileId(), DOG, pb.uuid(), 0, 20, null).reviewsCount());
	}

	// account server

	@Test
	public void signupLoginAndProfile() {
		AccountServer accounts = center.getAccountServer();
		String name = name("acc");
		AccountServer.SessionResult up = signup(name);
		AccountServer.SessionResult in = accounts.login(http, name, "secret", null);
		assertTrue(in.toString(), in.success);
		assertEquals(up.uid, in.uid);

		AccountServer.ProfileResult profile = accounts.getPrivateProfile(http, in.pblsid, null);
		assertTrue(profile.toString(), profile.success);
		assertEquals(up.uid, profile.profile.uid);
		assertEquals(name, profile.profile.username);
		assertEquals(name + "@example.com", profile.profile.email);
		assertTrue(profile.profile.postFeeds.isEmpty());

		// An unknown session id gives status code 3 in the result rather than an exception.
		assertEquals(3, accounts.getPrivateProfile(http, "expired", null).statusCode);
	}

	@Test
	public void feedsComeBackInProfiles() {
		AccountServer accounts = center.getAccountServer();
		AccountServer.SessionResult user = signup(name("feed"));
		int tile = new Tile(TULSA).id();
		String own = ShareUrlHelper.encodeShid(tile, DOG, UUID.randomUUID());
		String favourite = ShareUrlHelper.encodeShid(tile, DOG, UUID.randomUUID());
		// Two feeds are saved, one with a token and one with null, and then the second is deleted,
		// so only the first should remain; the comma in the snippet must survive too.
		NetResult saved = accounts.savePostFeed(http, user.pblsid,
			new PostFeed[] {new PostFeed(own, "tok", TULSA, "Rex, a walk"), new PostFeed(favourite, null, TULSA, "Max")}, null);
		NetResult rated = accounts.saveRatingFeed(http, user.pblsid, new RatingFeed[] {new RatingFeed(own, true)}, null);
		NetResult removed = accounts.deletePostFeed(http, user.pblsid, new String[] {favourite}, null);

		AccountServer.ProfileResult profile = accounts.getPrivateProfile(http, user.pblsid, null);
		assertTrue(profile.toString(), profile.success);
		assertEquals(1, profile.profile.postFeeds.size());
		assertEquals(own, profile.profile.postFeeds.get(0).shid);
		assertEquals("tok", profile.profile.postFeeds.get(0).token);
		assertEquals("Rex, a walk", profile.profile.postFeeds.get(0).snippet);
		assertEquals(1, profile.profile.ratingFeeds.size());
		assertTrue(profile.profile.ratingFeeds.get(0).positive);

		// Looked up by uid, the public profile shows the same feeds but no email.
		AccountServer.ProfileResult pub = accounts.getPublicProfile(http, user.uid, null);
		assertTrue(pub.toString(), pub.success);
		assertEquals(own, pub.profile.postFeeds.get(0).shid);
		assertNull(pub.profile.email);

		assertTrue(saved.toString(), saved.success);
		assertTrue(rated.toString(), rated.success);
		assertTrue(removed.toString(), removed.success);
	}

	@Test
	public void takenNameEmailAndWrongPasswordGiveTheirCodes() {
		AccountServer accounts = center.getAccountServer();
		String name = name("dup");
		signup(name);
		// Same name with a different email gives code 4.
		AccountServer.SessionResult sameName = accounts.signup(http, name, "secret", "other." + name + "@example.com", null);
		assertFalse(sameName.success);
		assertEquals(sameName.toString(), 4, sameName.statusCode);
		// name("dup") gives a new name because the clock has moved on, but the email is the first
		// user's, so only the email clashes: code 5.
		assertEquals(5, accounts.signup(http, name("dup"), "secret", name + "@example.com", null).statusCode);
		// The right name with the wrong password gives code 6.
		assertEquals(6, accounts.login(http, name, "wrong", null).statusCode);
	}

	// third parties

	@Test
	public void geocodeFindsPlaceByName() {
		GeocodeHelper.GeocodeResult result = center.getGeocodeHelper().geocode(null, "Tulsa", null, null);
		assertTrue(result.toString(), result.success);
		assertEquals(1, result.count);
		assertEquals("Tulsa, OK, USA", result.placemarks[0].address());
		// Within one microdegree of TULSA; a made-up place gives a count of 0, not a failure.
		assertEquals(TULSA.getLatitudeE6(), result.placemarks[0].location().getLatitudeE6(), 1);
		assertEquals(0, center.getGeocodeHelper().geocode(null, "Atlantis", null, null).count);
	}

	@Test
	public void translateDetectsAndTranslates() throws Exception {
		// German and French are both detected, and the blank line between paragraphs is kept.
		assertEquals("My dog is very friendly", translate("Mein Hund ist sehr freundlich"));
		assertEquals("Hello\n\nThe cat sleeps", translate("Bonjour\n\nLe chat dort"));
		Locale device = Locale.getDefault();
		Locale.setDefault(Locale.JAPANESE); // a language the service cannot translate into
		try {
			assertNull(translate("Le chat dort"));
		} finally {
			// Restored in finally, so later tests don't run under the Japanese default even when
			// the assertion fails.
			Locale.setDefault(device);
		}
	}

	@Test
	public void youtubeUploadThenVideoInfo() throws Exception {
		String user = name("yt") + "@example.com";
		// The account goes into the youtube preferences under user and pass, the key VideoPostTest
		// reads after a login.
		RuntimeEnvironment.getApplication().getSharedPreferences("youtube", Context.MODE_PRIVATE).edit()
			.putString("user", user).putString("pass", "pw").commit();
		YoutubeUploader own = uploader("telvolor100101_120000.3gp");
		center.getYoutubeService().upload(own, null);
		assertEquals(own.stateInfo, 201, own.code);
		// Eleven letters, digits, underscores or hyphens.
		assertTrue(own.videoId.matches("[A-Za-z0-9_-]{11}"));
		assertTrue(videoStatus(own.videoId).available);

		YoutubeUploader proxy = uploader("telvolor100101_120100.3gp");
		// The proxy is the host that routing gives for the TULSA tile, with /videoupload appended.
		assertTrue(proxy.uploadByProxy("http://" + center.getRoutingManager().getServer(new Tile(TULSA).id(), DOG, 64) + "/videoupload", null));
		assertTrue(videoStatus(proxy.videoId).available);

		// An eleven-character id that was never uploaded comes back unavailable with errorCode
		// 100.
		YoutubeVideoStatus unknown = videoStatus("AAAAAAAAAAA");
		assertFalse(unknown.available);
		assertEquals(100, unknown.errorCode);

		YoutubeUploader intruder = uploader("x.3gp");
		// A wrong password fails login and leaves code 403 on the uploader.
		assertFalse(intruder.login(user, "not-pw"));
		assertEquals(403, intruder.code);
	}

	// helpers

	private Pebble pebble(GeoPoint where, String title) {
		return new Pebble(null, 0, DOG, 0L, null, "Alice", null, null, null, null,
			where, title, "Name:Rex\nKind:Beagle\n\nA walk in the park", null, 0, 0);
	}

	private PebbleServer.PostResult post(GeoPoint where, String title) {
		// Asserts success and a token, since the edit and delete tests need the token later.
		PebbleServer.PostResult post = center.getPebbleServer().post(http, pebble(where, title), null, null, null);
		assertTrue(post.toString(), post.success);
		assertNotNull(post.token);
		return post;
	}

	private static int head(int tileId, int span) {
		// x is the low 16 bits and y the high 16; each is rounded down to a multiple of span, so
		// with span 16 an x of 1234 becomes 1232, the block's corner.
		int x = tileId & 0xffff, y = tileId >>> 16;
		return Tile.getTileId(x - x % span, y - y % span);
	}

	private static Pebble find(PebbleServer.GetResult block, UUID uuid) {
		// Asserts the read succeeded, then scans the pebbles one by one; null when the uuid is
		// absent.
		assertTrue(block.toString(), block.success);
		for (Pebble pb : block.pebbles) {
			if (uuid.equals(pb.uuid())) return pb;
		}
		return null;
	}

	private static String name(String prefix) {
		// The nanosecond clock, cut to 12 decimal digits and written in base 36 (at most 8
		// characters), gives a name that differs between calls, so repeated runs don't hit the
		// taken-name code.
		return prefix + Long.toString(System.nanoTime() % 1000000000000L, 36);
	}

	private AccountServer.SessionResult signup(String name) {
		AccountServer.SessionResult up = center.getAccountServer().signup(http, name, "secret", name + "@example.com", null);
		assertTrue(up.toString(), up.success);
		// uid is a string that must parse to a positive int.
		assertTrue(Integer.parseInt(up.uid) > 0);
		return up;
	}

	private String translate(String text) throws InterruptedException {
		// The translation arrives on a callback; the latch waits up to 20 s for it, and the value,
		// possibly null, is returned.
		final CountDownLatch done = new CountDownLatch(1);
		final AtomicReference<String> out = new AtomicReference<String>();
		center.getTranslateService().translate(text, (action, value) -> {
			out.set(value);
			done.countDown();
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));
		return out.get();
	}

	private static YoutubeUploader uploader(String filename) {
		YoutubeUploader up = new YoutubeUploader();
		up.title = "Rex - Walk";
		up.description = "A walk in the park";
		up.category = "Animals";
		up.keywords = "dog";
		up.filename = filename;
		// A 12-byte body that starts like a 3GP file; no real video is sent.
		up.data = new ByteArrayInputStream(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p', '4'});
		return up;
	}

	private YoutubeVideoStatus videoStatus(String videoId) throws InterruptedException {
		// The same latch pattern as translate(), but a null status fails the test.
		final CountDownLatch done = new CountDownLatch(1);
		final AtomicReference<YoutubeVideoStatus> out = new AtomicReference<YoutubeVideoStatus>();
		center.getYoutubeService().getVideoStatus(videoId, (action, value) -> {
			out.set(value);
			done.countDown();
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertNotNull(out.get());
		return out.get();
	}
}

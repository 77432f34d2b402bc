/*
 * Exercises the account-bound background jobs against the app host's stub server. Each test starts
 * the host through start(), which stores the service center, account service and user data center
 * in fields. It then signs up or logs in, changes own posts, favourites and ratings through the
 * user data center, and polls with AppHost.waitFor until the server's private profile or the local
 * stores show the result. A restart is always AppHost.stop() followed by start(), so the three
 * fields are refreshed after every restart. Helpers post pebbles straight to the stub server and
 * read titles out of data cursors, closing each cursor they read.
 */
package org.telvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.maps.GeoPoint;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.HttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telvolor.AppHost;
import org.telvolor.client.impl.AccountServiceImpl;
import org.telvolor.client.impl.ServiceCenterImpl;
import org.telvolor.client.impl.UserDataCenterImpl;
import org.telvolor.data.Media;
import org.telvolor.data.Pebble;
import org.telvolor.data.PostFeed;
import org.telvolor.data.Profile;
import org.telvolor.net.PebbleServer;
import org.telvolor.utils.DataCursor;

/** The background jobs that rest on the account: start-up sync, feed upload, logout. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    /**
     * A fixed GeoPoint, given in microdegrees as the maps GeoPoint takes them, that pebble() uses
     * as the location of every test pebble.
     */
    static final GeoPoint TULSA = new GeoPoint(36149733, -95993353);

    private ServiceCenterImpl center;
    private AccountServiceImpl account;
    private UserDataCenterImpl data;
    /**
     * The "preferences" file that the logout and login test reads back for the "email" and
     * "author" entries.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0);

    @Before
    public void setUp() throws Exception {
        // Every test begins with a started host, so center, account and data always point at live
        // services.
        start();
    }

    @After
    public void tearDown() {
        // Stops whichever host is running, including one restarted inside a test.
        AppHost.stop();
    }

    @Test
    public void loggedInStartupSyncRestoresPostsFavouritesAndRatings() throws Exception {
        String name = signUp();
        // Three separate pebbles, so that own post, favourite and rating each have their own uuid
        // on the server.
        PebbleServer.PostResult mine = post(center, "Rex - Walk"), fav = post(center, "Max - Fetch"), rated = post(center, "Bella - Swim");
        data.putMyPost(mine.pebble, mine.token);
        data.putFavourite(fav.pebble);
        data.setRating(rated.pebble, 1);
        // Two post feeds (own post and favourite) and one rating feed must reach the server before
        // the local stores are wiped; otherwise there would be nothing to restore.
        assertTrue(AppHost.waitFor(() -> profile().postFeeds.size() == 2 && profile().ratingFeeds.size() == 1, 10000));

        // a second install: the local stores are gone, the account stays
        data.resetAllPebbles(null);
        data.resetAllRating(null);
        // Dropping lastSync from the "account" preferences leaves the next start with no record of
        // an earlier sync.
        RuntimeEnvironment.getApplication().getSharedPreferences("account", 0).edit().remove("lastSync").commit();
        AppHost.stop();
        start();
        // Advances the main looper's clock by seven seconds, so start-up work posted with a delay
        // runs before the polling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(AppHost.waitFor(() -> titles(data.getMyPosts()).contains("Rex - Walk") && titles(data.getFavourites()).contains("Max - Fetch"), 10000));
        // The own post comes back with the token it was posted with, the token that an edit or
        // delete on the server needs.
        assertEquals(mine.token, data.getMyPostToken(mine.pebble.uuid()));
        assertEquals(1, data.getRating(rated.pebble.uuid()));
        // The account survives the restart: the stored account info still names the signed-up
        // user.
        assertEquals(name, account.getAccountInfo().username);
    }

    @Test
    public void feedUploadFollowsFavouritePostAndRatingChanges() {
        signUp();
        PebbleServer.PostResult mine = post(center, "Rex - Walk"), fav = post(center, "Max - Fetch");
        data.putFavourite(fav.pebble);
        data.putMyPost(mine.pebble, mine.token);
        // A rating of -1 on the favourite must reach the server as a rating feed whose positive
        // flag is false, as the next assertion checks.
        data.setRating(fav.pebble, -1);
        assertTrue(AppHost.waitFor(() -> profile().postFeeds.size() == 2 && profile().ratingFeeds.size() == 1, 10000));
        assertFalse(profile().ratingFeeds.get(0).positive);

        // Removing the favourite must take only its post feed off the server; the own post's feed
        // stays, with its token and uuid.
        data.removeFavourite(fav.pebble.uuid());
        assertTrue(AppHost.waitFor(() -> profile().postFeeds.size() == 1, 10000));
        PostFeed left = profile().postFeeds.get(0);
        assertEquals(mine.token, left.token);
        assertEquals(mine.pebble.uuid(), left.uuid());
        // Waits until the "account" preferences no longer hold a "queuePostFeeds" entry, so that
        // no post-feed change is still pending there when the test ends.
        assertTrue(AppHost.waitFor(() -> !RuntimeEnvironment.getApplication().getSharedPreferences("account", 0).contains("queuePostFeeds"), 5000));
    }

    @Test
    public void logoutClearsLocalDataAndLoginBringsItBack() {
        String name = signUp();
        PebbleServer.PostResult fav = post(center, "Max - Fetch");
        data.putFavourite(fav.pebble);
        data.setRating(fav.pebble, 1);
        assertTrue(AppHost.waitFor(() -> profile().postFeeds.size() == 1 && profile().ratingFeeds.size() == 1, 10000));

        // Logout clears the favourites, the ratings and the "email" preference at once; the
        // assertions read them without waiting.
        account.logout();
        assertEquals(0, data.getFavourites().getCount());
        assertEquals(0, data.getRatings().getCount());
        assertNull(prefs.getString("email", null));
        assertFalse(account.isLogined());

        // Logs back in with the name and password that signUp used; the callback does nothing, so
        // the test checks success by polling for the restored favourite.
        account.login(name, "secret", (key, result) -> { });
        assertTrue(AppHost.waitFor(() -> titles(data.getFavourites()).contains("Max - Fetch"), 10000));
        assertEquals(1, data.getRating(fav.pebble.uuid()));
        // After login the "author" preference holds the account's user name.
        assertEquals(name, prefs.getString("author", null));
    }

    @Test
    public void firstLoginKeepsTheFavouriteMadeLoggedOut() {
        String name = signUp();
        // The favourite is made after logout, so it exists only locally when the next login syncs.
        account.logout();
        PebbleServer.PostResult fav = post(center, "Max - Fetch");
        data.putFavourite(fav.pebble);
        List<String> events = new CopyOnWriteArrayList<String>();
        // Records every data-changed key, so the test can wait for the "sync" event rather than
        // for a fixed time.
        account.addOnDataChangedListener((key, a) -> events.add(key), false);
        account.login(name, "secret", (key, result) -> { });
        assertTrue(AppHost.waitFor(() -> events.contains("sync"), 15000));
        // Exactly one post feed on the server after the sync: the local favourite was uploaded,
        // and the sync did not drop it in favour of the server's empty list.
        assertEquals(1, profile().postFeeds.size());
        assertTrue(titles(data.getFavourites()).contains("Max - Fetch"));
    }

    @Test
    public void feedsUnsentOnAnExpiredSessionGoUpAfterTheNextLogin() {
        String name = signUp();
        // Replaces the session id with "gone", so the next upload of the favourite is made on a
        // session that the server does not know.
        RuntimeEnvironment.getApplication().getSharedPreferences("account", 0).edit().putString("pblsid", "gone").commit();
        PebbleServer.PostResult fav = post(center, "Max - Fetch");
        data.putFavourite(fav.pebble);
        // A one-element array, so that the polling lambda can keep the intent it found.
        Intent[] login = new Intent[1];
        assertTrue(AppHost.waitFor(() -> (login[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000));
        // The failed upload opens a login activity whose "sessionExpire" extra is true.
        assertTrue(login[0].getBooleanExtra("sessionExpire", false));

        List<String> events = new CopyOnWriteArrayList<String>();
        account.addOnDataChangedListener((key, a) -> events.add(key), false);
        account.login(name, "secret", (key, result) -> { });
        assertTrue(AppHost.waitFor(() -> events.contains("sync"), 15000));
        // The favourite that could not be sent on the expired session is on the server after the
        // new login, and it is still local.
        assertEquals(1, profile().postFeeds.size());
        assertTrue(titles(data.getFavourites()).contains("Max - Fetch"));
    }

    @Test
    public void loggedOutStartupSyncUpdatesAndMarksDeletedPebbles() throws Exception {
        // No sign-up here: this startup sync runs logged out, on favourites alone.
        PebbleServer.PostResult kept = post(center, "Rex - Walk"), gone = post(center, "Max - Fetch");
        data.putFavourite(kept.pebble);
        data.putFavourite(gone.pebble);
        HttpClient http = AppHost.http();
        PebbleServer server = center.getPebbleServer();
        // Edits the kept pebble on the server under its own uuid, tile and token, giving it the
        // title "Rex - Beach", then deletes the other pebble with its token.
        assertTrue(server.post(http, pebble("Rex - Beach"), new PebbleServer.EditInfo(kept.pebble.uuid(), kept.pebble.tileId(), kept.token), null, null).success);
        assertTrue(server.delete(http, gone.pebble.uuid(), gone.pebble.tileId(), gone.pebble.categoryId(), gone.token, null, null).success);
        // Every HttpClient taken from AppHost.http() has its connection manager shut down after
        // use, here and in the helpers.
        http.getConnectionManager().shutdown();

        AppHost.stop();
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        // The restarted sync rewrites the local favourite with the server's new title.
        assertTrue(AppHost.waitFor(() -> titles(data.getFavourites()).contains("Rex - Beach"), 10000));
        // The deleted pebble stays in the local favourites, marked deleted(), and is not removed
        // from them.
        assertTrue(AppHost.waitFor(() -> favourite(gone.pebble).deleted(), 5000));
    }

    // helpers

    private void start() throws Exception {
        // Casts the started center to ServiceCenterImpl so the test can use its implementation
        // getters. Called again after every AppHost.stop().
        center = (ServiceCenterImpl) AppHost.start();
        account = center.getAccountService();
        data = center.getUserDataCenter();
    }

    private String signUp() {
        // A user name made by AccountJobsTest.name with the prefix "sync"; the e-mail address is
        // built from the same name.
        String name = AccountJobsTest.name("sync");
        account.signup(name, "secret", name + "@example.com", (key, result) -> { });
        // Signup is asynchronous; this waits up to ten seconds for the account to report itself
        // logged in.
        assertTrue(AppHost.waitFor(account::isLogined, 10000));
        return name;
    }

    private Profile profile() {
        HttpClient http = AppHost.http();
        try {
            // Reads the server-side profile with the current session id. The finally block shuts
            // the client down even when the request throws.
            return center.getAccountServer().getPrivateProfile(http, account.getAccountInfo().pblsid, null).profile;
        } finally {
            http.getConnectionManager().shutdown();
        }
    }

    private Pebble favourite(Pebble p) {
        DataCursor<Pebble> c = data.getFavourites();
        Pebble found = null;
        while (c.moveToNext()) if (c.getData().uuid().equals(p.uuid())) found = c.getData();
        c.close();
        return found;
    }

    static List<String> titles(DataCursor<Pebble> c) {
        List<String> titles = new ArrayList<String>();
        while (c.moveToNext()) titles.add(c.getData().title());
        c.close();
        return titles;
    }

    static Pebble pebble(String title) {
        List<Media> media = new ArrayList<Media>();
        // Both media urls carry the title's hash, so every title gets its own thumbnail and image
        // url.
        media.add(new Media(null, "http://s1.server.example/thumb/" + title.hashCode(), "http://s1.server.example/image/" + title.hashCode()));
        // The uuid is null and the tile is 0. The tests read uuid and tile from the PostResult's
        // pebble, never from the pebble passed in here.
        return new Pebble(null, 0, 45054, 0L, null, "Alice", null, null, null, null,
                TULSA, title, "Name:Rex\nKind:Beagle\n\nA walk in the park", media, 0, 0);
    }

    /** Posts a pebble on the stub server, as the post screen would. */
    static PebbleServer.PostResult post(ServiceCenterImpl center, String title) {
        HttpClient http = AppHost.http();
        try {
            // A null EditInfo makes this a new post; the edit in
            // loggedOutStartupSyncUpdatesAndMarksDeletedPebbles passes an EditInfo instead.
            PebbleServer.PostResult post = center.getPebbleServer().post(http, pebble(title), null, null, null);
            // The result's toString is the failure message, so a rejected post shows what the
            // server returned.
            assertTrue(post.toString(), post.success);
            return post;
        } finally {
            http.getConnectionManager().shutdown();
        }
    }
}

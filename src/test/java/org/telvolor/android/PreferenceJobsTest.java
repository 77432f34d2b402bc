/*
 * Robolectric tests that drive the settings screen and the About screen against an application
 * host that is started fresh before each test and stopped after it. setUp waits until the login
 * entry has a summary, so every test begins after the screen has filled in its account-dependent
 * entries. The tests check what the entries store in the "preferences" shared preferences, which
 * entries appear when signed in or out, and which intents or results the remaining entries
 * produce. Clearing private data and the cache is only recorded at first, and takes effect when
 * the host starts again.
 */
package org.telvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telvolor.android.AccountJobsTest.click;
import static org.telvolor.android.AccountJobsTest.find;
import static org.telvolor.android.AccountJobsTest.open;
import static org.telvolor.android.AccountJobsTest.text;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;

import com.google.android.maps.MapView;
import com.google.android.maps.GeoPoint;

import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.telvolor.AppHost;
import org.telvolor.client.ServiceCenter;
import org.telvolor.common.Defs;
import org.telvolor.data.Pebble;
import org.telvolor.data.Tile;
import org.telvolor.utils.MapModePrefsUtil;

/** The settings screen and About. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceJobsTest {
    /**
     * Replaced in every setUp by the instance that AppHost.start returns, so a test only sees data
     * it created itself.
     */
    private ServiceCenter center;
    private ActivityController<Preference> controller;
    private Preference prefs;
    /**
     * The same "preferences" store the screen writes to, read directly so the tests can check
     * stored values without going through the screen.
     */
    private final SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0);

    @Before
    public void setUp() throws Exception {
        center = AppHost.start();
        // setup() runs the activity through create, start and resume with the Defs.PREFERENCE
        // action, so its entries exist before find is called.
        controller = Robolectric.buildActivity(Preference.class, new Intent(Defs.PREFERENCE)).setup();
        prefs = controller.get();
        // The wait result is not asserted, so a slow start shows up later as a failed lookup
        // rather than failing here.
        AppHost.waitFor(() -> find(prefs, R.string.prefs_title_login).getSummary() != null, 5000);
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void clearPrivateDataAndCacheRunAfterConfirmAtTheNextStart() throws Exception {
        // One favourite is stored first, so the count check after restart can show that clearing
        // removed something, going from one item to none.
        GeoPoint where = new GeoPoint(36149733, -95993353);
        center.getUserDataCenter().putFavourite(new Pebble(UUID.randomUUID(), new Tile(where).id(), 45054, 1000L,
                null, "Alice", null, null, null, null, where, "Rex - Walk", "Name:Rex", null, 0, 0));

        click(prefs, R.string.prefs_title_clear_private);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(stored.getBoolean("cleanPrivateOnce", false));
        click(prefs, R.string.prefs_title_clear_private);
        AccountJobsTest.positive();
        click(prefs, R.string.prefs_title_clear_cache);
        AccountJobsTest.positive();
        // Both flags are polled together for up to 2000 ms instead of being read at once, since
        // the test only requires both to be set within that time.
        assertTrue(AppHost.waitFor(() -> stored.getBoolean("cleanPrivateOnce", false) && stored.getBoolean("cleanCacheOnce", false), 2000));

        // Finishing and pausing the screen while clears are pending is expected to kill the app's
        // own process; ShadowProcess records that kill instead of carrying it out.
        prefs.finish();
        controller.pause();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        AppHost.stop();
        // Restarting the host stands in for the next launch, which is where the pending clear
        // runs: the favourite is gone and the flag key is removed entirely, not just set back to
        // false.
        ServiceCenter next = AppHost.start();
        assertEquals(0, next.getUserDataCenter().getFavourites().getCount());
        assertFalse(stored.contains("cleanPrivateOnce"));
    }

    @Test
    public void accountEntriesFollowTheLoginState() {
        // Signed out, clearing private data is offered and changing the password is not.
        assertNotNull(find(prefs, R.string.prefs_title_clear_private));
        assertNull(find(prefs, R.string.prefs_title_change_password));
        String name = AccountJobsTest.name("pref");
        ((org.telvolor.client.impl.AccountServiceImpl) center.getAccountService()).signup(name, "secret", name + "@example.com", (k, v) -> { });
        // signup is asynchronous and its listener does nothing here, so the test polls for up to
        // 10000 ms until the logout entry appears as the sign of a completed login.
        assertTrue(AppHost.waitFor(() -> find(prefs, R.string.prefs_title_logout) != null, 10000));
        assertNull(find(prefs, R.string.prefs_title_login));
        assertNull(find(prefs, R.string.prefs_title_clear_private));
        // The logout summary is the prefs_summary_logined text with its "%1" placeholder replaced
        // by the user name.
        assertEquals(text(R.string.prefs_summary_logined).replace("%1", name), find(prefs, R.string.prefs_title_logout).getSummary());

        // The click helper returns the intent the entry started; here it is a browser view intent
        // whose query ends with the signed-in user name.
        Intent browser = click(prefs, R.string.prefs_title_change_password);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://account.service-host.example/changepwd.html?username=" + name, browser.getDataString());

        click(prefs, R.string.prefs_title_logout);
        // Logging out brings the private-data entry back and removes the logout entry.
        assertTrue(AppHost.waitFor(() -> find(prefs, R.string.prefs_title_clear_private) != null, 2000));
        assertNull(find(prefs, R.string.prefs_title_logout));
    }

    @Test
    public void mapModeAndLocateAtStartAreStoredAndTheMapFollows() {
        // The map and MapModePrefsUtil live only in this test, and dispose is called at the end so
        // the helper does not outlive it.
        MapView map = new MapView(prefs, "key");
        MapModePrefsUtil mode = new MapModePrefsUtil(map, null, prefs);
        click(prefs, R.string.prefs_title_map_mode);
        AlertDialog modes = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 3 of the mode list is the one that stores "satellite", as the assertion below
        // shows.
        shadowOf(modes).clickOnItem(3);
        modes.dismiss(); // ListPreference posts this dismiss to the dialog window, which Robolectric never attaches
        // The map does not switch when the list item is clicked; it is polled for up to 2000 ms
        // until MapModePrefsUtil has applied the stored mode.
        assertTrue(AppHost.waitFor(map::isSatellite, 2000));
        assertEquals("satellite", stored.getString("mapMode", null));

        click(prefs, R.string.prefs_title_locate_on_start);
        // The entry defaults to off, so a single click must leave true in myLocationOnStartup.
        assertTrue(stored.getBoolean("myLocationOnStartup", false));
        mode.dispose();
    }

    @Test
    public void aboutVideoAndFeedbackOpenTheirTargets() {
        Intent feedback = click(prefs, R.string.feedback);
        assertEquals(Intent.ACTION_SEND, feedback.getAction());
        // The first address of the send intent comes from the feedback_email string resource.
        assertEquals(text(R.string.feedback_email), feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // The About activity is opened with the intent that the about entry started.
        About about = open(click(prefs, R.string.about), About.class);
        assertEquals("Version 1.8.4", ((android.widget.TextView) about.findViewById(R.id.about_version)).getText().toString());
        about.findViewById(R.id.about_email).performClick();
        // Each About link starts its next activity, which the shadow hands back in order, so email
        // has to be checked before the terms link.
        assertEquals("mailto:" + text(R.string.about_email), shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.about_tos).performClick();
        assertEquals(text(R.string.about_tosurl), shadowOf(about).getNextStartedActivity().getDataString());

        click(prefs, R.string.prefs_title_video);
        // The video entry starts nothing itself; it finishes the screen with RESULT_WELCOME for
        // its caller.
        assertEquals(Preference.RESULT_WELCOME, shadowOf(prefs).getResultCode());
        assertTrue(prefs.isFinishing());
    }
}

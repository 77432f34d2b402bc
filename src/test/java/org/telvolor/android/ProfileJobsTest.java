/*
 * Robolectric tests of ProfileActivity, whose tabs 0, 1 and 2 list a user's posts, favourites and
 * ratings. signUpWithPebbles creates a signed-in user with one item of each kind and waits until
 * the upload queues are empty, so the account server holds the same data as the local store. The
 * profile is the own one while that user is signed in; after logout it loads from the server, and
 * a uid the server does not know leads to a retry dialog. Tab contents are read by laying the list
 * out and collecting the Pebble rows.
 */
package org.telvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telvolor.android.SyncJobsTest.post;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telvolor.AppHost;
import org.telvolor.client.impl.AccountServiceImpl;
import org.telvolor.client.impl.ServiceCenterImpl;
import org.telvolor.client.impl.UserDataCenterImpl;
import org.telvolor.common.Defs;
import org.telvolor.data.Pebble;
import org.telvolor.net.PebbleServer;

/** Own and other users' profiles. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    private ServiceCenterImpl center;
    private AccountServiceImpl account;
    private UserDataCenterImpl data;

    @Before
    public void setUp() throws Exception {
        // The casts to the Impl types give direct access to signup, logout and the local data
        // store, which the tests use to set up state.
        center = (ServiceCenterImpl) AppHost.start();
        account = center.getAccountService();
        data = center.getUserDataCenter();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void ownProfileListsPostsFavouritesAndRatingsAndOpensAnItem() {
        String uid = signUpWithPebbles();
        ProfileActivity profile = open(uid);
        // The title turns into my_profile once the activity has recognised the signed-in user's
        // own uid.
        assertTrue(AppHost.waitFor(() -> profile.getTitle().toString().equals(AccountJobsTest.text(R.string.my_profile)), 5000));
        assertEquals(Arrays.asList("Rex - Walk"), shown(profile, 0));
        assertEquals(Arrays.asList("Max - Fetch"), shown(profile, 1));
        // Posts and favourites are checked at once, but the ratings tab is polled for up to 10000
        // ms until its row appears.
        assertTrue(AppHost.waitFor(() -> shown(profile, 2).equals(Arrays.asList("Bella - Swim")), 10000));

        // Clicking the first favourite finishes the profile with RESULT_FIRST_USER + 1 and returns
        // that pebble together with saved state that names the favourite tab.
        list(profile, 1).performItemClick(null, 0, 0);
        assertTrue(profile.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER + 1, shadowOf((Activity) profile).getResultCode());
        Intent result = shadowOf((Activity) profile).getResultIntent();
        assertEquals("Max - Fetch", ((Pebble) result.getParcelableExtra("pebble")).title());
        assertEquals("favorite", result.getBundleExtra(ProfileActivity.SAVED_STATE).getString("tabTag"));
    }

    @Test
    public void anotherUsersProfileComesFromTheAccountServer() {
        String uid = signUpWithPebbles();
        String name = account.getAccountInfo().username;
        // After logout the uid no longer belongs to the current user, so the title and all three
        // tabs have to come from the account server.
        account.logout();
        ProfileActivity profile = open(uid);
        assertTrue(AppHost.waitFor(() -> profile.getTitle().toString().endsWith(name), 10000));
        assertTrue(AppHost.waitFor(() -> shown(profile, 0).equals(Arrays.asList("Rex - Walk")), 10000));
        assertTrue(AppHost.waitFor(() -> shown(profile, 1).equals(Arrays.asList("Max - Fetch")), 10000));
        assertTrue(AppHost.waitFor(() -> shown(profile, 2).equals(Arrays.asList("Bella - Swim")), 10000));
        assertFalse(profile.isMyProfile());
    }

    @Test
    public void aFailedProfileOffersARetry() {
        String known = signUpWithPebbles();
        account.logout();
        // The next uid is the signed-up uid plus one, for example "41" after "40", and no account
        // has it yet, so loading that profile fails.
        String next = String.valueOf(Integer.parseInt(known) + 1);
        ProfileActivity profile = open(next);
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000));
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(AccountJobsTest.text(R.string.profile_retry_title), shadowOf(failed).getTitle().toString());

        String name = AccountJobsTest.name("late");
        account.signup(name, "secret", name + "@example.com", (k, v) -> { });
        assertTrue(AppHost.waitFor(account::isLogined, 10000));
        // Signing up a second user must hand out exactly that next uid, so the same profile can
        // now load when retried.
        assertEquals(next, account.getAccountInfo().uid);
        account.logout();
        // The retry must reload the same activity, which then shows the new user's name and stays
        // open.
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> profile.getTitle().toString().endsWith(name), 10000));
        assertFalse(profile.isFinishing());
    }

    // helpers

    /** Signs up a user who has a post, a favourite and a positive rating, uploaded to the account server. */
    private String signUpWithPebbles() {
        String name = AccountJobsTest.name("prof");
        account.signup(name, "secret", name + "@example.com", (k, v) -> { });
        assertTrue(AppHost.waitFor(account::isLogined, 10000));
        // SyncJobsTest.post uploads each pebble and returns it together with the token that
        // putMyPost needs.
        PebbleServer.PostResult mine = post(center, "Rex - Walk"), fav = post(center, "Max - Fetch"), rated = post(center, "Bella - Swim");
        data.putMyPost(mine.pebble, mine.token);
        data.putFavourite(fav.pebble);
        data.setRating(rated.pebble, 1);
        // Waits until the account store's queues of post feeds and rating feeds have been drained,
        // so the server already holds them when another user's view asks for them.
        assertTrue(AppHost.waitFor(() -> !center.getContext().getSharedPreferences("account", 0).contains("queuePostFeeds")
                && !center.getContext().getSharedPreferences("account", 0).contains("queueRatingFeeds"), 10000));
        // The uid is returned as a numeric string, which aFailedProfileOffersARetry relies on.
        return account.getAccountInfo().uid;
    }

    private static ProfileActivity open(String uid) {
        // The uid goes in as the ProfileActivity.UID extra, and the activity is fully set up
        // before it is returned.
        return Robolectric.buildActivity(ProfileActivity.class, new Intent(Defs.PROFILE).putExtra(ProfileActivity.UID, uid)).setup().get();
    }

    private static ListView list(ProfileActivity profile, int tab) {
        // Each tab has its own list1 view, which can only be found after that tab has been made
        // current.
        profile.getTabHost().setCurrentTab(tab);
        return (ListView) profile.getTabHost().getCurrentView().findViewById(R.id.list1);
    }

    /**
     * Titles of the rows the tab shows once laid out; the layout asks for the next rows.
     */
    private static List<String> shown(ProfileActivity profile, int tab) {
        ListView list = list(profile, tab);
        // A fixed 480 by 800 exact size makes the list lay out its rows even though it is never
        // attached to a window.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            // Rows that are not Pebble instances are skipped, so only item titles are compared.
            if (row instanceof Pebble) titles.add(((Pebble) row).title());
        }
        return titles;
    }
}

/*
 * Robolectric tests of the account flows against the stub server. Each test starts the host
 * service, drives AccountActivity's dialog and the Preference screen through the views of the
 * latest dialog, and checks AccountServiceImpl's state. Network work runs on the app's worker
 * threads, so every step that waits on the server goes through AppHost.waitFor, which pumps the
 * main looper while polling. The static helpers fill fields, press the positive button, find
 * preferences by title and catch the next started activity.
 */
package org.telvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.telvolor.AppHost;
import org.telvolor.client.AccountService;
import org.telvolor.client.impl.AccountServiceImpl;
import org.telvolor.client.impl.NetworkServiceImpl;
import org.telvolor.client.impl.ServiceCenterImpl;
import org.telvolor.common.Defs;

/** Log in, sign up, require an account and session expiry, through AccountActivity and Preference. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private ServiceCenterImpl center;
    private AccountServiceImpl account;

    @Before
    public void setUp() throws Exception {
        center = (ServiceCenterImpl) AppHost.start();
        account = (AccountServiceImpl) center.getAccountService();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void signUpLogOutAndLogInAgainFromTheScreens() {
        String name = name("acc");
        Preference prefs = Robolectric.buildActivity(Preference.class, new Intent(Defs.PREFERENCE)).setup().get();
        // The login preference and its summary exist only after the service connects, so the test
        // waits for both before clicking.
        AppHost.waitFor(() -> find(prefs, R.string.prefs_title_login) != null && summary(prefs) != null, 5000);

        AccountActivity signup = open(click(prefs, R.string.prefs_title_login));
        fill(R.id.username, name, R.id.password, "secret", R.id.email, name + "@example.com");
        positive();
        // A progress dialog stays up while the signup request runs. Once it is replaced, the
        // latest dialog must be the success alert.
        assertTrue(AppHost.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog), 10000));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.signup_success_title),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        positive();
        assertTrue(AppHost.waitFor(signup::isFinishing, 2000));
        // After signup, the summary ends with the new name and the login entry has been replaced
        // by logout.
        assertTrue(AppHost.waitFor(() -> summary(prefs).endsWith(name), 5000));
        assertNull(find(prefs, R.string.prefs_title_login));

        click(prefs, R.string.prefs_title_logout);
        assertNull(account.getAccountInfo());
        assertTrue(AppHost.waitFor(() -> find(prefs, R.string.prefs_title_login) != null, 5000));

        AccountActivity login = open(click(prefs, R.string.prefs_title_login));
        // switch_login turns the same dialog from the signup form into the login form before the
        // fields are filled.
        ShadowDialog.getLatestDialog().findViewById(R.id.switch_login).performClick();
        fill(R.id.username, name, R.id.password, "secret");
        positive();
        assertTrue(AppHost.waitFor(login::isFinishing, 10000));
        assertEquals(name, account.getAccountInfo().username);
        assertTrue(AppHost.waitFor(() -> summary(prefs).endsWith(name), 5000));
    }

    @Test
    public void signupChecksItsFieldsAndShowsTheServersCodes() {
        String taken = signUp(name("tk"));
        account.logout();
        open(new Intent(Defs.SIGNUP), AccountActivity.class);
        // The leading underscore draws the signup_2003 message. A 2 s wait suffices here, while
        // answers from the server get 10 s.
        fill(R.id.username, "_abc", R.id.password, "secret", R.id.email, "a@example.com");
        positive();
        assertTrue(AppHost.waitFor(() -> error().equals(text(R.string.signup_2003)), 2000));

        // Only the username and email are refilled. The password keeps "secret" from the previous
        // attempt, so the server answers with the taken-name code.
        fill(R.id.username, taken, R.id.email, name("e") + "@example.com");
        positive();
        assertTrue(AppHost.waitFor(() -> error().equals(text(R.string.signup_1004)), 10000));
        assertNull(account.getAccountInfo());

        ShadowDialog.getLatestDialog().findViewById(R.id.switch_login).performClick();
        fill(R.id.username, taken, R.id.password, "wrong");
        positive();
        assertTrue(AppHost.waitFor(() -> error().equals(text(R.string.login_1006)), 10000));
        assertNull(account.getAccountInfo());
    }

    @Test
    public void requireAccountHoldsTheWorkerUntilTheUserLogsInOrCancels() throws Exception {
        String name = signUp(name("req"));
        account.logout();
        // requireAccount blocks its calling thread, so it runs in a FutureTask on a thread of its
        // own. Its result is read after the login dialog ends.
        FutureTask<AccountService.AccountInfo> worker = require();
        AccountActivity login = open(started());
        assertEquals("Log in to post", error());
        ShadowDialog.getLatestDialog().findViewById(R.id.switch_login).performClick();
        fill(R.id.username, name, R.id.password, "secret");
        positive();
        assertTrue(AppHost.waitFor(login::isFinishing, 10000));
        assertEquals(name, worker.get(5, TimeUnit.SECONDS).username);

        account.logout();
        worker = require();
        AccountActivity cancelled = open(started());
        ShadowDialog.getLatestDialog().cancel();
        assertTrue(AppHost.waitFor(cancelled::isFinishing, 2000));
        // Cancelling the dialog releases the waiting thread with null instead of account info.
        assertNull(worker.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void expiredSessionReopensTheLoginWithItsNotice() {
        String name = signUp(name("exp"));
        // Replaces the stored session id with an unknown value. sync(true) then rejects the
        // session and starts the login screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("account", 0).edit().putString("pblsid", "gone").commit();
        account.sync(true);
        Intent intent = started();
        assertEquals(Defs.LOGIN.getAction(), intent.getAction());
        AccountActivity login = open(intent);
        assertEquals(text(R.string.login_session_expire), error());
        // The login screen is prefilled with the user name, so only the password is entered.
        assertEquals(name, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.username)).getText().toString());
        fill(R.id.password, "secret");
        positive();
        assertTrue(AppHost.waitFor(login::isFinishing, 10000));
        assertFalse("gone".equals(account.getAccountInfo().pblsid));
    }

    @Test
    public void aLogInThatEndsWhileTheAppIsAwayIsAppliedOnReturn() {
        String name = signUp(name("away"));
        account.logout();
        ActivityController<AccountActivity> screen = Robolectric.buildActivity(AccountActivity.class, new Intent(Defs.LOGIN)).setup();
        fill(R.id.username, name, R.id.password, "secret");
        NetworkServiceImpl network = center.getNetworkService();
        int threads = network.getThreadCount();
        // With no worker threads the request cannot run, so the progress dialog stays up while the
        // activity is paused, saved and stopped. Restoring the count lets the login finish in the
        // background.
        network.setThreadCount(0); // the log-in waits until the app is away
        positive();
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog, 2000));
        screen.pause().saveInstanceState(new Bundle()).stop(); // home
        network.setThreadCount(threads);
        assertTrue(AppHost.waitFor(account::isLogined, 10000));
        screen.restart().resume();
        // On restart the activity sees the finished login and closes itself.
        assertTrue(AppHost.waitFor(screen.get()::isFinishing, 2000));
    }

    // helpers

    private String signUp(String name) {
        // Signs up through the service directly, with a callback that does nothing, and waits
        // until it reports being logged in. The name is returned for later logins.
        account.signup(name, "secret", name + "@example.com", (key, result) -> { });
        assertTrue(AppHost.waitFor(account::isLogined, 10000));
        return name;
    }

    private FutureTask<AccountService.AccountInfo> require() {
        FutureTask<AccountService.AccountInfo> worker = new FutureTask<>(() -> account.requireAccount("Log in to post", null));
        Thread t = new Thread(worker);
        t.start();
        // Waits until the worker thread is parked in WAITING, so the caller looks for started
        // activities only once requireAccount is blocked.
        assertTrue(AppHost.waitFor(() -> t.getState() == Thread.State.WAITING, 5000));
        return worker;
    }

    private static Intent started() {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled. getNextStartedActivity
        // removes each intent it returns, so the same intent never comes back twice. Returns null
        // after 10 s.
        AppHost.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000);
        return next[0];
    }

    private static String error() {
        TextView error = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.error);
        // Returns an empty string when the latest dialog has no error view, so equality checks
        // simply fail until the view appears.
        return error == null ? "" : error.getText().toString();
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String name(String prefix) {
        // Appends the nanosecond clock modulo 10^12, written in base 36, to the prefix, so
        // repeated calls give different account names.
        return prefix + Long.toString(System.nanoTime() % 1000000000000L, 36);
    }

    /** Starts the activity the app asked for, as the system would. */
    static <T extends android.app.Activity> T open(Intent intent, Class<T> type) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static AccountActivity open(Intent intent) {
        assertNotNull(intent);
        return open(intent, AccountActivity.class);
    }

    /**
     * Arguments alternate between a view id and its text, so fill(R.id.username, name,
     * R.id.password, "secret") sets two fields. An odd count throws when it reads past the end.
     */
    static void fill(Object... idText) {
        Dialog d = ShadowDialog.getLatestDialog();
        for (int i = 0; i < idText.length; i += 2) {
            ((TextView) d.findViewById((Integer) idText[i])).setText((String) idText[i + 1]);
        }
    }

    static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static android.preference.Preference find(Preference prefs, int title) {
        ListAdapter a = prefs.getPreferenceScreen().getRootAdapter();
        String t = prefs.getString(title);
        for (int i = 0; i < a.getCount(); i++) {
            android.preference.Preference p = (android.preference.Preference) a.getItem(i);
            // contentEquals compares the title text, whatever CharSequence type getTitle returns.
            if (t.contentEquals(p.getTitle())) return p;
        }
        return null;
    }

    /** Clicks a preference as its list row would, and returns the activity that it started. */
    static Intent click(Preference prefs, int title) {
        ListAdapter a = prefs.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Matches rows by identity against find's result and calls onItemClick with the row
            // position, as a tap would. With no match nothing is clicked, and the returned intent
            // is whatever was started earlier, or null.
            if (a.getItem(i) == find(prefs, title)) prefs.getPreferenceScreen().onItemClick(prefs.getListView(), null, i, 0);
        }
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String summary(Preference prefs) {
        android.preference.Preference p = find(prefs, R.string.prefs_title_login);
        if (p == null) p = find(prefs, R.string.prefs_title_logout);
        // Reads the summary of whichever entry is shown, login or logout. Null until one of them
        // exists and has a summary.
        return p == null || p.getSummary() == null ? null : p.getSummary().toString();
    }
}

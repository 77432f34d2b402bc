/*
 * Builds and runs the app's settings screen in code: an account category whose entries follow the
 * login state, general settings stored under fixed keys, and an info category with about,
 * welcome-video and feedback entries. On creation the activity installs the hierarchy and binds to
 * the background service through a connector. Once connected it takes the account service, listens
 * for its changes and calls updateLogin, which shows or hides account entries. Account clicks call
 * that service and post Flurry events. The two clear actions only set flags in the shared file,
 * and onPause ends the process when the screen finishes with either flag set.
 */
package org.telvolor.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.net.URLEncoder;

import org.telvolor.client.AccountService;
import org.telvolor.client.Callback;
import org.telvolor.client.Client;
import org.telvolor.client.ServiceCenter;
import org.telvolor.common.Defs;
import org.telvolor.utils.ServiceCenterConnector;
import org.telvolor.widget.ConfirmPreference;

/**
 * Show preference activity.
 */
public class Preference extends PreferenceActivity implements  Client {
    /**
     * Name of the private shared-preferences file; createPreferenceHierarchy points the preference
     * manager at it and onPause reads the clear flags back from it, so both must use this same
     * name.
     */
    public static final String PREFS_NAME = "preferences";

    /**
     * Result handed back by the welcome-video entry before finishing; RESULT_FIRST_USER is 1, so
     * this is 2, above the platform's own result codes.
     */
    public static final int RESULT_WELCOME = RESULT_FIRST_USER + 1;

    /**
     * Binds this activity to the background service and passes connect and disconnect events on to
     * the clients added to it.
     */
    private final ServiceCenterConnector mConnection = new ServiceCenterConnector();

    /**
     * Null until serviceConnect runs and again after serviceDisconnect; the login and logout
     * handlers, the change-password handler and updateLogin all check it before use.
     */
    private AccountService accountService;

    /**
     * Category holding the account entries; updateLogin adds and removes the four fields below
     * from it as the login state changes.
     */
    private PreferenceCategory account;
    private android.preference.Preference login;
    private android.preference.Preference logout;
    private android.preference.Preference changePassword;
    private android.preference.Preference clearPrivateData;

    /**
     * The hierarchy must exist before the service is bound, because the connect callback leads to
     * updateLogin, which uses the login, logout, change-password and clear-private fields set
     * while building it. BIND_AUTO_CREATE starts the service if it is not already running.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPreferenceScreen(createPreferenceHierarchy());
        mConnection.add(this);
        bindService(new Intent(Defs.SERVICE), mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Drops the account listener and the service reference before unbinding, so no change callback
     * reaches a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        mConnection.serviceDisconnect();
        unbindService(mConnection);
        super.onDestroy();
    }

    /**
     * The analytics session runs from onStart to onStop and is closed by the matching onEndSession
     * call below.
     */
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    /**
     * Builds the whole screen in code and keeps the account entries in fields for updateLogin.
     * Entries with a key, the checkbox and the map-mode list, persist their value in the named
     * file; keyless entries only react to clicks or launch intents.
     */
    private PreferenceScreen createPreferenceHierarchy() {
        PreferenceManager pm = getPreferenceManager();
        // Set before any entry is attached so keyed values and later getEditor() calls use the
        // named file in private mode.
        pm.setSharedPreferencesName(PREFS_NAME);
        pm.setSharedPreferencesMode(MODE_PRIVATE);

        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        account = new PreferenceCategory(this);
        account.setTitle(R.string.prefs_account_title);
        root.addPreference(account);
        {
            login = new android.preference.Preference(this);
            login.setTitle(R.string.prefs_title_login);
            login.setOnPreferenceClickListener(
                    new android.preference.Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(android.preference.Preference preference) {
                            // The service may not be connected yet, so a toast explains instead of
                            // calling it. Returning true marks the click as handled.
                            if (accountService == null) {
                                Toast.makeText(Preference.this, R.string.err_service_not_available,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                FlurryAgent.onEvent("preference.login");
                                accountService.signup();
                            }
                            return true;
                        }
                    });
            account.addPreference(login);
        }
        {
            logout = new android.preference.Preference(this);
            logout.setTitle(R.string.prefs_title_logout);
            logout.setOnPreferenceClickListener(
                    new android.preference.Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(android.preference.Preference preference) {
                            if (accountService == null) {
                                Toast.makeText(Preference.this, R.string.err_service_not_available,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                FlurryAgent.onEvent("preference.logout");
                                accountService.logout();
                            }
                            return true;
                        }
                    });
            account.addPreference(logout);
        }
        {
            changePassword = new android.preference.Preference(this);
            changePassword.setTitle(R.string.prefs_title_change_password);
            changePassword.setOnPreferenceClickListener(
                    new android.preference.Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(android.preference.Preference preference) {
                            // The username is optional: without a connected service or account
                            // info the page opens with no query. A name such as "a b" is encoded
                            // by URLEncoder as "a+b", giving the query ?username=a+b.
                            String username = null;
                            if (accountService != null) {
                                AccountService.AccountInfo ai = accountService.getAccountInfo();
                                if (ai != null)
                                    username = ai.username;
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("https://account.service-host.example/changepwd.html"
                                            + (username == null ? "" : ("?username=" + URLEncoder
                                                    .encode(username)))));
                            startActivity(intent);
                            FlurryAgent.onEvent("preference.changePassword");
                            return true;
                        }
                    });
            account.addPreference(changePassword);
        }
        {
            // Confirm-style entry whose listener runs on confirmation and only records a flag;
            // nothing here deletes data, the flag stays in the named file for later reading.
            ConfirmPreference cleanPrivate = new ConfirmPreference(this);
            cleanPrivate.setTitle(R.string.prefs_title_clear_private);
            cleanPrivate.setDialogIcon(android.R.drawable.ic_dialog_alert);
            cleanPrivate.setDialogTitle(R.string.prefs_title_confirm_clear_private);
            cleanPrivate.setDialogMessage(R.string.prefs_summary_confirm_clear_private);
            cleanPrivate
                    .setOnConfirmListener(new android.preference.Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(android.preference.Preference preference) {
                            // getEditor() edits the file set on the manager, and commit() writes
                            // synchronously, so the flag is stored before onPause may end the
                            // process.
                            SharedPreferences.Editor edit = preference.getEditor();
                            edit.putBoolean("cleanPrivateOnce", true);
                            edit.commit();
                            FlurryAgent.onEvent("preference.cleanPrivate");
                            return true;
                        }
                    });
            account.addPreference(cleanPrivate);
            // Kept as a field so updateLogin can hide it while logged in and show it when logged
            // out.
            clearPrivateData = cleanPrivate;
        }
        PreferenceCategory setting = new PreferenceCategory(this);
        setting.setTitle(R.string.prefs_title);
        root.addPreference(setting);
        {
            CheckBoxPreference myLocationOnStartup = new CheckBoxPreference(this);
            // Keyed with a false default, so the stored boolean is read back under this key.
            myLocationOnStartup.setKey("myLocationOnStartup");
            myLocationOnStartup.setDefaultValue(false);
            myLocationOnStartup.setTitle(R.string.prefs_title_locate_on_start);
            setting.addPreference(myLocationOnStartup);
        }
        {
            // Stores the chosen entry value under mapMode, defaulting to "map"; the entries and
            // entry-value arrays must be the same length and in matching order.
            ListPreference mapMode = new ListPreference(this);
            mapMode.setKey("mapMode");
            mapMode.setDefaultValue("map");
            mapMode.setEntries(R.array.entries_map_mode);
            mapMode.setEntryValues(R.array.entryvalues_map_mode);
            mapMode.setTitle(R.string.prefs_title_map_mode);
            mapMode.setDialogTitle(R.string.prefs_title_map_mode);
            setting.addPreference(mapMode);
        }
        {
            // Same pattern as clearing private data, but sets cleanCacheOnce and stays visible in
            // every login state.
            ConfirmPreference cleanCache = new ConfirmPreference(this);
            cleanCache.setTitle(R.string.prefs_title_clear_cache);
            cleanCache.setDialogIcon(android.R.drawable.ic_dialog_alert);
            cleanCache.setDialogTitle(R.string.prefs_title_confirm_clear_cache);
            cleanCache.setDialogMessage(R.string.prefs_summary_confirm_clear_cache);
            cleanCache
                    .setOnConfirmListener(new android.preference.Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(android.preference.Preference preference) {
                            SharedPreferences.Editor edit = preference.getEditor();
                            edit.putBoolean("cleanCacheOnce", true);
                            edit.commit();
                            FlurryAgent.onEvent("preference.cleanCache");
                            return true;
                        }
                    });
            setting.addPreference(cleanCache);
        }
        PreferenceCategory info = new PreferenceCategory(this);
        info.setTitle(R.string.prefs_others_title);
        root.addPreference(info);
        {
            android.preference.Preference about = new android.preference.Preference(this);
            about.setTitle(R.string.about);
            about.setIntent(new Intent(Defs.ABOUT));
            info.addPreference(about);
        }
        {
            android.preference.Preference video = new android.preference.Preference(this);
            video.setTitle(R.string.prefs_title_video);
            video.setOnPreferenceClickListener(
                    new android.preference.Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(android.preference.Preference preference) {
                            // Closes settings and reports RESULT_WELCOME so the calling activity
                            // can act on it.
                            setResult(RESULT_WELCOME);
                            finish();
                            return true;
                        }
                    });
            info.addPreference(video);
        }
        {
            android.preference.Preference feedback = new android.preference.Preference(this);
            feedback.setTitle(R.string.feedback);
            // The same address is shown as the summary and used as the single recipient; the
            // message/rfc822 type narrows the chooser to apps that handle email.
            String feedbackEmail = getText(R.string.feedback_email).toString();
            feedback.setSummary(feedbackEmail);
            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_EMAIL, new String[] {
                feedbackEmail
            });
            i.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.feedback_subject).toString());
            i.setType("message/rfc822");
            feedback.setIntent(i);
            info.addPreference(feedback);
        }
        return root;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only when the activity is really finishing, not just paused, is the process ended if
        // either clear flag is set, so the next launch starts in a fresh process. The flags are
        // not reset here.
        if (isFinishing()) {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs.getBoolean("cleanCacheOnce", false)
                    || prefs.getBoolean("cleanPrivateOnce", false)) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    /**
     * Reached through the connector once bound. Registers accountListener and refreshes the
     * account entries right away instead of waiting for the first change.
     */
    public void serviceConnect(ServiceCenter services) {
        accountService = services.getAccountService();
        accountService.addOnDataChangedListener(accountListener, false);
        updateLogin();
    }

    /**
     * Unregisters before clearing the reference; after this, account clicks show the unavailable
     * toast and updateLogin treats the user as logged out.
     */
    public void serviceDisconnect() {
        accountService.removeOnDataChangedListener(accountListener);
        accountService = null;
    }

    /**
     * The refresh is posted with runOnUiThread because updateLogin edits preference views, which
     * must only be touched on the UI thread, whatever thread the callback arrives on.
     */
    private final Callback<AccountService> accountListener = new Callback<AccountService>() {
        public void call(String key, AccountService val) {
            runOnUiThread(new Runnable() {
                public void run() {
                    updateLogin();
                }
            });

        }
    };

    /**
     * Syncs the account category with the login state. Each entry's enabled flag records whether
     * it is currently in the category, so adds and removes happen only on a change and never
     * twice. All four start enabled and added, so a first call while logged in removes login and
     * clear-private data and keeps logout and change password; a logged-out call reverses this.
     */
    private void updateLogin() {
        boolean logined;
        String summary;
        if (accountService == null) {
            logined = false;
            summary = null;
        } else {
            logined = accountService.isLogined();
            // The summary follows the account info rather than isLogined: with info present, %1 in
            // the logged-in text is replaced by the username, so a text "Signed in as %1" with
            // user bob reads "Signed in as bob". A null service gives a null summary.
            AccountService.AccountInfo info = accountService.getAccountInfo();
            if (info == null)
                summary = getText(R.string.prefs_summary_not_logined).toString();
            else {
                summary = getText(R.string.prefs_summary_logined).toString();
                summary = summary.replace("%1", info.username);
            }
        }
        // Both entries get the same summary; after the block below only one of them is shown at a
        // time.
        login.setSummary(summary);
        logout.setSummary(summary);
        if (logined) {
            if (login.isEnabled()) {
                login.setEnabled(false);
                account.removePreference(login);
            }
            if (!logout.isEnabled()) {
                logout.setEnabled(true);
                account.addPreference(logout);
            }
            if (!changePassword.isEnabled()) {
                changePassword.setEnabled(true);
                account.addPreference(changePassword);
            }
            if (clearPrivateData.isEnabled()) {
                clearPrivateData.setEnabled(false);
                account.removePreference(clearPrivateData);
            }
        } else {
            if (!login.isEnabled()) {
                login.setEnabled(true);
                account.addPreference(login);
            }
            if (logout.isEnabled()) {
                logout.setEnabled(false);
                account.removePreference(logout);
            }
            if (changePassword.isEnabled()) {
                changePassword.setEnabled(false);
                account.removePreference(changePassword);
            }
            if (!clearPrivateData.isEnabled()) {
                clearPrivateData.setEnabled(true);
                account.addPreference(clearPrivateData);
            }
        }
    }
}

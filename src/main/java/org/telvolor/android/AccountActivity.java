/*
 * Runs login and signup as managed dialogs in a window with no title; on a fresh start the intent
 * action picks which dialog opens first. The activity binds to the app service to get an account
 * service, and each request is sent with a static LoginStatus or SignupStatus callback that
 * outlives the activity across recreation. A status stores its result and applies it only while
 * bound to a live instance: it is bound in onResume, onRestoreInstanceState and right after a
 * request, and unbound in onSaveInstanceState and on a finishing destroy. With the REQUIRE_ACCOUNT
 * extra set, every exit path reports a tag to the account service through requireAccountResult
 * before finishing.
 */
package org.telvolor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.telvolor.client.AccountService;
import org.telvolor.client.Callback;
import org.telvolor.client.Client;
import org.telvolor.client.ServiceCenter;
import org.telvolor.client.impl.AccountServiceImpl;
import org.telvolor.common.Defs;
import org.telvolor.net.AccountServer;
import org.telvolor.utils.ServiceCenterConnector;

public class AccountActivity extends Activity implements Client {

    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog once, and onPrepareDialog
     * refreshes the login and signup dialogs on every show.
     */
    private static final int DLG_LOGIN = 1;
    private static final int DLG_LOGINING = 2;
    private static final int DLG_SIGNUP = 6;
    private static final int DLG_SIGNUPING = 7;
    private static final int DLG_SIGNUP_SUCCESS = 10;

    /**
     * Boolean intent extra; when true on a login start, the login dialog opens with the
     * session-expired text as its error.
     */
    public static final String SESSION_EXPIRE = "sessionExpire";
    /**
     * Intent extra that parks a result tag which could not be sent because the service was not
     * connected yet; serviceConnect sends it and finishes.
     */
    private static final String REQUIRE_ACCOUNT_RESULT_DELAY = "requireAccountResultDelay";
    /**
     * Boolean intent extra that turns on result reporting to the account service and the banner
     * message in both form dialogs.
     */
    public static final String REQUIRE_ACCOUNT = "requireAccount";
    /**
     * Text shown in normal colour in the form dialogs' error field when REQUIRE_ACCOUNT is set and
     * no error is pending; when absent the field is hidden.
     */
    public static final String REQUIRE_ACCOUNT_MESSAGE = "requireAccountMessage";
    /**
     * Keys under which the pending error texts are saved and restored across recreation.
     */
    private static final String PARAM_ERROR_LOGIN = "errorLogin";
    private static final String PARAM_ERROR_SIGNUP = "errorSignup";
    /**
     * Optional intent extra prefilled into the login username field on the first show only.
     */
    public static final String USERNAME = "username";
    
    /**
     * Static so the callback of a request in flight survives recreation and the next instance can
     * bind to it; set when a request is sent and cleared once its result is applied.
     */
    static LoginStatus loginStatus = null;
    static SignupStatus signupStatus = null;
    
    /**
     * The connector delivers serviceConnect and serviceDisconnect to this activity, which is added
     * as its client in onCreate.
     */
    private final ServiceCenterConnector mConnection = new ServiceCenterConnector();
    /**
     * Null until connected, after a disconnect, or when the service is not an AccountServiceImpl;
     * the dialog buttons show a service-not-available toast while it is null.
     */
    private AccountServiceImpl accountService;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before any content is added, so this comes ahead of
        // every dialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (isRequireAccount()) {
            requireAccountMessage = getIntent().getStringExtra(REQUIRE_ACCOUNT_MESSAGE);
        }
        // Only on a fresh start: after recreation the framework restores the managed dialogs
        // itself, so showing one here would add a second copy.
        if (savedInstanceState == null && Defs.LOGIN.getAction().equals(
            getIntent().getAction())) {
            if (getIntent().getBooleanExtra(SESSION_EXPIRE, false)) {
                errorLogin = getText(R.string.login_session_expire).toString();
            }
            // Kept until onPrepareDialog copies it into the username field, then cleared there.
            username = getIntent().getStringExtra(USERNAME);
            showDialog(DLG_LOGIN);
        } else if (savedInstanceState == null && Defs.SIGNUP.getAction().equals(
            getIntent().getAction())) {
            showDialog(DLG_SIGNUP);
        } 
        // The client is added before binding, so it is registered by the time the connection is
        // reported.
        mConnection.add(this);
        bindService(new Intent(Defs.SERVICE), mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Statuses are detached only when the activity is really going away; on recreation
        // onSaveInstanceState has already unbound them and the new instance binds them again.
        if (isFinishing()) {
            if (loginStatus != null) {
                loginStatus.unbind(this);
            }
            if (signupStatus != null) {
                signupStatus.unbind(this);
            }
        }
        mConnection.serviceDisconnect();
        unbindService(mConnection);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reattaches the status of a request in flight; if its result arrived while unbound, bind
        // applies it at once.
        if (loginStatus != null) {
            loginStatus.bind(this);
        }
        if (signupStatus != null) {
            signupStatus.bind(this);
        }
    }

    @Override
    public void serviceConnect(ServiceCenter services) {
        AccountService service = services.getAccountService();
        // Any other service type leaves accountService null, which the dialogs treat as the
        // service not being available.
        accountService = (service instanceof AccountServiceImpl) ? (AccountServiceImpl) service : null;
        String requireAccountResultDelay = getIntent().getStringExtra(
            REQUIRE_ACCOUNT_RESULT_DELAY);
        // A tag parked by requireAccountResult before the connection existed is sent now, and the
        // activity finishes because that tag marked the end of the flow.
        if (requireAccountResultDelay != null) {
            accountService.requireAccountResult(requireAccountResultDelay);
            finish();
        }
    }

    @Override
    public void serviceDisconnect() {
        accountService = null;
    }
    
    private boolean isRequireAccount() {
        return getIntent().getBooleanExtra(REQUIRE_ACCOUNT, false);
    }
    
    /**
     * Returns whether the caller may finish. Outside required-account mode it returns true without
     * sending anything; with a service it sends the tag and returns true. Without a service it
     * parks the tag in the intent extra and returns false, so the activity stays until
     * serviceConnect sends the tag and finishes. Example: cancelling login before the connection
     * keeps the activity open, and it closes as soon as the service connects.
     */
    final boolean requireAccountResult(String tag) {
        boolean proceed = true;
        if (isRequireAccount()) {
            if (accountService == null) {
                getIntent().putExtra(REQUIRE_ACCOUNT_RESULT_DELAY, tag);
                proceed = false;
            } else {
                accountService.requireAccountResult(tag);
            }
        }
        return proceed;
    }

    /**
     * Pending error texts shown in red at the top of their dialog; package-visible so the status
     * callbacks can set them, and saved across recreation.
     */
    String errorLogin;
    String errorSignup;
    private String username;
    /**
     * Success message built when a signup is sent, with %1 and %2 replaced by the entered username
     * and password; read by the success dialog.
     */
    private String infoSignup;
    private String requireAccountMessage;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DLG_LOGIN: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                final View view = getLayoutInflater().inflate(R.layout.login_dialog, null);
                builder.setView(view);
                builder.setPositiveButton(R.string.login,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (accountService == null) {
                                Toast.makeText(AccountActivity.this,
                                    R.string.err_service_not_available,
                                    Toast.LENGTH_SHORT).show();
                            } else {
                                String user = ((TextView) view.findViewById(R.id.username)).getText()
                                    .toString();
                                String pass = ((TextView) view.findViewById(R.id.password)).getText()
                                    .toString();
                                // Each attempt gets a new status, and the static field names the
                                // current one, so a Runnable posted by an older status sees the
                                // mismatch and does nothing.
                                loginStatus = new LoginStatus();
                                accountService.login(user, pass, loginStatus);
                                // The progress dialog is shown before binding because bind may
                                // apply a result already stored and dismiss it straight away.
                                showDialog(DLG_LOGINING);
                                loginStatus.bind(AccountActivity.this);
                                HashMap<String, String> map = new HashMap<String, String>(1);
                                // The "forced" parameter records whether the login happened in
                                // required-account mode.
                                map.put("forced", String.valueOf(isRequireAccount()));
                                FlurryAgent.onEvent("account.login", map);
                            }
                        }
                    });
                builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                dialog = builder.create();
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (isRequireAccount() && accountService != null) {
                            FlurryAgent.onEvent("account.forceCancel");
                        }
                        // Cancelling the form ends the flow: the "login.cancel" tag is reported
                        // and the activity finishes unless the tag had to be parked.
                        if (requireAccountResult("login.cancel")) {
                            finish();
                        }
                    }
                });
                // Final copy so the link listener can dismiss this dialog before switching to the
                // signup dialog.
                final Dialog dlg = dialog;
                view.findViewById(R.id.switch_signup).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                        showDialog(DLG_SIGNUP);
                    }
                });
                TextView error = (TextView) view.findViewById(R.id.error);
                // A pending error in red takes priority over the required-account banner in normal
                // colour; with neither, the field is hidden.
                if (errorLogin != null) {
                    error.setText(errorLogin);
                    error.setTextColor(0xffff2222);
                    error.setVisibility(View.VISIBLE);
                    ScrollView sv = (ScrollView) view.findViewById(R.id.scrollview);
                    // Scrolled to the top so the error at the head of the form is visible.
                    sv.scrollTo(0, 0);
                    view.findViewById(R.id.username).requestFocus();
                } else if (isRequireAccount()) {
                    error.setText(requireAccountMessage);
                    error.setTextColor(getResources().getColor(android.R.color.primary_text_dark));
                    error.setVisibility(requireAccountMessage != null ? View.VISIBLE
                        : View.GONE);
                } else {
                    error.setVisibility(View.GONE);
                }
                break;
            }
            case DLG_LOGINING: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getText(R.string.logining));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setCancelable(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Discarding the status tells the service to drop this request, so a later
                        // result is not applied after the user gave up.
                        if (accountService != null && loginStatus != null) {
                            accountService.discardLogin(loginStatus);
                        }
                        if (requireAccountResult("logining.cancel")) {
                            finish();
                        }
                    }
                });
                break;
            }
            case DLG_SIGNUP: {
                // One-slot holder the button listener can write to: AlertDialog closes on a button
                // press, so a validation failure is stored here and acted on in the dismiss
                // listener.
                final String[] signupValidate = new String[1];
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                final View view = getLayoutInflater().inflate(R.layout.signup_dialog, null);
                builder.setView(view);
                builder.setPositiveButton(R.string.signup,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (accountService == null) {
                                Toast.makeText(AccountActivity.this,
                                    R.string.err_service_not_available,
                                    Toast.LENGTH_SHORT).show();
                            } else {
                                String user = ((TextView) view.findViewById(R.id.username)).getText()
                                    .toString();
                                String pass = ((TextView) view.findViewById(R.id.password)).getText()
                                    .toString();
                                String email = ((TextView) view.findViewById(R.id.email)).getText()
                                    .toString();
                                // Validation runs on the client first; a failure only fills the
                                // slot, and no request is sent.
                                String valid = validateSignup(user, pass, email);
                                if (valid != null) {
                                    signupValidate[0] = valid;
                                } else {
                                    // Same sequence as login: new status, request, progress dialog
                                    // shown before bind.
                                    signupStatus = new SignupStatus();
                                    accountService.signup(user, pass, email, signupStatus);
                                    showDialog(DLG_SIGNUPING);
                                    infoSignup = getText(R.string.signup_success_message).toString();
                                    infoSignup = infoSignup.replace("%1", user);
                                    infoSignup = infoSignup.replace("%2", pass);
                                    signupStatus.bind(AccountActivity.this);
                                    
                                    HashMap<String, String> map = new HashMap<String, String>(1);
                                    map.put("forced", String.valueOf(isRequireAccount()));
                                    FlurryAgent.onEvent("account.signup", map);
                                }
                            }
                        }
                    });
                builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                dialog = builder.create();
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (isRequireAccount() && accountService != null) {
                            FlurryAgent.onEvent("account.forceCancel");
                        }
                        if (requireAccountResult("signup.cancel")) {
                            finish();
                        }
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // A stored validation message becomes the signup error, the slot is
                        // cleared so a later dismiss does not reopen the form, and the form is
                        // shown again with the error. A dismiss through the login link leaves the
                        // slot empty and does nothing.
                        if (signupValidate[0] != null) {
                            errorSignup = signupValidate[0];
                            signupValidate[0] = null;
                            showDialog(DLG_SIGNUP);
                        }
                    }
                });
                final Dialog dlg = dialog;
                view.findViewById(R.id.switch_login).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                        showDialog(DLG_LOGIN);
                    }
                });
                TextView error = (TextView) view.findViewById(R.id.error);
                if (errorSignup != null) {
                    error.setText(errorSignup);
                    error.setTextColor(0xffff2222);
                    error.setVisibility(View.VISIBLE);
                    ScrollView sv = (ScrollView) view.findViewById(R.id.scrollview);
                    sv.scrollTo(0, 0);
                    view.findViewById(R.id.username).requestFocus();
                } else if (isRequireAccount()) {
                    error.setText(requireAccountMessage);
                    error.setTextColor(getResources().getColor(android.R.color.primary_text_dark));
                    error.setVisibility(requireAccountMessage != null ? View.VISIBLE
                        : View.GONE);
                } else {
                    error.setVisibility(View.GONE);
                }
                break;
            }
            case DLG_SIGNUPING: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getText(R.string.signuping));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setCancelable(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (accountService != null && signupStatus != null) {
                            accountService.discardSignup(signupStatus);
                        }
                        if (requireAccountResult("signuping.cancel")) {
                            finish();
                        }
                    }
                });
                break;
            }
            case DLG_SIGNUP_SUCCESS: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.signup_success_title);
                builder.setMessage(infoSignup);
                builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancelling rather than dismissing runs the cancel listener, so OK
                            // and back both report "signup.success".
                            dialog.cancel();
                        }
                    });
                dialog = builder.create();
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (requireAccountResult("signup.success")) {
                            finish();
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    
    /**
     * Returns the message for the first failing rule, or null when every rule passes. The username
     * is checked first, then the password, then the e-mail, so only one problem is reported at a
     * time.
     */
    private String validateSignup(String user, String pass, String email) {
        // A null user counts as length 0 and fails here, so the pattern checks below never receive
        // null. Example: "abc" (3) fails and "abcd" (4) passes.
        int userlen = user == null ? 0 : user.length();
        if (userlen < 4 || userlen > 32) {
            return getText(R.string.signup_2001).toString();
        }
        if (!Pattern.matches("^[a-zA-Z0-9_.]*$", user)) {
            return getText(R.string.signup_2002).toString();
        }
        // The first and last characters must be letters or digits; "a_bc" passes, "_abc" and
        // "abc." fail.
        if (!Pattern.matches("^[a-zA-Z0-9].*[a-zA-Z0-9]$", user)) {
            return getText(R.string.signup_2003).toString();
        }
        // No two separators in a row: "ab_.cd" fails, "ab_cd.ef" passes.
        if (user.contains("..") || user.contains("__") || user.contains("_.") 
            || user.contains("._")) {
            return getText(R.string.signup_2004).toString();
        }
        // A null password also counts as length 0 and returns here, before contains is called.
        int passlen = pass == null ? 0 : pass.length();
        if (passlen < 4 || passlen > 32) {
            return getText(R.string.signup_3001).toString();
        }
        if (pass.contains(" ") || pass.contains("\n")) {
            return getText(R.string.signup_3002).toString();
        }
        // An e-mail address is required.
        if (email == null || email.length() == 0) {
            return getText(R.string.signup_4001).toString();
        }
        if (email.length() > 0) {
            if (!Pattern.matches("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$", email.toUpperCase())) {
                return getText(R.string.signup_4001).toString();
            }
        }
        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DLG_LOGIN: {
                if (username != null) {
                    TextView un = (TextView) dialog.findViewById(R.id.username);
                    un.setText(username);
                    // Cleared after one use so a later show does not overwrite what the user has
                    // typed.
                    username = null;
                }
                TextView error = (TextView) dialog.findViewById(R.id.error);
                if (errorLogin != null) {
                    error.setText(errorLogin);
                    error.setTextColor(0xffff2222);
                    error.setVisibility(View.VISIBLE);
                    ScrollView sv = (ScrollView) dialog.findViewById(R.id.scrollview);
                    sv.scrollTo(0, 0);
                    dialog.findViewById(R.id.username).requestFocus();
                } else if (isRequireAccount()) {
                    error.setText(requireAccountMessage);
                    error.setTextColor(getResources().getColor(android.R.color.primary_text_dark));
                    error.setVisibility(requireAccountMessage != null ? View.VISIBLE
                        : View.GONE);
                } else {
                    error.setVisibility(View.GONE);
                }
                break;
            }
            case DLG_SIGNUP: {
                TextView error = (TextView) dialog.findViewById(R.id.error);
                if (errorSignup != null) {
                    error.setText(errorSignup);
                    error.setTextColor(0xffff2222);
                    error.setVisibility(View.VISIBLE);
                    ScrollView sv = (ScrollView) dialog.findViewById(R.id.scrollview);
                    sv.scrollTo(0, 0);
                    dialog.findViewById(R.id.username).requestFocus();
                } else if (isRequireAccount()) {
                    error.setText(requireAccountMessage);
                    error.setTextColor(getResources().getColor(android.R.color.primary_text_dark));
                    error.setVisibility(requireAccountMessage != null ? View.VISIBLE
                        : View.GONE);
                } else {
                    error.setVisibility(View.GONE);
                }
                break;
            }
        }

        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // The errors are restored before super, which may rebuild the saved dialogs through
        // onCreateDialog, and onCreateDialog reads these fields.
        errorLogin = state.getString(PARAM_ERROR_LOGIN);
        errorSignup = state.getString(PARAM_ERROR_SIGNUP);
        super.onRestoreInstanceState(state);
        // Rebinds after restore; a result that arrived during recreation is applied here.
        if (loginStatus != null) {
            loginStatus.bind(this);
        }
        if (signupStatus != null) {
            signupStatus.bind(this);
        }
    }

    /**
     * Unbound before saving so a result arriving during recreation is only stored, not applied to
     * this dying instance; the bind in onRestoreInstanceState or onResume applies it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (loginStatus != null) {
            loginStatus.unbind(this);
        }
        if (signupStatus != null) {
            signupStatus.unbind(this);
        }
        super.onSaveInstanceState(outState);
        outState.putString(PARAM_ERROR_LOGIN, errorLogin);
        outState.putString(PARAM_ERROR_SIGNUP, errorSignup);
    }
    
    /**
     * Callback for one login request, held statically so it can outlive the activity. Under its
     * own lock it keeps the latest result and the bound activity, if any. call applies the result
     * on the UI thread when an activity is bound; otherwise the result waits for the next bind.
     */
    static class LoginStatus implements
            Callback<AccountServer.SessionResult> {
        AccountActivity activity;
        AccountServer.SessionResult result;

        @Override
        public synchronized void call(String key,
            final AccountServer.SessionResult val) {
            // Stored even while unbound, so the next bind can apply it.
            result = val;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the UI thread, because between posting and running the
                        // activity may have been unbound or a newer attempt may have replaced this
                        // status.
                        if (activity == null || loginStatus != LoginStatus.this) {
                            return;
                        }
                        // dismissDialog throws if this instance never showed the progress dialog,
                        // so that failure is ignored.
                        try {
                            activity.dismissDialog(DLG_LOGINING);
                        } catch (Exception e) {
                        }
                        // Success finishes through requireAccountResult; status code 6 shows the
                        // login_1006 text; any other failure shows the server's errorReason in the
                        // login form; a null result follows the success path.
                        if (result != null && result.success) {
                            if (activity.requireAccountResult("login.success")) {
                                activity.finish();
                            }
                        } else if (result != null && 
                            result.statusCode == 6) {
                            activity.errorLogin = activity.getText(R.string.login_1006).toString();
                            try {
                                activity.showDialog(DLG_LOGIN);
                            } catch (Exception e) {
                            }
                        } else if (result != null) {
                            activity.errorLogin = result.errorReason;
                            try {
                                activity.showDialog(DLG_LOGIN);
                            } catch (Exception e) {
                            }
                        } else {
                            if (activity.requireAccountResult("login.success")) {
                                activity.finish();
                            }
                        }
                        // Clearing the static field marks the request as done, so onResume and
                        // restore stop rebinding it.
                        loginStatus = null;
                    }
                });
            }
        }

        /**
         * Attaches an activity and, if a result is already stored, applies it at once with the
         * same branches as call. It runs on the caller's thread, which in every call shown is the
         * UI thread.
         */
        public synchronized void bind(AccountActivity target) {
            activity = target;
            if (result != null) {
                try {
                    activity.dismissDialog(DLG_LOGINING);
                } catch (Exception e) {
                }
                if (result != null && result.success) {
                    if (activity.requireAccountResult("login.success")) {
                        activity.finish();
                    }
                } else if (result != null && 
                    result.statusCode == 6) {
                    activity.errorLogin = activity.getText(R.string.login_1006).toString();
                    try {
                        activity.showDialog(DLG_LOGIN);
                    } catch (Exception e) {
                    }
                } else if (result != null) {
                    activity.errorLogin = result.errorReason;
                    try {
                        activity.showDialog(DLG_LOGIN);
                    } catch (Exception e) {
                    }
                } else {
                    if (activity.requireAccountResult("login.success")) {
                        activity.finish();
                    }
                }
                loginStatus = null;
            }
        }

        /**
         * The argument is not checked; any unbind detaches whatever activity is bound.
         */
        public synchronized void unbind(AccountActivity target) {
            activity = null;
        }
    }
    
    /**
     * Same lifecycle as LoginStatus, for signup. On success it opens the success dialog instead of
     * finishing, so the required-account tag is sent when that dialog is closed.
     */
    static class SignupStatus implements
            Callback<AccountServer.SessionResult> {
        AccountActivity activity;
        AccountServer.SessionResult result;

        @Override
        public synchronized void call(String key,
            final AccountServer.SessionResult val) {
            result = val;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity == null || signupStatus != SignupStatus.this) {
                            return;
                        }
                        try {
                            activity.dismissDialog(DLG_SIGNUPING);
                        } catch (Exception e) {
                        }
                        // One catch covers every showDialog below, so a failed show is silently
                        // skipped.
                        try {
                            if (result != null && result.success) {
                                activity.showDialog(DLG_SIGNUP_SUCCESS);
                            } else if (result != null && 
                                result.statusCode == 4) {
                                activity.errorSignup = activity.getText(R.string.signup_1004).toString();
                                activity.showDialog(DLG_SIGNUP);
                            } else if (result != null && 
                                result.statusCode == 5) {
                                activity.errorSignup = activity.getText(R.string.signup_1005).toString();
                                activity.showDialog(DLG_SIGNUP);
                            } else if (result != null) {
                                activity.errorSignup = result.errorReason;
                                activity.showDialog(DLG_SIGNUP);
                            } else {
                                // A null result reports the "login.success" tag and finishes, as
                                // in LoginStatus.
                                if (activity.requireAccountResult("login.success")) {
                                    activity.finish();
                                }
                            }
                        } catch (Exception e) {
                        }
                        // Cleared so later resumes and restores do not apply this result again.
                        signupStatus = null;
                    }
                });
            }
        }

        /**
         * Applies a result stored while unbound with the same branches as call, on the caller's
         * thread.
         */
        public synchronized void bind(AccountActivity target) {
            activity = target;
            if (result != null) {
                try {
                    activity.dismissDialog(DLG_SIGNUPING);
                } catch (Exception e) {
                }
                try {
                    if (result != null && result.success) {
                        activity.showDialog(DLG_SIGNUP_SUCCESS);
                    } else if (result != null && 
                        result.statusCode == 4) {
                        activity.errorSignup = activity.getText(R.string.signup_1004).toString();
                        activity.showDialog(DLG_SIGNUP);
                    } else if (result != null && 
                        result.statusCode == 5) {
                        activity.errorSignup = activity.getText(R.string.signup_1005).toString();
                        activity.showDialog(DLG_SIGNUP);
                    } else if (result != null) {
                        activity.errorSignup = result.errorReason;
                        activity.showDialog(DLG_SIGNUP);
                    } else {
                        if (activity.requireAccountResult("login.success")) {
                            activity.finish();
                        }
                    }
                } catch (Exception e) {
                }
                signupStatus = null;
            }
        }

        /**
         * As in LoginStatus, the argument is ignored and the bound activity is simply cleared.
         */
        public synchronized void unbind(AccountActivity target) {
            activity = null;
        }
    }
}

/*
 * Shows one dialog chosen by the intent action: the Wi-Fi question for YOUTUBE_WIFI_LOCK, the
 * own-account question for YOUTUBE_USE_OWN_ACCOUNT, and the login form for anything else. The
 * activity binds to the service in onCreate, and serviceConnect keeps the YoutubeService only when
 * it is a YoutubeServiceImpl. An answer given while that service is connected goes to it through
 * loginResult, wifiResult or useOwnAccountDialog, and the activity then finishes. A cancel made
 * before the service connects is held in cancelPending and delivered from serviceConnect.
 */
package org.telvolor.youtube;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import org.telvolor.android.R;
import org.telvolor.client.Client;
import org.telvolor.client.ServiceCenter;
import org.telvolor.common.Defs;
import org.telvolor.utils.ServiceCenterConnector;

/**
 * This class shows the dialog that asks for the YouTube login, and the questions a video upload
 * waits for: whether to upload without Wi-Fi, and whether to use an own YouTube account.
 */

public class YoutubeAccountActivity extends Activity implements Client {
    /**
     * Intent extra holding an error text; when present it is shown above the login fields.
     */
    public static final String MESSAGE = "message";
    private static final int DLG_LOGIN = 1;
    private static final int DLG_WIFI = 2;
    private static final int DLG_USE_OWN_ACCOUNT = 3;
    private final ServiceCenterConnector mConnection = new ServiceCenterConnector();
    private YoutubeServiceImpl youtubeService;
    /**
     * Set when the login is cancelled while youtubeService is still null, so serviceConnect can
     * report the cancel and finish.
     */
    private boolean cancelPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        String action = getIntent().getAction();
        if (Defs.YOUTUBE_WIFI_LOCK.getAction().equals(action)) {
            showDialog(DLG_WIFI);
        } else if (Defs.YOUTUBE_USE_OWN_ACCOUNT.getAction().equals(action)) {
            showDialog(DLG_USE_OWN_ACCOUNT);
        } else {
            showDialog(DLG_LOGIN);
        }
        // The dialog is shown before binding, so a button can be pressed while youtubeService is
        // still null.
        mConnection.add(this);
        bindService(new Intent(Defs.SERVICE), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // The connector passes the disconnect on before the binding is dropped.
        mConnection.serviceDisconnect();
        unbindService(mConnection);
        super.onDestroy();
    }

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

    @Override
    public void serviceConnect(ServiceCenter services) {
        // Any other implementation leaves youtubeService null, so the dialogs then behave as if no
        // service were connected.
        youtubeService = services.getYoutubeService() instanceof YoutubeServiceImpl ? (YoutubeServiceImpl)services.getYoutubeService() : null;
        if (cancelPending) {
            cancelPending = false;
            if (youtubeService != null) {
                // Passes the same null user and password that cancelLogin sends for a cancelled
                // login.
                youtubeService.loginResult(null, null);
            }
            finish();
        }
    }

    /**
     * Reports a cancelled login, or holds it until the service is connected.
     */
    private void cancelLogin() {
        if (youtubeService == null) {
            cancelPending = true;
            return;
        }
        youtubeService.loginResult(null, null);
        finish();
    }

    @Override
    public void serviceDisconnect() {
        youtubeService = null;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
        case DLG_LOGIN:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final View view = getLayoutInflater().inflate(R.layout.youtube_login_dialog, null);
            builder.setView(view);
            builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With no service the login is not sent and the activity is not finished.
                    if (youtubeService == null) {
                        Toast.makeText(YoutubeAccountActivity.this, R.string.err_service_not_available, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        FlurryAgent.onEvent("youtube.login");
                        final String user = ((TextView)view.findViewById(R.id.username)).getText().toString();
                        final String pass = ((TextView)view.findViewById(R.id.password)).getText().toString();
                        // Sends the user name and password exactly as typed, with no trimming or
                        // empty check.
                        youtubeService.loginResult(user, pass);
                        finish();
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FlurryAgent.onEvent("youtube.cancel");
                    cancelLogin();
                }
            });
            dlg = builder.create();
            // Back is treated like the cancel button.
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    FlurryAgent.onEvent("youtube.cancel");
                    cancelLogin();
                }
            });
            view.findViewById(R.id.switch_signup).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If no activity can open the signup page the failure is ignored, and the
                    // login is still cancelled.
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW,  Uri.parse("http://m.youtube.com/signup"));
                        startActivity(i);
                    }
                    catch (Exception e) {
                    }
                    FlurryAgent.onEvent("youtube.signup");
                    cancelLogin();
                }
            });
            TextView error = ((TextView)view.findViewById(R.id.error));
            // onCreateDialog runs once per dialog id, so the text comes from the intent that
            // started the activity.
            String errText = getIntent().getStringExtra(MESSAGE);
            error.setText(errText);
            error.setVisibility(errText == null ? View.GONE : View.VISIBLE);
            break;
        case DLG_WIFI:
        case DLG_USE_OWN_ACCOUNT:
            // Copied to a final local so the shared listener knows which question it answers.
            final int question = id;
            DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button counts as yes; the negative button gives false.
                    answer(question, which == DialogInterface.BUTTON_POSITIVE);
                }
            };
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(R.string.youtube_upload);
            if (id == DLG_WIFI) {
                // The extra "weak" picks the weak-signal message over the no-Wi-Fi one.
                b.setMessage(getIntent().getBooleanExtra("weak", false) ? R.string.wifi_weak : R.string.wifi_unavailable);
            } else {
                b.setMessage(R.string.youtube_use_own_account);
            }
            b.setPositiveButton(android.R.string.yes, answer);
            b.setNegativeButton(android.R.string.no, answer);
            dlg = b.create();
            // Back counts as no.
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    answer(question, false);
                }
            });
            break;
        default:
            dlg = super.onCreateDialog(id);
        }
        return dlg;
    }

    /**
     * Hands the answer to the upload waiting for it in YoutubeServiceImpl.
     */
    private void answer(int question, boolean yes) {
        // The activity finishes in every branch, including when no service is connected and the
        // answer is not delivered.
        if (youtubeService == null) {
            Toast.makeText(this, R.string.err_service_not_available, Toast.LENGTH_SHORT).show();
        } else if (question == DLG_WIFI) {
            FlurryAgent.onEvent(yes ? "youtube.wifiIgnored" : "youtube.wifiCancel");
            youtubeService.wifiResult(yes);
        } else {
            FlurryAgent.onEvent(yes ? "youtube.ownAccount" : "youtube.proxy");
            youtubeService.useOwnAccountDialog(yes);
        }
        finish();
    }
}

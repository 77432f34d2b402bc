package org.telvolor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.telvolor.android.R;
import org.telvolor.client.impl.Closeable;

/**
 * A class to encapsulate basic network state checking.  When instantiated,
 * a {@link BroadcastReceiver} is registered that listens for network state 
 * changes and shows or hides a dialog accordingly.  When the network is
 * unavailable a dialog is displayed, which can then be dimissed by the
 * user.  If the network is later restored, the dialog will disappear.
 */
public class NetworkStatusAlertHelper implements Closeable
{
    /**
     * Reuses the title string resource id as the dialog id.
     */
    public static final int DIALOG_ID = R.string.err_network_unavailable_title; 
    
    private boolean closed;
    
    private Activity activity;
    private Dialog dialog;
    
    public NetworkStatusAlertHelper(Activity activity)
    {
        this.activity = activity;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver stays registered on the activity until close() is called, so the owner must
        // call close() before the activity goes away.
        this.activity.registerReceiver(networkStatusListener, filter);
    }
    
    @Override
    public boolean isClosed() {
        return this.closed;
    }

    @Override
    public void close() {
        // A second close() does nothing; unregisterReceiver throws IllegalArgumentException for a
        // receiver that is not registered.
        if (!this.isClosed()) {
            this.closed = true;
            this.activity.unregisterReceiver(networkStatusListener);
        }
    }

    /**
     * Queries the current network status.
     * 
     * @return true if the active network is available, false otherwise
     */
    private boolean isNetworkAvailable()
    {
        ConnectivityManager conMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which counts as unavailable.
        NetworkInfo info = conMgr.getActiveNetworkInfo();
        return (info != null && info.isAvailable());
    }

    private Dialog showDialog() 
    {
        // Built once and reused for every later outage.
        if (dialog == null) 
        {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.err_network_unavailable_title);
			builder.setMessage(R.string.err_network_unavailable_message);
			
			builder.setIcon(android.R.drawable.ic_dialog_alert);			
			builder.setPositiveButton(
				android.R.string.ok, 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The flag lives on the activity's intent, so it survives this dialog and
						// keeps it hidden until the network comes back.
						activity.getIntent().putExtra("networkUnavailableDismissed", true);
					}
				}
			);
			dialog = builder.create();
        }
		dialog.show();
		return dialog;
    }
    
    private final BroadcastReceiver networkStatusListener = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) 
        {
        	Intent intent = activity.getIntent();
            boolean available = isNetworkAvailable();
            if (available) 
            {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            	// Clearing the flag lets the dialog appear again on the next outage.
            	intent.removeExtra("networkUnavailableDismissed");
             } 
            else 
            {
            	// Once the user dismisses the dialog, later broadcasts in the same outage do not
            	// show it again.
            	if (!intent.getBooleanExtra("networkUnavailableDismissed", false)) {
            		showDialog();
            	}
            }
        }
    };

}

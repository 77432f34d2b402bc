/*
 * Sizes the worker pool by connectivity: Config.NETWORK_THREAD_COUNT workers while Android reports
 * an available active network and none otherwise, so added tasks wait while offline.
 */
package org.telvolor.client.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.telvolor.common.Config;

public class NetworkServiceImpl2 extends NetworkServiceImpl {
    private final BroadcastReceiver networkStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs for every connectivity broadcast and rechecks the active network instead of
            // reading the intent.
            setThreadCount(isNetworkAvailable() ? Config.NETWORK_THREAD_COUNT : 0);
        }
    };
    private Context context;

    public NetworkServiceImpl2(Context context) {
        // Starts with no workers; the count is set only after the receiver is registered and the
        // network checked.
        super(0);
        this.context = context;
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkStatusListener, intentFilter);
        setThreadCount(isNetworkAvailable() ? Config.NETWORK_THREAD_COUNT : 0);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = connectivityManager.getActiveNetworkInfo();
        // No active network counts as unavailable.
        return active != null && active.isAvailable();
    }

    @Override
    public void close() {
        // Guarded so the receiver is unregistered at most once.
        if (!isClosed()) {
            super.close();
            context.unregisterReceiver(networkStatusListener);
        }
    }

}

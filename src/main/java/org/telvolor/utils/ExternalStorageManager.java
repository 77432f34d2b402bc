/*
 * Tracks whether external storage is writable, read-only or gone, and reports each change through
 * onStateChanged. The constructor registers a receiver for media mounted, unmounted and eject
 * broadcasts, then reads the current state. A mount re-reads Environment, an unmount sets
 * UNAVAILABLE and an eject sets SINKING. close() unregisters the receiver and sets UNAVAILABLE
 * without a callback.
 */
package org.telvolor.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import java.io.File;

public class ExternalStorageManager
{
	
	public static final String EXT_DIR = "PetsNextDoor";
	
    public static final int UNAVAILABLE = 0;
    public static final int SINKING = 1;
    public static final int READONLY = 3;
    public static final int READWRITE = 7;

    protected final Context context;
    private BroadcastReceiver receiver;
    /**
     * Starts at 0, which equals UNAVAILABLE, so storage that is unavailable at construction fires
     * no callback.
     */
    private int state;

    public ExternalStorageManager(Context context) {
        this.context = context;
        
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addDataScheme("file");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    updateState();
                } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                    setState(UNAVAILABLE);
                } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                    setState(SINKING);
                }
            }
        };
        context.registerReceiver(receiver, intentFilter);

        // May run onStateChanged before any subclass constructor body, so an override must not
        // rely on subclass fields yet.
        updateState();
    }

    public void close() {
        context.unregisterReceiver(receiver);
        state = UNAVAILABLE;
    }

    public int getState() { return state; }

    protected void setState(int state) {
        if (state != this.state) {
            int oldState = this.state;
            this.state = state;
            onStateChanged(oldState, state);
        }
    }

    protected void onStateChanged(int oldState, int newState) {}

    /**
     * Only a full mount maps to READWRITE and a read-only mount to READONLY; every other
     * Environment state, removed or shared included, maps to UNAVAILABLE.
     */
    protected void updateState() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            setState(READWRITE);
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())) {
            setState(READONLY);
        } else if (Environment.MEDIA_UNMOUNTED.equals(Environment.getExternalStorageState())) {
            setState(UNAVAILABLE);
        } else {
            setState(UNAVAILABLE);
        }
    }
    
    public File getExternalDir() {
    	File root = Environment.getExternalStorageDirectory();
    	File dir = new File(root, EXT_DIR);
    	// mkdir creates only the last level, so the storage root must already exist.
    	if (!dir.exists())
    		dir.mkdir();
    	return dir;
    }
}

/*
 * Bridges an Android service binding to the inherited client manager: a local binder from the
 * client service hands its service center to serviceConnect, and a lost connection calls
 * serviceDisconnect.
 */
package org.telvolor.utils;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.telvolor.client.ClientService;
import org.telvolor.client.ServiceCenter;

public class ServiceCenterConnector extends ClientManager implements ServiceConnection
{
    private final int hash;
    
    public ServiceCenterConnector() {
        // Fixed once at construction, so the hash never changes and stays consistent with the
        // identity-only equals below.
        this.hash = new Object().hashCode();
    }
    
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // A binder of any other type is ignored, leaving the manager unconnected.
        if (service instanceof ClientService.LocalBinder) {
            ServiceCenter sc = ((ClientService.LocalBinder)service).getServiceCenter();
            super.serviceConnect(sc);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        super.serviceDisconnect();
    }

    @Override
    public boolean equals(Object object) {
        return object == this;
    }

    @Override
    public int hashCode() {
        return this.hash;
    }

}

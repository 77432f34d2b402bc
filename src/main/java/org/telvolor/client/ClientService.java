/*
 * Bound Android service owning one ServiceCenterImpl: it is created in onCreate, handed to binding
 * clients through LocalBinder, and told to stop all its services in onDestroy.
 */
package org.telvolor.client;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.telvolor.client.impl.ServiceCenterImpl;

public class ClientService extends Service {
	
	private ServiceCenter mServiceCenter;
	private LocalBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public ServiceCenter getServiceCenter() {
			return mServiceCenter;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mServiceCenter = new ServiceCenterImpl(this);
	}
	
	@Override
	public void onDestroy() {
		// Stops the center's services before the platform tears down this service.
		mServiceCenter.stopAllServices();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

}

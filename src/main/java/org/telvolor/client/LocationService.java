package org.telvolor.client;

import android.location.Address;

import com.google.android.maps.GeoPoint;

import org.telvolor.data.Area;
import org.telvolor.data.Placemark;

/**
 * The get* lookups take a callback for results that arrive later; getLocationByName and
 * getAddressFromLocation return null on a cache miss. Each discard* cancels the lookup with
 * matching arguments.
 */
public interface LocationService {
	
	/**
	 * 
	 * @return false if there is a GPS option in permissions but disabled in
	 * 		conditional. If there is no GPS option in permissions，return true.
	 */
	public boolean isGpsEnabled();
	
	/**
	 * 
	 * @return false if gps is disabled
	 */
	public boolean enableMyLocation();
	
	/**
	 * Disable location updates.
	 */
	public void disableMyLocation();

	/**
	 * 
	 * @param openListener Callback(Boolean new) indicate whether open.
	 */
	public void addOpenMyLocationOverlayListener(Callback<Boolean> openListener, boolean weakReference);
	/**
	 * Pass the same listener instance that was added.
	 */
	public void removeOpenMyLocationOverlayListener(Callback<Boolean> openListener);
	
	/**
	 * 
	 * @param discardCallback only receive the last request
	 */
	public GeoPoint getMyLocation(Callback<GeoPoint> discardCallback);
	/**
	 * You can discard a get location.
	 */
	public void discardMyLocation(Callback<GeoPoint> discardCallback);
	
	/**
	 * 
	 * @param listener Callback(GeoPoint current)
	 * @param weakReference whether the listener is held weakly
	 */
	public void addOnLocationChangedListener(Callback<GeoPoint> listener, boolean weakReference);
	/**
	 * Pass the same listener instance that was added.
	 */
	public void removeOnLocationChangedListener(Callback<GeoPoint> listener);
	
	/**
	 * 
	 * @param name
	 * @param area
	 * @param discardCallback received when discard
	 * @return null if it's not in cache. 
	 */
	public Placemark[] getLocationByName(String name, Area area, Callback<Placemark[]> discardCallback);
	
	/**
	 * Takes the same name, area and callback as getLocationByName.
	 */
	public void discardLocationByName(String name, Area area, Callback<Placemark[]> discardCallback);
	
	/**
	 * 
	 * @param location
	 * @param discardCallback
	 * @return null if it's not in cache
	 */
	public Address getAddressFromLocation(GeoPoint location, Callback<Address> discardCallback);
	
	/**
	 * Takes the same location and callback as getAddressFromLocation.
	 */
	public void discardAddressFromLocation(GeoPoint location, Callback<Address> discardCallback);
}

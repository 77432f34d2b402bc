/*
 * Keeps a MapView's display mode and a location overlay in step with the "mapMode" and
 * "myLocation" preferences. The constructor applies both current values, then registers itself as
 * a listener, so later edits reach onSharedPreferenceChanged. dispose() turns location off and
 * unregisters.
 */
package org.telvolor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

/** Simple helper class that watches SharedPreferences and 
 * updates a MapView's mode and the location overlay based on the "mapMode" and "myLocation" keys
 */
public class MapModePrefsUtil implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/** The mapView to update */
	private MapView mapView;
	/** The location overlay */
	private MyLocationOverlay myLocationOverlay;
	/** The prefs */
	private SharedPreferences prefs;
	/** True while the listener is being registered */
	private boolean starting;

	public MapModePrefsUtil(MapView mapView, MyLocationOverlay myLocationOverlay, Context context) {
		// Reads the private preferences file named "preferences" (mode 0).
		this(mapView, myLocationOverlay, context.getSharedPreferences("preferences", 0));
	}
	
	public MapModePrefsUtil(MapView mapView, MyLocationOverlay myLocationOverlay, SharedPreferences prefs) {
		this.mapView = mapView;
		this.myLocationOverlay = myLocationOverlay;
		this.prefs = prefs;
		onSharedPreferenceChanged(prefs, "mapMode");
		onSharedPreferenceChanged(prefs, "myLocation");
		starting = true;
		this.prefs.registerOnSharedPreferenceChangeListener(this);
		starting = false;
	}

	/* (non-Javadoc)
	 * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
	 */
	public void onSharedPreferenceChanged(
			SharedPreferences prefs, String key)
	{
		 // Each mode sets all three MapView flags, so the previous mode is cleared; for example,
		 // "satellite" after "street" turns street view off. An unknown mode changes nothing, and
		 // a missing one counts as "map".
		 if ("mapMode".equals(key)) {
			String mode = prefs.getString("mapMode", "map");
			if ("map".equals(mode)) {
				mapView.setSatellite(false);
				mapView.setTraffic(false);
				mapView.setStreetView(false);
			}
			else if ("street".equals(mode)) {
				mapView.setSatellite(false);
				mapView.setTraffic(false);				
				mapView.setStreetView(true);
			}
			else if ("traffic".equals(mode)) {
				mapView.setSatellite(false);
				mapView.setStreetView(false);
				mapView.setTraffic(true);
			}
			else if ("satellite".equals(mode)) {
				mapView.setTraffic(false);
				mapView.setStreetView(false);
				mapView.setSatellite(true);
			}
		}			
		else if ("myLocation".equals(key)) {
			if (myLocationOverlay != null) {
				boolean b = prefs.getBoolean("myLocation", false);
				// Acts only when the preference differs from the overlay's state. A missing
				// preference counts as false, and while starting is set a false value leaves an
				// enabled overlay on.
				if (b != myLocationOverlay.isMyLocationEnabled()) {
					if (b)
						myLocationOverlay.enableMyLocation();
					else if (!starting)
						myLocationOverlay.disableMyLocation();
				}
			}
		}
	}
	
	public void dispose() {
		if (myLocationOverlay != null && myLocationOverlay.isMyLocationEnabled())
			myLocationOverlay.disableMyLocation();
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
			// Nulling prefs makes a second dispose skip unregistering.
			prefs = null;
		}
	}
}

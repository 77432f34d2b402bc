/*
 * Contract for pebble map previews: a MapView is bound or unbound, the current previews and zoom
 * level can be read, and listeners hear when previews change.
 */
package org.telvolor.client;

import com.google.android.maps.MapView;

import java.util.Collection;

import org.telvolor.data.Pebble;

public interface PreviewService {
	
	public final static String PREVIEW_CHANGED = "previewChanged";
	
	public void bindMapView(MapView mapView);
	public void unbindMapView(MapView mapView);
	
	public void addOnDataChangedListener(
			Callback<Collection<Pebble>> listener, boolean weakReference);
	public void removeOnDataChangedListener(Callback<Collection<Pebble>> listener);
	
	public Collection<Pebble> currentPreviews();
	
	public int currentZoomLevel();

}

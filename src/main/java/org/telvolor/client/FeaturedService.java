package org.telvolor.client;

import java.util.List;

import org.telvolor.data.Pebble;

/**
 * Provides a dynamic list of featured pebbles.
 */
public interface FeaturedService {
	
	/**
	 * The only action name this service passes to its listeners.
	 */
	public final static String FEATURED_CHANGED = "featuredChanged";
	
	public List<Pebble> getFeaturedList();
	
	/**
	 * 
	 * @param listener called with FEATURED_CHANGED and this service when the featured list changed.
	 * @param weakReference whether the listener is held weakly
	 */
	public void addOnDataChangedListener(Callback<FeaturedService> listener,
			boolean weakReference);
	
	/**
	 * Pass the same listener instance that was added.
	 */
	public void removeOnDataChangedListener(Callback<FeaturedService> listener);
}

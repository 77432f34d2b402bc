package org.telvolor.client;

import java.util.List;

import org.telvolor.data.Pebble;
import org.telvolor.data.Profile;

/**
 * Provides Profile data of a user.
 */
public interface ProfileService {
	
	/**
	 * @param uid user's id
	 * @param callback Discard the operation
	 */
	public Profile getProfile(String uid, 
			Callback<Profile> callback);
	
	/**
	 * When you want to cancel the fetch Profile data operation.
	 * @param uid
	 * @param callback
	 */
	public void discardProfile(String uid, Callback<Profile> callback);
	
	/**
	 * Cancel with discardPebbleList, passing the same uid, pids and callback.
	 */
	public List<Pebble> getPebbleList(String uid, List<String> pids,
			Callback<List<Pebble>> callback);
	
	public void discardPebbleList(String uid, List<String> pids,
			Callback<List<Pebble>> callback);
}

/*
 * Keeps the toggle's checked state in sync with the user data center. serviceConnect registers a
 * change listener and refreshes the state, and serviceDisconnect unregisters it and drops the
 * reference. The checked state is only ever set by updateFavourite from the data center's answer.
 * A click changes the favourite in the data center, but it never sets the checked state itself.
 * serviceDisconnect must follow serviceConnect, because it calls into mUserData.
 */
package org.telvolor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

import org.telvolor.android.DetailActivity;
import org.telvolor.android.R;
import org.telvolor.client.Callback;
import org.telvolor.client.Client;
import org.telvolor.client.ServiceCenter;
import org.telvolor.client.UserDataCenter;
import org.telvolor.data.Pebble;

/**
 * A toggle button which displays whether the related
 * Pebble is favourite of the current user (or the user's own post) or not.
 */
public class UserFavourite extends ToggleButton implements Client {
	
	private Pebble mPebble;
	private UserDataCenter mUserData;
	
	public UserFavourite(Context context) {
		this(context, null);
	}
	
	public UserFavourite(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void serviceConnect(ServiceCenter services) {
		mUserData = services.getUserDataCenter();
		mUserData.addOnDataChangedListener(listener, true);
		// Refreshing right after registering makes the button show the current state without
		// waiting for a change event.
		updateFavourite();
	}
	
	public void serviceDisconnect() {
		mUserData.removeOnDataChangedListener(listener);
		mUserData = null;
	}
	
	private final Callback<Pebble> listener = new Callback<Pebble>() {

		// Only the three favourite events for a Pebble equal to this one trigger a refresh; every
		// other key or Pebble is ignored.
		public void call(String key, Pebble val) {
			if (mPebble != null) {
				if ("favouriteChanged".equals(key)
				 || "favouriteAdded".equals(key)
				 || "favouriteRemoved".equals(key)) {
					if (mPebble.equals(val)) {
						updateFavourite();
					}
				}
			}
		}
		
	};
	
	protected void updateFavourite() {
		if (mUserData != null && mPebble != null)
			setChecked(mUserData.isFavourite(mPebble.uuid()) || mUserData.isMyPost(mPebble.uuid()));
	}
	
	public void setPebble(Pebble p) {
		mPebble = p;
		updateFavourite();
	}
	
	@Override
	public boolean performClick() {
		// Without a connected data center, the click only shows a toast and changes nothing.
		if (mUserData == null)
			Toast.makeText(getContext(), getContext().getString(R.string.err_service_not_available), Toast.LENGTH_SHORT).show();
		else if (mPebble != null) {
			boolean isFav = mUserData.isFavourite(mPebble.uuid());
			if (isFav) mUserData.removeFavourite(mPebble.uuid());
			else mUserData.putFavourite(mPebble);
			// Inside DetailActivity, the event carries that activity's description map plus
			// "favorite" set to "on" or "off" for the new state; elsewhere the event is sent
			// without parameters.
			if (getContext() instanceof DetailActivity) {
				HashMap<String, String> map = ((DetailActivity)getContext()).describeFlurry();
				map.put("favorite", isFav ? "off" : "on");
				FlurryAgent.onEvent("detail.favorite", map);
			} else FlurryAgent.onEvent("detail.favorite");
		}
    	// super.performClick is not called, so the toggle does not flip itself on click; its
    	// checked state changes only through updateFavourite.
    	return false;
	}
	
}

/*
 * Declares the user's local pebble data: own posts with a token each, favourites, per-pebble
 * ratings, and one special pebble with a pink flag. Posts and favourites can be put, updated
 * (optionally checking timestamps), removed, read through cursors, or gathered per tile into a
 * map. Changes reach Callback<Pebble> listeners, held weakly or strongly as chosen when adding.
 */
package org.telvolor.client;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.telvolor.data.Pebble;
import org.telvolor.data.Tile;
import org.telvolor.data.TilePebbles;
import org.telvolor.utils.DataCursor;

public interface UserDataCenter {

	boolean isMyPost(UUID pebbleId);

	String getMyPostToken(UUID pebbleId);

	int getRating(UUID pebbleId);



	public boolean isFavourite(UUID pebbleId);

	public abstract boolean putMyPost(Pebble pebble, String token);

	public abstract boolean putFavourite(Pebble pebble);

	public boolean updateMyPost(Pebble pebble, boolean checkTimestamp);

	public abstract boolean updateFavourite(Pebble pebble, boolean checkTimestamp);


	public boolean removeMyPost(UUID uuid);
	
	public abstract boolean removeFavourite(UUID uuid);


	public abstract Pebble getSpecial();

	public abstract boolean isSpecialPink();

	public abstract void setSpecial(Pebble p, boolean isPink);

	public DataCursor<Pebble> getFavourites();

	public DataCursor<Pebble> getMyPosts();
	
	/**
	 * Fills vals for the given tiles and returns an int; the same signature is used for favourites
	 * and own posts.
	 */
	public int getFavourites(Collection<Tile> tiles,
			Map<Tile, TilePebbles> vals, boolean fetchMemoryOnly);

	public int getMyPosts(Collection<Tile> tiles,
			Map<Tile, TilePebbles> vals, boolean fetchMemoryOnly);

	public abstract void addOnDataChangedListener(Callback<Pebble> callback, boolean weakReference);

	public abstract void removeOnDataChangedListener(Callback<Pebble> listener);


	/**
	 * String keys naming data-change events: adding, removing and changing posts and favourites,
	 * plus special and rating changes.
	 */
	public static final String MY_POST_ADDED = "myPostAdded";

	public static final String MY_POST_REMOVED = "myPostRemoved";

	public static final String MY_POST_CHANGED = "myPostChanged";

	public static final String FAVOURITE_ADDED = "favouriteAdded";

	public static final String FAVOURITE_REMOVED = "favouriteRemoved";

	public static final String FAVOURITE_CHANGED = "favouriteChanged";
	
	public static final String SPECIAL_CHANGED = "specialChanged";
	
	public static final String RATING_CHANGED = "ratingChanged";
}

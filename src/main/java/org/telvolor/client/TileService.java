/*
 * Declares map tile state: the current tile areas, zoom level and layer, pebbles grouped per tile
 * area, favourite pebbles, moving to an area with a status value, refreshing, and TileArea-valued
 * change listeners.
 */
package org.telvolor.client;

import java.util.Collection;
import java.util.Map;

import org.telvolor.data.Pebble;
import org.telvolor.data.TileArea;

public interface TileService {

	public static final int NORMAL = 0;

	public abstract TileArea[] currentBlocks();

	public abstract void moveTo(TileArea area, int zoomLevel, int status);

	public abstract int currentZoomLevel();

	public abstract Map<TileArea, ? extends Collection<Pebble>> getTilePebble();

	public abstract Collection<Pebble> getFavouritePebble();

	public abstract char currentLayer();

	public abstract void addOnDataChangedListener(Callback<TileArea> callback, boolean weakReference);

	public abstract boolean refresh();

	public abstract void removeOnDataChangedListener(Callback<TileArea> listener);

	public static final int FLING = 1;

	public static final int MOVING = 2;

	public static final String TILE_UPDATE = "tileUpdate";

	public static final String PEBBLE_ADD = "pebbleAdd";

}

package org.telvolor.client;

import org.telvolor.client.impl.Closeable;
import org.telvolor.data.Pebble;

public interface PebbleHistoryService extends Closeable {
	
	/**
	 * Creates a PebbleHistoryClient for the given pebble.
	 * 
	 * @param criteria decides what kind of pebble history you want
	 */
	public PebbleHistoryClient requireHistory(Pebble criteria);

}

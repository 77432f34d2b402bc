package org.telvolor.client;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.telvolor.data.Pebble;
import org.telvolor.utils.CallbackListenerManager;

/**
 * Provides methods to read the Pebble history.
 */
public interface PebbleHistoryClient {
	
	/**
	 * Invalid index of the pebble history
	 */
	public final static int FAILED = -1;
	/**
	 * Used as start index.
	 */
	public final static int STARTS = FAILED +1;
	/**
	 * Indicate the whole pebble list is changed, you should refresh all display.
	 */
	public final static int HOLE_LIST_CHANGED = Integer.MAX_VALUE;
	
	/**
	 * Used when you failed to create a real client, use this constant instead.
	 */
	public final static PebbleHistoryClient EMPTY = new PebbleHistoryClient() {
		
		// EMPTY is a single shared constant, so all of its users share this one lock.
		final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
		
		@Override
		public void requireMore() {}
		
		@Override
		public boolean isAll() { return true; }
		
		@Override
		public boolean isBusy() { return false; }
		
		@Override
		public CallbackListenerManager<Integer> listeners() {
			// Returns a new manager on every call, so EMPTY keeps none of the listeners added to
			// it.
			return new CallbackListenerManager<Integer>(32);
		}
		
		@Override
		public ReadWriteLock lock() { return lock; }
		
		@Override
		public void close() {}
		
		@Override
		public List<Pebble> pebbles() {
			// Immutable; adding to it throws UnsupportedOperationException.
			return Collections.emptyList();
		}
	};
	
	public List<Pebble> pebbles();
	
	public void requireMore();
	
	/**
	 * Whether all pebbles have been loaded.
	 */
	public boolean isAll();
	
	/**
	 * If you need modify the whole pebble list, you should lock first.
	 */
	public ReadWriteLock lock();
	
	/**
	 * Whether more pebbles are being loaded.
	 */
	public boolean isBusy();
	
	/**
	 * Listeners receive HOLE_LIST_CHANGED when the whole list should be refreshed.
	 */
	public CallbackListenerManager<Integer> listeners();
    
    public void close();

}

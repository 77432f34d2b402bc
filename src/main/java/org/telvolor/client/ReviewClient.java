package org.telvolor.client;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.telvolor.data.Review;
import org.telvolor.utils.CallbackListenerManager;

/**
 * Same contract as PebbleHistoryClient for reviews, plus a translated flag per index.
 */
public interface ReviewClient {
	
	/**
	 * Invalid index of the review history
	 */
	public final static int FAILED = -1;
	/**
	 * Used as start index.
	 */
	public final static int STARTS = 0;
	/**
	 * Indicate the whole review list is changed, you should refresh all display.
	 */
	public final static int HOLE_LIST_CHANGED = Integer.MAX_VALUE;
	
	/**
	 * Used when you failed to create a real client, use this constant instead.
	 */
	public final static ReviewClient EMPTY = new ReviewClient() {
		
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
		public List<Review> reviews() {
			// Immutable; adding to it throws UnsupportedOperationException.
			return Collections.emptyList();
		}

		@Override
		public boolean isTranslated(int index) {
			// Nothing is translated on EMPTY, and toggleTranslate leaves it that way.
			return false;
		}

		@Override
		public void toggleTranslate(int index) {
		}
	};
	
	public List<Review> reviews();
	
	public void requireMore();
	
	/**
	 * Whether all reviews have been loaded.
	 */
	public boolean isAll();
	
	/**
	 * If you need modify the whole review list, you should lock first.
	 */
	public ReadWriteLock lock();
	
	/**
	 * Whether more reviews are being loaded.
	 */
	public boolean isBusy();
	
	/**
	 * Listeners receive HOLE_LIST_CHANGED when the whole list should be refreshed.
	 */
	public CallbackListenerManager<Integer> listeners();
    
    public void close();
    
    public boolean isTranslated(int index);
    
    public void toggleTranslate(int index);
}

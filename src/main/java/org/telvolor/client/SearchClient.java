/*
 * Declares a search result held by a client: the pebbles found so far, a total, whether everything
 * is loaded, a request for more, a busy flag, a read-write lock for readers, and Integer-valued
 * change listeners.
 */
package org.telvolor.client;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.telvolor.data.Pebble;
import org.telvolor.utils.CallbackListenerManager;

public interface SearchClient {

	public static final int FAILED = -1;
	public static final int STARTS = 0;
	public static final int HOLE_LIST_CHANGED = Integer.MAX_VALUE;

	/**
	 * A finished, empty result: isAll is true, requireMore does nothing, and each listeners() call
	 * returns a new manager, so listeners added through it are not kept.
	 */
	public static final SearchClient EMPTY = new SearchClient() {
		final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
		@Override public ReadWriteLock lock() { return lock; }

		@Override public List<Pebble> pebbles() { return Collections.EMPTY_LIST; }
		@Override public int total() { return 0; }

		@Override public boolean isAll() { return true; }
		@Override public void requireMore() {}
		@Override public boolean isBusy() { return false; }

		@Override public CallbackListenerManager<Integer> listeners() { return new CallbackListenerManager<Integer>(32); }
		@Override public void close() {}

	};

	ReadWriteLock lock();

	List<Pebble> pebbles();

	int total();

	boolean isAll();

	void requireMore();

	boolean isBusy();

	CallbackListenerManager<Integer> listeners();

	void close();

}

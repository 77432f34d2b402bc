/*
 * Passes one value at a time between threads under a single lock, with a null item meaning empty.
 */
package org.telvolor.utils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds a single item: put replaces the current item, take blocks until an
 * item is present and removes it.
 */
public class BlockingItem<T> {
	final Lock lock = new ReentrantLock();
	final Condition notEmpty = lock.newCondition();
	private volatile T item;

	public void put(T x) {
		lock.lock();
		try {
			item = x;
			// Putting null just clears the slot and wakes no one.
			if (x != null) {
				notEmpty.signal();
			}
		} finally {
			lock.unlock();
		}
	}

	public T take() throws InterruptedException {
		lock.lock();
		try {
			while (item == null)
				notEmpty.await();
			T x = item;
			item = null;
			return x;
		} finally {
			lock.unlock();
		}
	}

	public T tryTake(long waitMillisceconds) throws InterruptedException {
		lock.lock();
		try {
			do {
				if (item != null) {
					T x = item;
					item = null;
					return x;
				}
			} while (notEmpty.await(waitMillisceconds, TimeUnit.MILLISECONDS));
			return null;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Reads without the lock and leaves the item in place.
	 */
	public T peek() {
		return item;
	}
}

/*
 * Hands out one ReentrantLock per key and keeps it in a map only while some thread holds it or
 * waits for it. Each acquire first retains the key's entry under the map monitor, which raises its
 * count. It then blocks on the lock outside that monitor, so other keys stay usable. Unlock and
 * failed tryLock calls release the entry again.
 */
package org.telvolor.utils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DefaultLockManager<K> implements LockManager<K>
{	
	private static class Ref {
		ReentrantLock lock = new ReentrantLock();
		/**
		 * Retains minus releases for this key, waiters included, so a re-entrant hold counts
		 * twice; at zero the entry leaves the map.
		 */
		int refCount = 0;
	}

	private java.util.LinkedList<Ref> reuseList = new java.util.LinkedList<Ref>();
	private java.util.HashMap<K,Ref> map;

	public DefaultLockManager(int capacity) {
		map = new java.util.HashMap<K,Ref>(capacity);
	}

	public DefaultLockManager() {
		this(16);
	}

	/**
	 * Takes a pooled Ref from reuseList before allocating a new one.
	 */
	private ReentrantLock retainLock(K key) {
		synchronized (map) {
			Ref ref = map.get(key);
			if (ref == null) {
				ref = reuseList.poll();
				if (ref == null) ref = new Ref();
				map.put(key, ref);
			}
			ref.refCount++;
			return ref.lock;
		}
	}

	private ReentrantLock releaseLock(K key) {
		synchronized (map) {
			Ref ref = map.get(key);
			if (ref == null) return null;
			// Example: A holds "x" (count 1), B waits (2), A unlocks (1, entry kept, so B still
			// meets the same lock), B unlocks (0, removed).
			if (--ref.refCount == 0)
				map.remove(key);
			return ref.lock;
		}
	}

	public void lock(K key)
	{
		ReentrantLock lock = retainLock(key);
		lock.lock();
	}

	public void lockInterruptibly(K key) throws InterruptedException
	{
		ReentrantLock lock = retainLock(key);
		lock.lockInterruptibly();
	}

	public boolean tryLock(K key, long time, TimeUnit unit) throws InterruptedException
	{
		ReentrantLock lock = retainLock(key);
		boolean locked = false;
		try {
			locked = lock.tryLock(time, unit);
		} finally {
			if (!locked) releaseLock(key);
		}
		return locked;
	}
	
	public boolean tryLock(K key)
	{
		ReentrantLock lock = retainLock(key);
		if (lock.tryLock()) return true;
		releaseLock(key);
		return false;
	}

	public void unlock(K key)
	{
		ReentrantLock lock = releaseLock(key);
		if (lock == null) 
			throw new IllegalMonitorStateException();
		lock.unlock();
	}
	
	public int holding() { return map.size(); }
	public int reuses() { return reuseList.size(); }
	
	@Override
	public String toString() {
		return "DefaultLockManager, holding=" + holding() + ", reuses=" + reuses();		
	}
}

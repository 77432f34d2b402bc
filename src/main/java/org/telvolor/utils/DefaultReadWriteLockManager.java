/*
 * Keeps one ReentrantReadWriteLock per key and exposes it through two LockManager views, one for
 * the read side and one for the write side. Both views share retainLock and releaseLock, so a
 * key's entry counts readers and writers together. The entry leaves the map only when the last of
 * them releases it. Callers get the views from readLockManager() and writeLockManager(). They must
 * unlock through the view they locked with, because each view unlocks only its own side.
 */
package org.telvolor.utils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DefaultReadWriteLockManager<K> implements ReadWriteLockManager<K>
{
	private static class Ref {
		ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
		int refCount = 0;
	}

	private java.util.LinkedList<Ref> reuseList = new java.util.LinkedList<Ref>();
	private java.util.HashMap<K,Ref> map;

	public DefaultReadWriteLockManager(int capacity) {
		map = new java.util.HashMap<K,Ref>(capacity);
	}

	public DefaultReadWriteLockManager() {
		this(16);
	}

	/**
	 * Looks up or creates the key's entry under the map monitor, taking a Ref from reuseList
	 * before allocating one. Example: a reader and a writer waiting on one key leave refCount at
	 * 2.
	 */
	private ReentrantReadWriteLock retainLock(K key) {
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

	private ReentrantReadWriteLock releaseLock(K key) {
		synchronized (map) {
			Ref ref = map.get(key);
			// A key with no entry yields null here, which both views turn into
			// IllegalMonitorStateException.
			if (ref == null) return null;
			if (--ref.refCount == 0)
				map.remove(key);
			return ref.lock;
		}
	}

	private final LockManager<K> readLockManager = new LockManager<K>()
	{
		public void lock(K key)
		{
			ReentrantReadWriteLock lock = retainLock(key);
			lock.readLock().lock();
		}

		public void lockInterruptibly(K key) throws InterruptedException
		{
			ReentrantReadWriteLock lock = retainLock(key);
			lock.readLock().lockInterruptibly();
		}

		public boolean tryLock(K key, long time, TimeUnit unit) throws InterruptedException
		{
			ReentrantReadWriteLock lock = retainLock(key);
			return lock.readLock().tryLock(time, unit);
		}
		
		public boolean tryLock(K key)
		{
			ReentrantReadWriteLock lock = retainLock(key);
			return lock.readLock().tryLock();
		}

		public void unlock(K key)
		{
			ReentrantReadWriteLock lock = releaseLock(key);
			if (lock == null) 
				throw new IllegalMonitorStateException();
			lock.readLock().unlock();
		}
	};

	private final LockManager<K> writeLockManager = new LockManager<K>()
	{
		public void lock(K key)
		{
			ReentrantReadWriteLock lock = retainLock(key);
			lock.writeLock().lock();
		}

		public void lockInterruptibly(K key) throws InterruptedException
		{
			ReentrantReadWriteLock lock = retainLock(key);
			lock.writeLock().lockInterruptibly();
		}

		public boolean tryLock(K key, long time, TimeUnit unit) throws InterruptedException
		{
			ReentrantReadWriteLock lock = retainLock(key);
			return lock.writeLock().tryLock(time, unit);
		}
		
		public boolean tryLock(K key)
		{
			ReentrantReadWriteLock lock = retainLock(key);
			return lock.writeLock().tryLock();
		}

		public void unlock(K key)
		{
			ReentrantReadWriteLock lock = releaseLock(key);
			if (lock == null) 
				throw new IllegalMonitorStateException();
			lock.writeLock().unlock();
		}
	};
	
	public LockManager<K> readLockManager() { return readLockManager; }
	public LockManager<K> writeLockManager() { return writeLockManager;	}

	/**
	 * Number of keys whose entry is currently retained, whether held or waited on.
	 */
	public int holding() { return map.size(); }
	public int reuses() { return reuseList.size(); }
	
	@Override
	public String toString()
	{
		return "DefaultReadWriteLockManager, holding=" + holding() + ", reuses=" + reuses();
	}

}

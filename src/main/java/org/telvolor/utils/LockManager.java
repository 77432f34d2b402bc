/*
 * Key-scoped counterpart of java.util.concurrent.locks.Lock, where each call names the key whose
 * lock it acquires or releases.
 */
package org.telvolor.utils;

public interface LockManager<K>
{
	public void lock(K key);
	public void lockInterruptibly(K key) throws InterruptedException;
	public boolean tryLock(K key);
	public boolean tryLock(K key, long time, java.util.concurrent.TimeUnit unit) throws InterruptedException;
	public void unlock(K key);
}

package org.telvolor.utils;

/**
 * This interface is used to perform more fine-grained locking of a resource
 * (unlike standard Java Object class)
 * 
 */
public interface ReadWriteLockManager<K> { 

    /** 
     * Get read-only lock manager
     * @return reader lock manager
     */
    public LockManager<K> readLockManager();

    /** 
     * Get write lock manager
     * @return writer lock manager
     */
    public LockManager<K> writeLockManager();
}

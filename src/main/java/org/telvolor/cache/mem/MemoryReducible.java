package org.telvolor.cache.mem;

/**
 * Interface can be implemented for all entities
 * that support memory reducing.
 * For example caches.
 */
public interface MemoryReducible {
    /**
     * Called when memory runs low; implementations drop part of their contents.
     */
    public void onLowMemory();
}

/*
 * Lets an implementing object report its own size when cached.
 */
package org.telvolor.cache.mem;

public interface Cacheable {
	public int  getCachedSize();
}

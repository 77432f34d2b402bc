/*
 * Immutable metadata record for one cached url, holding its stored size and creation time in
 * milliseconds, with value equality and a rough memory-footprint estimate.
 */
package org.telvolor.cache;

import java.text.DateFormat;
import java.util.Date;

import org.telvolor.cache.mem.CacheSizes;
import org.telvolor.cache.mem.Cacheable;

public final class CacheInfo implements Cacheable {
	private static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance();
	/**
	 * The estimate covers the long, the int and one reference for url; getCachedSize adds the url
	 * string's own size.
	 */
	private static final int CACHE_BASE_SIZE = CacheSizes.sizeOfLong()
			+ CacheSizes.sizeOfInt() + CacheSizes.sizeOfReference() * 1;

	public final String url;
	public final int size;
	public final long create;

	public CacheInfo(String url, int size, long create) {
		this.url = url;
		this.size = size;
		this.create = create;
	}

	public boolean equals(Object o) {
		boolean result = false;
		// Comparing hash codes first skips the field checks for most unequal records.
		if (o instanceof CacheInfo && o.hashCode() == hashCode()) {
			CacheInfo other = (CacheInfo) o;
			if (other.size == size && other.create == create
					&& other.url.equals(url))
				result = true;
		}
		return result;
	}

	public int hashCode() {
		return ((url.hashCode() ^ (size << 16)) ^ ((int) create));
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Cache: ");
		sb.append("url=").append(url);
		sb.append(", size=").append(size);
		sb.append(", create=").append(DATE_FORMAT.format(new Date(create)));
		return sb.toString();
	}

	@Override
	public int getCachedSize() {
		return CACHE_BASE_SIZE+CacheSizes.sizeOfString(url);
	}
}

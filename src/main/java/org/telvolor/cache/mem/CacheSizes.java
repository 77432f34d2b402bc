package org.telvolor.cache.mem;

/**
 * Rough sizes in bytes for Cacheable.getCachedSize(). They only weigh cache entries against each
 * other and against a cache's capacity; they are not exact heap figures.
 */
public final class CacheSizes {
	private static final int OBJECT_HEADER = 8;

	private CacheSizes() {
	}

	public static int sizeOfBoolean() {
		return 1;
	}

	public static int sizeOfInt() {
		return 4;
	}

	public static int sizeOfLong() {
		return 8;
	}

	public static int sizeOfReference() {
		return 4;
	}

	/**
	 * Two bytes per char plus the String and its char array; 0 for null.
	 */
	public static int sizeOfString(String s) {
		if (s == null)
			return 0;
		return 2 * OBJECT_HEADER + sizeOfReference() + 3 * sizeOfInt() + 2 * s.length();
	}

	/**
	 * Sum of the cached sizes of the elements; 0 for null.
	 */
	public static int sizeOfIterable(Iterable<? extends Cacheable> it) {
		int size = 0;
		if (it != null) {
			for (Cacheable c : it) {
				size += c.getCachedSize();
			}
		}
		return size;
	}
}

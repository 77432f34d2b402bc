/*
 * Adds a size capacity on top of AbstractCache. When a change grows the total size past the
 * capacity, or when the capacity or lifetime shrinks, cleanCache deletes entries oldest first
 * until the size falls to 85% of capacity, removing expired ones along the way. Only one cleaning
 * runs at a time; a call made while another is running returns false at once.
 */
package org.telvolor.cache;

import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

import org.telvolor.utils.DataCursor;

/**
 * 默认缓存
 */
public abstract class DefaultCache<E> extends AbstractCache<E> {
	private static final double FULL_USEAGE = 1;
	private static final double OKAY_USEAGE = .85;
	private final ReentrantLock cleanLock = new ReentrantLock();
	private boolean isCleaning = false;
	private int cacheCapacity;

	/**
	 * 构造缓存管理器对象
	 * 
	 * @param infoDao
	 *            元数据管理
	 * @param cacheCapacity
	 *            缓存容量
	 * @param lifetime
	 *            默认生命周期，毫秒
	 * @param memCacheCapacity
	 *            内存缓存容量
	 */
	public DefaultCache(CacheInfoManager infoDao, int cacheCapacity,
			long lifetime, int memCacheCapacity) {
		super(infoDao, lifetime, memCacheCapacity);
		this.cacheCapacity = cacheCapacity;
	}

	public int cacheCapacity() {
		return cacheCapacity;
	}

	public void setCacheCapacity(int capacity) {
		int oldCapacity = cacheCapacity;
		this.cacheCapacity = capacity;
		if (capacity < oldCapacity) {
			cleanCache((int) (capacity * OKAY_USEAGE));
		}
	}

	@Override
	public void setLifetime(long value) {
		long oldVal = lifetime();
		super.setLifetime(value);
		if (oldVal > lifetime()) {
			cleanCache((int) (cacheCapacity() * OKAY_USEAGE));
		}
	}

	public void notifyChanged(int oldSize, int newSize, int oldCount,
			int newCount) {
		// Only growth triggers cleaning: with capacity 1000, a put raising size from 990 to 1010
		// cleans down to 850.
		if (oldSize < newSize && newSize > (int) (cacheCapacity * FULL_USEAGE))
			cleanCache((int) (cacheCapacity * OKAY_USEAGE));
	}

	protected boolean cleanCache(int cleanceTo) {
		if (isClosed())
			return false;

		// tryLock plus the isCleaning flag makes concurrent or same-thread reentrant calls return
		// false. The remove calls below reach notifyChanged, but that doesn't clean because size
		// shrinks.
		if (cleanLock.tryLock()) {
			if (isCleaning) {
				cleanLock.unlock();
				return false;
			}
			isCleaning = true;
		} else {
			return false;
		}
		try {
			int total = cacheInfoManager.getSize();
			LinkedList<CacheInfo> deletes = new LinkedList<>();
			DataCursor<CacheInfo> itr = cacheInfoManager.iteratorByCreate();
			try {
				// The cursor runs by creation time ascending, so the scan stops at the first entry
				// that is neither expired nor needed to reach the target. A target of 0 or less
				// deletes only the leading expired entries.
				while (itr.moveToNext()) {
					CacheInfo ci = itr.getData();
					if (isExpired(ci)) {// 过期的
						deletes.addLast(ci);
						total -= ci.size;
					} else {
						if (cleanceTo > 0 && total > cleanceTo) {// 删除至大小在设置之下
							deletes.addLast(ci);
							total -= ci.size;
						} else {// 不需要删除
							break;
						}
					}
				}
			} finally {
				itr.close();
			}
			
			// Five or more deletions share one transaction.
			switch (deletes.size()) {
			case 0:
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				for (CacheInfo c : deletes) {
					remove(c.url);
				}
				break;
			default:
				beginTransaction();
				try {
					for (CacheInfo c : deletes) {
						remove(c.url);
					}
				} finally {
					endTransaction();
				}
				break;
			}
		} finally {
			isCleaning = false;
			cleanLock.unlock();
		}
		return true;
	}

	public String toString() {
		int useage = getSize() * 100 / cacheCapacity();
		return "Default, capacity=" + cacheCapacity() + ", useage=" + useage
				+ "%, count=" + getCount() + "\ncacheInfoManager: "
				+ cacheInfoManager + "\nmemCache: " + memCache;
	}
}

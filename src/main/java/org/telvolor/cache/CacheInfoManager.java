package org.telvolor.cache;

import java.util.Map;

import org.telvolor.utils.DataCursor;

/**
 * Metadata store for cache entries. AbstractCache reads size and count before and after each
 * change.
 */
public interface CacheInfoManager {

	/**
	 * 缓存总数
	 */
	public int getCount();

	/**
	 * 缓存名称
	 */
	public String getName();

	/**
	 * 缓存总大小
	 */
	public int getSize();

	/**
	 * 插入，可能失败
	 * 
	 * @return true 表示插入成功
	 */
	public boolean insert(CacheInfo data);

	/**
	 * 删除一个数据
	 * 
	 * @param data
	 */
	public boolean delete(CacheInfo data);

	/**
	 * 从缓存中查询
	 */
	public CacheInfo query(String url);

	/**
	 * 从缓存中查询
	 * 
	 * @return 成功数量
	 */
	public int multQuery(String[] urls, Map<String, CacheInfo> vals);

	public void close();

	public void beginTransaction();

	public void endTransaction();

	/**
	 * 大小升序迭代器
	 */
	public DataCursor<CacheInfo> iteratorBySize();

	/**
	 * 创建时间升序迭代器
	 */
	public DataCursor<CacheInfo> iteratorByCreate();

}

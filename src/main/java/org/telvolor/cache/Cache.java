/*
 * Contract for a url-keyed cache of E values with single and batch lookup, replacement, removal,
 * transaction bracketing and closing.
 */
package org.telvolor.cache;

import java.util.Map;

public interface Cache<E> {
	public void beginTransaction();

	public void close();

	public void endTransaction();

	public E get(String url);

	/**
	 * 取出多个<br/>
	 * 尽管未将结果放在vals中，但实际调用后该值已经在内存中，再次查询比较快速，因此在必要是可以循环调用该方法
	 * @return 实际取到的项目数
	 */
	public int multGet(String[] urls, Map<String, E> vals);

	public boolean put(String url, E data);

	public boolean remove(String url);
}

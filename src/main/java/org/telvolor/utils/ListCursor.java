/*
 * Cursor over a private ArrayList copy of a collection, starting before the first element at index
 * -1.
 */
package org.telvolor.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ListCursor<E> implements DataCursor<E>
{
	private List<E> list;
	private int index = -1;
	private int size;
	
	
	public ListCursor(Collection<? extends E> source) {
		this.size = source.size();
		this.list = new ArrayList<E>(source);
	}

	public void close()
	{
	}

	public int getCount()
	{
		return size;
	}

	public E getData()
	{
		return list.get(index);
	}

	public int getPosition()
	{
		return index;
	}

	public boolean move(int position)
	{
		// The index is stored even when out of range, so after a failed move getData throws
		// IndexOutOfBoundsException until a valid move. From -1, moveToNext lands on 0.
		index = position;
		return index >= 0 && index < size;
	}

	public boolean moveToFirst()
	{
		return move(0);
	}

	public boolean moveToLast()
	{
		return move(size - 1);
	}

	public boolean moveToNext()
	{
		return move(index + 1);
	}

	public boolean moveToPrevious()
	{
		return move(index - 1);
	}

	public boolean offset(int offset)
	{
		return move(index + offset);
	}

}

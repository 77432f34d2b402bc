/*
 * Walks a fixed array as a DataCursor, with the position starting at -1, before the first element.
 */
package org.telvolor.utils;

public class ArrayCursor<E> implements DataCursor<E> {
	private E[] array;
	private int index;

	public ArrayCursor(E[] array) {
		this.index = -1;
		this.array = array;
	}

	@Override
	public void close() {
	}

	@Override
	public int getCount() {
		return this.array.length;
	}

	@Override
	public E getData() {
		// Valid only after a move that returned true.
		return this.array[this.index];
	}

	@Override
	public int getPosition() {
		return this.index;
	}

	@Override
	public boolean move(int position) {
		// The index is stored even when out of range, so moving past the end leaves it at length;
		// on an empty array moveToFirst and moveToLast both return false.
		this.index = position;
		return index >= 0 && index < this.array.length;
	}

	@Override
	public boolean moveToFirst() {
		return move(0);
	}

	@Override
	public boolean moveToLast() {
		return move(array.length - 1);
	}

	@Override
	public boolean moveToNext() {
		return move(index + 1);
	}

	@Override
	public boolean moveToPrevious() {
		return move(index - 1);
	}

	@Override
	public boolean offset(int offset) {
		return move(index + offset);
	}

}

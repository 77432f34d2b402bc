/*
 * Defines a movable row cursor that hands out one data object per row, with a shared empty
 * instance for callers that have nothing to show.
 */
package org.telvolor.utils;

/**
 * Row cursor over data objects. The position starts at -1, so a loop of moveToNext visits every
 * row; a move stores the position even out of range and returns whether it is valid, and getData
 * is defined only on a valid row.
 */
public interface DataCursor<E> {
	/**
	 * Shared cursor without rows: every move fails and close does nothing.
	 */
	@SuppressWarnings("rawtypes")
	public static final DataCursor EMPTY_CURSOR = new DataCursor() {
		public void close() {
		}

		public int getCount() {
			return 0;
		}

		public Object getData() {
			return null;
		}

		public int getPosition() {
			// Stays -1 because no move can succeed, which matches the start position of a fresh
			// cursor.
			return -1;
		}

		public boolean move(int position) {
			return false;
		}

		public boolean moveToFirst() {
			return false;
		}

		public boolean moveToLast() {
			return false;
		}

		public boolean moveToNext() {
			return false;
		}

		public boolean moveToPrevious() {
			return false;
		}

		public boolean offset(int offset) {
			return false;
		}
	};

	public void close();

	public int getCount();

	public E getData();

	public int getPosition();

	/**
	 * Takes an absolute position. offset takes a relative one, so offset(1) acts like moveToNext.
	 */
	public boolean move(int position);

	public boolean moveToFirst();

	public boolean moveToLast();

	public boolean moveToNext();

	public boolean moveToPrevious();

	public boolean offset(int offset);
}

/*
 * Adapts a database query result to DataCursor. The index kept here drives every relative move
 * through move(), which forwards to the wrapped Cursor. getData hands the Cursor, already on the
 * current row, to the subclass mapper.
 */
package org.telvolor.utils;

import android.database.Cursor;

/**
 * DataCursor over an android Cursor, which it owns: close() closes it. Subclasses map the current
 * row in getData(Cursor).
 */
public abstract class DatabaseCursor<E> implements DataCursor<E> {
	private final Cursor cursor;
	private int index = -1;

	public DatabaseCursor(Cursor c) {
		this.cursor = c;
	}

	protected abstract E getData(Cursor c);

	@Override
	public void close() {
		cursor.close();
	}

	@Override
	public int getCount() {
		return cursor.getCount();
	}

	@Override
	public E getData() {
		return getData(cursor);
	}

	@Override
	public int getPosition() {
		return index;
	}

	@Override
	public boolean move(int position) {
		// As in ArrayCursor the position is kept even when out of range; the Cursor itself clamps
		// it, so its own position is not used.
		index = position;
		return cursor.moveToPosition(position);
	}

	@Override
	public boolean moveToFirst() {
		return move(0);
	}

	@Override
	public boolean moveToLast() {
		// On an empty Cursor this moves to -1 and returns false.
		return move(cursor.getCount() - 1);
	}

	@Override
	public boolean moveToNext() {
		// Counts from the kept index, not the Cursor's clamped position, so after moving one past
		// the end moveToPrevious lands on the last row.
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

/*
 * Puts pebbles from two tiles into a sqlite pebble table and walks the cursor of one tile with
 * every move method, checking rows and positions. It then checks that after the PebbleDB is
 * closed, a query yields an empty cursor and does not fail.
 */
package org.telvolor.cache.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telvolor.data.Pebble;
import org.telvolor.data.Tile;
import org.telvolor.utils.DataCursor;

@RunWith(RobolectricTestRunner.class)
public class PebbleDBCursorTest {
	/**
	 * Every pebble gets a fresh random uuid and category 0xaffe, so only the tile and the creation
	 * time set their order and grouping.
	 */
	private static Pebble pebble(int tileId, long createTime, String title) {
		return new Pebble(UUID.randomUUID(), tileId, 0xaffe, createTime, "u", "author", null,
				null, null, "address", new GeoPoint(-33868800, 151209300), title, "", null, 0, 0);
	}

	private static List<String> titles(DataCursor<Pebble> c) {
		List<String> titles = new ArrayList<String>();
		while (c.moveToNext())
			titles.add(c.getData().title());
		// Leaves the cursor one past the last row, at a position equal to the count.
		return titles;
	}

	@Test
	public void cursorWalksRowsAndEmptyCursorAfterClose() {
		SQLiteDatabase db = SQLiteDatabase.create(null);
		try {
			// The table is created with the name and layer char that the PebbleDB is then opened
			// with.
			PebbleDB.initPebbleTable(db, "pb", 'f');
			PebbleDB pebbles = new PebbleDB(db, "pb", 'f');
			// A y of 0xc000 is at least 0x8000, so this tile id is negative, as TileIdTest
			// describes.
			int south = Tile.getTileId(0x2000, 0xc000);
			// Creation times go in as 1000, 3000, 2000, so the sorted order cannot come from
			// insertion order; the "north" pebble is in another tile and must not show up.
			pebbles.putPebbles(Arrays.asList(pebble(south, 1000, "first"),
					pebble(south, 3000, "third"), pebble(south, 2000, "second"),
					pebble(Tile.getTileId(0x2000, 0x4000), 4000, "north")));

			DataCursor<Pebble> c = pebbles.getTile(south);
			try {
				assertEquals(3, c.getCount());
				// A new cursor sits before the first row.
				assertEquals(-1, c.getPosition());
				// Sorted by creation time, newest first.
				assertEquals(Arrays.asList("third", "second", "first"), titles(c));
				assertEquals(3, c.getPosition());
				assertTrue(c.moveToPrevious());
				assertEquals("first", c.getData().title());
				assertTrue(c.moveToFirst());
				assertTrue(c.offset(1));
				assertEquals("second", c.getData().title());
				// move takes an absolute position and offset a relative one. After move(-2) the
				// cursor sits at -2; one moveToNext reaches -1 and fails, and the next reaches row
				// 0, "third".
				assertFalse(c.move(-2));
				assertEquals(-2, c.getPosition());
				assertFalse(c.moveToNext());
				assertTrue(c.moveToNext());
				assertEquals("third", c.getData().title());
				assertTrue(c.moveToLast());
				assertEquals(south, c.getData().tileId());
			} finally {
				c.close();
			}

			pebbles.close();
			// After close, getTile still returns a cursor, with no rows.
			DataCursor<Pebble> empty = pebbles.getTile(south);
			assertEquals(0, empty.getCount());
			assertFalse(empty.moveToNext());
			assertFalse(empty.moveToFirst());
			empty.close();
		} finally {
			db.close();
		}
	}
}

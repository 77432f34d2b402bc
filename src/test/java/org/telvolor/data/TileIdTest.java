package org.telvolor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.telvolor.utils.IdInfo;

/**
 * Tile ids of the southern half (y >= 0x8000) have the sign bit set; they must survive the app's
 * own url round trips.
 */
public class TileIdTest {
	private static final int SOUTH = Tile.getTileId(0x1234, 0x9abc);

	@Test
	public void southernTileIdSurvivesUrlRoundTrips() {
		String url = Pebble.getUrl('\0', SOUTH, 0xaffe);
		assertEquals("tile://9abc1234/affe", url);
		IdInfo id = new IdInfo();
		assertTrue(Pebble.parseUrl(url, id));
		assertEquals(SOUTH, id.tileId);
		assertEquals(0x9abc, new Tile(id.tileId).y());

		// With a layer char the tile id is still eight digits; small ids are zero padded.
		int small = Tile.getTileId(5, 1);
		assertTrue(Pebble.parseUrl(Pebble.getUrl('f', small, 0x1ffe), id));
		assertEquals(new IdInfo('f', small, 0x1ffe), id);

		int[] ret = new int[2];
		assertTrue(Rating.parseUrlEx(Rating.getUrl(java.util.UUID.randomUUID(), SOUTH, 0xbffe), ret));
		assertEquals(SOUTH, ret[0]);
		assertEquals(0xbffe, ret[1]);
	}

	@Test
	public void malformedTileIdIsRejected() {
		IdInfo id = new IdInfo();
		assertFalse(Pebble.parseUrl("tile://9abc12zz/affe", id));
		assertFalse(Rating.parseUrlEx("rating://-0000001/affe/x", new int[2]));
	}

	@Test
	public void pointsBeyondEightyDegreesLieInTilesAtTheirOwnPole() {
		Tile north = new Tile(new GeoPoint(85000000, 0)), south = new Tile(new GeoPoint(-85000000, 0));
		assertTrue(north.y() < new Tile(new GeoPoint(79000000, 0)).y());
		assertTrue(south.y() > new Tile(new GeoPoint(-79000000, 0)).y());
		assertTrue(south.latitudeTop() < 0 && south.latitudeTop() <= south.latitudeBottom());
	}
}

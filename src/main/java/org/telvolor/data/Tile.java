/*
 * Identifies a map tile by packing its column x into the low 16 bits of one int and its row y into
 * the high 16 bits. It converts between tile coordinates and latitude and longitude in millionths
 * of a degree. The map is TILE_COUNT_ON_MAP tiles wide, and the converters work at 10000 sub-units
 * per tile, so the static helpers see 400,760,000 units and divide back down. Longitude maps
 * linearly, while latitude goes through cubic interpolation in two lookup tables, one per
 * direction, clamped at 80 degrees north and south. Instances add span alignment for layers, edge
 * and centre coordinates, and Parcel and cache support, with identity given by the id.
 */
package org.telvolor.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;

import java.util.Arrays;

import org.telvolor.cache.mem.CacheSizes;
import org.telvolor.cache.mem.Cacheable;
import org.telvolor.common.Modes;
import org.telvolor.utils.StringUtil;

public final class Tile implements Parcelable, Cacheable {

	public final static int TILE_COUNT_ON_MAP = 40076;

	private final static int E6 = 1000000;

	private final static int TILE_ID_MULTIPLIER = 10000;
	
	// Latitude and Longitude computing helper arrays
	private static final int[] kMagicArray = {
		 -1000051, // 0
		        0, // 1
		  1000051, // 2
		  2000406, // 3
		  3001372, // 4
		  4003253, // 5
		  5006358, // 6
		  6010996, // 7
		  7017479, // 8
		  8026121, // 9
		  9037241, // 10
		 10051160, // 11
		 11068204, // 12
		 12088704, // 13
		 13112998, // 14
		 14141428, // 15
		 15174343, // 16
		 16212100, // 17
		 17255065, // 18
		 18303610, // 19
		 19358119, // 20
		 20418984, // 21
		 21486611, // 22
		 22561415, // 23
		 23643826, // 24
		 24734286, // 25
		 25833253, // 26
		 26941202, // 27
		 28058624, // 28
		 29186028, // 29
		 30323944, // 30
		 31472924, // 31
		 32633541, // 32
		 33806395, // 33
		 34992111, // 34
		 36191344, // 35
		 37404781, // 36
		 38633139, // 37
		 39877175, // 38
		 41137682, // 39
		 42415497, // 40
		 43711503, // 41
		 45026631, // 42
		 46361867, // 43
		 47718255, // 44
		 49096902, // 45
		 50498987, // 46
		 51925761, // 47
		 53378560, // 48
		 54858810, // 49
		 56368039, // 50
		 57907881, // 51
		 59480094, // 52
		 61086566, // 53
		 62729338, // 54
		 64410610, // 55
		 66132768, // 56
		 67898403, // 57
		 69710332, // 58
		 71571631, // 59
		 73485666, // 60
		 75456129, // 61
		 77487088, // 62
		 79583034, // 63
		 81748945, // 64
		 83990361, // 65
		 86313470, // 66
		 88725216, // 67
		 91233428, // 68
		 93846974, // 69
		 96575959, // 70
		 99431965, // 71
		102428354, // 72
		105580654, // 73
		108907055, // 74
		112429056, // 75
		116172316, // 76
		120167813, // 77
		124453413, // 78
		129076087, // 79
		134095082, // 80
		139586617, // 81
		145651053, // 82
		152424313  // 83
	};
	
	/**
	 * Used by _getLat in steps of 5,000,000 k-units per index. As in kMagicArray, index 0 is the
	 * negation of index 2, so interpolation at the first step has a neighbour on both sides.
	 */
	private static final int[] kMagicArray2 = {
		 -1799704, //   0
		        0, //   1
		  1799704, //   2
		  3597634, //   3
		  5392023, //   4
		  7181125, //   5
		  8963216, //   6
		 10736607, //   7
		 12499653, //   8
		 14250754, //   9
		 15988368, //  10
		 17711014, //  11
		 19417279, //  12
		 21105820, //  13
		 22775371, //  14
		 24424745, //  15
		 26052835, //  16
		 27658620, //  17
		 29241161, //  18
		 30799607, //  19
		 32333188, //  20
		 33841220, //  21
		 35323103, //  22
		 36778316, //  23
		 38206418, //  24
		 39607042, //  25
		 40979898, //  26
		 42324763, //  27
		 43641482, //  28
		 44929963, //  29
		 46190175, //  30
		 47422141, //  31
		 48625938, //  32
		 49801690, //  33
		 50949568, //  34
		 52069782, //  35
		 53162582, //  36
		 54228249, //  37
		 55267099, //  38
		 56279473, //  39
		 57265738, //  40
		 58226282, //  41
		 59161514, //  42
		 60071857, //  43
		 60957751, //  44
		 61819645, //  45
		 62658000, //  46
		 63473285, //  47
		 64265974, //  48
		 65036544, //  49
		 65785479, //  50
		 66513260, //  51
		 67220372, //  52
		 67907297, //  53
		 68574515, //  54
		 69222503, //  55
		 69851735, //  56
		 70462681, //  57
		 71055804, //  58
		 71631562, //  59
		 72190408, //  60
		 72732786, //  61
		 73259135, //  62
		 73769885, //  63
		 74265460, //  64
		 74746273, //  65
		 75212732, //  66
		 75665236, //  67
		 76104174, //  68
		 76529928, //  69
		 76942871, //  70
		 77343369, //  71
		 77731777, //  72
		 78108442, //  73
		 78473704, //  74
		 78827894, //  75
		 79171335, //  76
		 79504340, //  77
		 79827215, //  78
		 80140260, //  79
		 80443763, //  80
		 80738009, //  81
		 81023271, //  82
		 81299816  //  83
	};
	
	/** <p>Class constructor</p><p>Creates the tile containing the given map point; its x and y tile
	 * coordinates make up the id.
	 * 
	 * @param p coordinate of point
	 */
	public Tile( GeoPoint p ) {
		// The longitude picks the column and the latitude picks the row.
		id = getTileId( getTileX( p.getLongitudeE6() ), getTileY( p.getLatitudeE6() ) );
	}

	
	/**
     * @param tileX
     *            the x value
     * @param tileY
     *            the y value
     */
    public Tile( int tileX, int tileY ) {
    	id = getTileId( tileX, tileY );
    }
    
    
    /**
     * Initialize tile object by Id value
     * @param tileId Id value for the object
     */
    public Tile( int tileId ) {
    	this.id = tileId;
    }
    
    
    /**
     * Gets Id value of the tile
     * @return id value
     */
    public int id() { return id; }

    
	/**
	 * Masking keeps x in 0..65535. y uses an unsigned shift, so a set sign bit in id still gives a
	 * non-negative row.
	 */
	public int x() { return 0xffff & id; }

	public int y() { return 0xffff & (id >>> 16); }

	public Tile normalizeByLayer( char layerIndex ) {
		// Arrays.binarySearch needs Modes.LAYERS to be sorted. The found index also selects the
		// span in Modes.SPANS, and an unknown layer gives null.
		int scaleIndex = Arrays.binarySearch( Modes.LAYERS, layerIndex );
		return scaleIndex < 0 ? null
			: normalize( scaleIndex );
	}

	public Tile normalize( int scaleIndex ) {
		final int span = Modes.SPANS[scaleIndex];
		int x = x();
		// Rounds x and y down to multiples of span: span 4 turns (10, 7) into (8, 4), and a tile
		// that is already aligned returns itself.
		final int dx = x % span;
		int y = y();
		final int dy = y % span;
		return dx == 0 && dy == 0 ? this :
			new Tile( x - dx, y - dy );
	}

	public TileArea normalizeBlock( int scaleIndex ) {
		final int span = Modes.SPANS[scaleIndex];
		int x = x();
		final int dx = x % span;
		int y = y();
		final int dy = y % span;
		// The block reaches span tiles in each direction from the aligned corner: span 4 at (10,
		// 7) gives (8, 4) to (11, 7), inclusive.
		return new TileArea( x - dx, y - dy,
				x - dx + span - 1, y - dy + span - 1 );
	}

	public int longitudeLeft() { return getLongitude( x(), false ); }

	public int longitudeRight() { return getLongitude( x() + 1, false ); }

	public int longitudeCenter() { return getLongitude( x(), true ); }

	/**
	 * Rows grow southward, so the edge of row y + 1 has the smaller latitude. contains uses it as
	 * the inclusive lower bound and latitudeBottom as the exclusive upper bound.
	 */
	public int latitudeTop() { return getLatitude( y() + 1, false ); }

	public int latitudeBottom() { return getLatitude( y(), false ); }

	public int latitudeCenter() { return getLatitude( y(), true ); }

	public boolean contains( GeoPoint g ) {
		final int lat = g.getLatitudeE6();
		final int lon = g.getLongitudeE6();
		return lat >= latitudeTop() && lat < latitudeBottom()
		    && lon >= longitudeLeft() && lon < longitudeRight();
	}

	public boolean equals( Object o ) {
		if ( o instanceof Tile ) {
			return ((Tile)o).id == id;
		}
		return false;
	}

	public int hashCode() { return id; }

	public String toString() {
		return "tile-id=" + StringUtil.hexTileId( id ) + ", x=" + x() + ", y=" + y();
	}

	/** Parcelable implementation **/
	
	private Tile( Parcel in ) {
		readFromParcel( in );
	}
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel( Parcel out, int flags ) {
		out.writeInt( id );
	}

	private void readFromParcel( Parcel in ) {
		id = in.readInt();
	}

	public static final Parcelable.Creator<Tile> CREATOR =
		new Parcelable.Creator<Tile>() {
			public Tile createFromParcel( Parcel in ) { return new Tile( in ); }
			public Tile[] newArray( int size ) { return new Tile[size]; }
	};
	
    /**
     * Cacheable implementation
     */

	private static final int CACHE_SIZE = CacheSizes.sizeOfInt(); 
	
	public int getCachedSize() {
		return CACHE_SIZE;
	}
    
	
    /**
     * Static methods and fields
     */

	private final static int TILE_ID_SHIFT = 16;

	private int id;
	
	/**
	 * Gets x,y coordinates from the tileId, if xy is null then creates new int[2] array
	 * @param tileId Tile id with encoded coordinates in it
	 * @param xy return array, x will be at index 0, y at index 1
	 * @return x,y coordinates
	 */
	public static int[] getTileXY( int tileId, int[] xy ) {
		if ( xy == null ) xy = new int[2];
    	xy[0] = 0xffff & tileId;
    	xy[1] = tileId >>> TILE_ID_SHIFT;
		return xy;
	}
	
	/**
     * Generates tile id using the parameters
     * @param tx x coordinate of the tile
     * @param ty y coordinate of the tile
     * @return Tiles Id value
     */
	public static int getTileId( int tx, int ty ) {
		// For x 5 and y 3 this gives 0x00030005. x is masked to 16 bits and y is shifted past
		// them, so both must stay within 0..65535, which TILE_COUNT_ON_MAP does.
		return ( ty << TILE_ID_SHIFT ) | ( 0xffff & tx );
	}

	public static int getTileX( int longitude ) {
		// Works in sub-units and truncates: longitude 0 gives 200,380,000 units, which is tile
		// 20038, and 90 degrees gives tile 30057.
		int x = _getX( longitude, TILE_COUNT_ON_MAP * TILE_ID_MULTIPLIER ); 
		return x / TILE_ID_MULTIPLIER;
	}	
	
	public static int getLongitude( int tileX, boolean addOffset ) {
		// Inverse of getTileX: tile 20038 maps back to 200,380,000 units and longitude 0. The
		// offset adds half a tile to reach the centre of the column.
		int x = addOffset ? tileX * TILE_ID_MULTIPLIER + TILE_ID_MULTIPLIER/2 : tileX * TILE_ID_MULTIPLIER;
		return _getLon( x, TILE_COUNT_ON_MAP * TILE_ID_MULTIPLIER );
	}	

	public static int getTileY( int latitude ) {
		int y = _getY( latitude, TILE_COUNT_ON_MAP * TILE_ID_MULTIPLIER ); 
		return y / TILE_ID_MULTIPLIER;
	}	

	public static int getLatitude( int tileY, boolean addOffset ) {
		int y = addOffset ? tileY * TILE_ID_MULTIPLIER + TILE_ID_MULTIPLIER/2 : tileY * TILE_ID_MULTIPLIER;
		return _getLat( y, TILE_COUNT_ON_MAP * TILE_ID_MULTIPLIER );
	}
	
	static int _getY( int latitude, int mapHeight ) {
		// Beyond 80 degrees the row clamps to the bottom edge (mapHeight) or the top edge (0).
		if ( latitude < -80 * E6 ) {
			// ignore problem zone
			return mapHeight;
		} else if ( latitude > 80 * E6 ) {
			// ignore problem zone
			return 0;
		}

		int y;

		// d is the whole-degree magnitude plus one, so 0 degrees reads index 1, and q is the
		// fractional part in millionths. Both are taken on the magnitude, so southern latitudes
		// mirror northern ones.
		int d = latitude > 0 ? latitude / E6 + 1 : -latitude / E6 + 1;
		long q = latitude > 0 ? latitude % E6 : -latitude % E6;

		// x, y2, z and w are the coefficients of the cubic through table entries d-1 to d+2. s
		// therefore equals kMagicArray[d] at q = 0 and reaches kMagicArray[d+1] at a whole degree.
		// At 80 degrees, d + 2 is 83, the last index.
		long x = ( kMagicArray[d-1] * -1 + kMagicArray[d] * 3
			- kMagicArray[d + 1] * 3 + kMagicArray[d + 2] ) / 6;
		long y2 = ( kMagicArray[d - 1] * 3 - kMagicArray[d] * 6
			+ kMagicArray[d + 1] * 3 ) / 6;
		long z = ( kMagicArray[d - 1] * -2 - kMagicArray[d] * 3
				+ kMagicArray[d + 1] * 6 - kMagicArray[d + 2] ) / 6;
		long w = kMagicArray[d];

		long s = x * q * q / E6 * q / E6 / E6 + y2 * q * q / E6 / E6 + z * q / E6 + w;

		if ( latitude < 0 ) {
			s = 0 - s;
		}

		// Northern latitudes are subtracted from the middle row, so y grows southward. Exactly 1
		// degree reads index 2 and gives 199,266,722 units, which is tile 19926.
		y = (int)( mapHeight / 2 - ( mapHeight * s * 10 / ( 360L * E6 ) ) / 10 );
		return y;
	}	
	
	static int _getX( int longitude, int mapWidth ) {
		int x;
		if ( longitude < -180 * E6 ) {
			x = 0;
		} else if ( longitude > 180 * E6 ) {
			x = mapWidth;
		} else {
			x = (int)( mapWidth / 2 + ( (long)longitude * mapWidth / ( 360 * E6 ) ) );
		}
		return x;
	}
	
	static int _getLat( int Y, int mapHeight ) {
		int latitude;

		// Rows past the bottom edge clamp to 80 degrees south.
		if ( Y > mapHeight ) {
			latitude = -80 * E6;
		} else {
			// sY is the distance north of the middle row. k rescales it so the whole map height
			// spans 1000 * E6 and each table step covers 5 * E6.
			int sY = mapHeight / 2 - Y;

			int k = (int)( sY * 1000L * E6 / mapHeight );
			int d = ( k > 0 ? k : -k ) / (5 * E6) + 1;
			// From the second-last table index onward the result clamps to plus or minus 80
			// degrees, which also keeps d + 2 inside the table.
			if ( d >= kMagicArray2.length - 2 ) {
				latitude = k > 0 ? 80 * E6 : -80 * E6;
			} else {
				int q = ( k > 0 ? k : -k ) % (5 * E6);
				if ( k < 0 ) {
					q--;
				}

				// Same cubic form as _getY, with a step of 5 * E6. The middle row gives k = 0, d =
				// 1 and q = 0, so the latitude is kMagicArray2[1] = 0.
				long x = ( kMagicArray2[d - 1] * -1 + kMagicArray2[d] * 3
					- kMagicArray2[d + 1] * 3 + kMagicArray2[d + 2] ) / 6;
				long y = ( kMagicArray2[d - 1] * 3 - kMagicArray2[d] * 6
					+ kMagicArray2[d + 1] * 3 ) / 6;
				long z = ( kMagicArray2[d - 1] * -2 - kMagicArray2[d] * 3
					+ kMagicArray2[d + 1] * 6 - kMagicArray2[d + 2] ) / 6;
				long w = kMagicArray2[d];

				long s = q * x * q / (5 * E6) * q / (5 * E6) / (5 * E6)
					   + q * y  * q / (5 * E6) / (5 * E6) + q * z / (5 * E6) + w;

				if ( k < 0 ) s = 0 - s;
				latitude = (int)s;
			}
		}

		return latitude;
	}	
	
	static int _getLon( int X, int mapWidth ) {
		// Linear inverse of _getX, and an X beyond the width clamps to 180 degrees east.
		return X > mapWidth ? 180 * E6 :
			( (int)( 360L * X * E6 / mapWidth ) - 180 * E6 );
	}	
	
}

package org.telvolor.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

import org.telvolor.cache.mem.CacheSizes;
import org.telvolor.cache.mem.Cacheable;
import org.telvolor.utils.StringUtil;

/**
 * Data model class for pebble rating.
 * <ul> Keeps the information about:
 * <li> pebble's UUID, </li>
 * <li> number of negative reviews (thumbs-down) </li>
 * <li> number of positive reviews (thumbs-up) </li>
 * </ul>
 *
 */
public class Rating implements Parcelable, Cacheable {

	/**
	 * Zero-count rating whose UUID is random on each class load, so it matches no real item.
	 */
	public final static Rating empty = new Rating( UUID.randomUUID(), 0, 0 );

	public static String getUrl( UUID uuid ) {
		return "rating://" + uuid.toString();
	}

	/**
	 * The tile id and category are written in hex, so category 26 becomes "1a".
	 */
	public static String getUrl( UUID uuid, int tileId, int categoryId ) {
		return "rating://" + StringUtil.hexTileId( tileId ) + "/"
				+ Integer.toHexString( categoryId ) + "/" + uuid.toString();
	}

	/**
	 * A UUID holds no slash, so the text after the last slash is the UUID in either key form. A
	 * wrong prefix or an unparsable tail gives null.
	 */
	public static UUID parseUrlUuid( String url ) {
		UUID uuid = null;
		if ( url.startsWith( "rating://" ) ) {
			try {
				int p1 = url.lastIndexOf( '/' );
				uuid = UUID.fromString( url.substring( p1+1 ) );
			} catch ( Exception ex ) {
				// just return null
			}
		}
		return uuid;
	}
	
	public static boolean parseUrlEx( String url, int[] ret ) {
		boolean ok = false;
		if ( url.startsWith( "rating://" ) ) {
			String[] s = url.substring( 9 ).split( "/" );
			if ( s.length == 3 ) {
				try {
					ret[0] = StringUtil.parseTileId( s[0] );
					ret[1] = Integer.parseInt( s[1], 16 );
					ok = true;
				} catch ( Exception ex ) {
					// ok=false
				}
			}
		}
		return ok;
	}
	
    public UUID uuid() { return uuid; }
    public String uuidStr() { return uuid.toString(); }
    public int negative() { return negative; }
    public int positive() { return positive; }

    public Rating( String uuid, int negative, int positive ) {
    	try {
    		this.uuid = UUID.fromString( uuid );
    	} catch ( Exception e ) {
    		// An unparsable UUID string falls back to the empty rating's UUID instead of throwing.
    		this.uuid = empty.uuid;
    	}
    	this.negative = negative;
    	this.positive = positive;
    }
    public Rating( UUID uuid, int negative, int positive ) {
    	this.uuid = uuid;
    	this.negative = negative;
    	this.positive = positive;
    }

    private UUID uuid;
    private int negative;
    private int positive;


    /** Parcelable implementation **/

    private Rating( Parcel in ) {
    	readFromParcel( in );
    }

    public int describeContents() {
    	return 0;
    }

    /**
     * The write order must match readFromParcel exactly.
     */
    public void writeToParcel( Parcel out, int flags ) {
    	out.writeString( uuidStr() );
    	out.writeInt( negative );
    	out.writeInt( positive );
    }

	private void readFromParcel( Parcel in ) {
		uuid = UUID.fromString( in.readString() );
    	negative = in.readInt();
    	positive = in.readInt();
	}

    public static final Parcelable.Creator<Rating> CREATOR =
    	new Parcelable.Creator<Rating>() {
    		public Rating createFromParcel( Parcel in ) { return new Rating( in ); }
    		public Rating[] newArray( int size ) { return new Rating[size]; }
    };
    
    
    /**
     * {@link Cacheable} implementation.
     */

	private static final int CACHE_SIZE =
		CacheSizes.sizeOfLong() + 2 * CacheSizes.sizeOfInt();

	public int getCachedSize() {
		return CACHE_SIZE;
	}

}

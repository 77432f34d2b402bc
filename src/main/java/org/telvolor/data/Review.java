package org.telvolor.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.UUID;

import org.telvolor.cache.mem.CacheSizes;
import org.telvolor.cache.mem.Cacheable;
import org.telvolor.utils.StringUtil;

/**
 * Data model class for pebble review.
 * <ul> Keeps the information on:
 * <li> feedback id, </li>
 * <li> pebble uuid, </li>
 * <li> rating, </li>
 * <li> author, </li>
 * <li> comment, </li>
 * <li> timestamp of creation, </li>
 * <li> UID of author, </li>
 * <li> author's avatar </li>
 * </ul>
 *
 */
public class Review implements Parcelable, Cacheable {

	/**
	 * These are the rating values. The field may hold any int, but negative() and positive() test
	 * for exactly these values.
	 */
	public final static int NEGATIVE = -1;

	public final static int UNKNOWN = 0;

	public final static int POSITIVE = 1;

	public static String getUrl( UUID uuid ) {
		return "review://" + uuid.toString();
	}

	public static String getUrl( UUID uuid, int tileId, int categoryId ) {
		return "review://" + StringUtil.hexTileId( tileId ) + "/"
				+ Integer.toHexString( categoryId ) + "/" + uuid.toString();
	}

	/**
	 * Takes the text after the last slash, so both key forms work. Returns null on a wrong prefix
	 * or an unparsable UUID.
	 */
	public static UUID parseUrlUuid( String url ) {
		UUID uuid = null;
		if ( url.startsWith( "review://" ) ) {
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
		if ( url.startsWith( "review://" ) ) {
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
	
	public long id() { return id; }
    public String idHex() { return Long.toHexString( id ); }

    public UUID uuid() { return uuid; }
    /**
     * A null UUID becomes the empty string, which readFromParcel turns back into null.
     */
    public String uuidStr() { return uuid == null ? "" : uuid.toString(); }

    public int rating() { return rating; }
    public boolean negative() { return rating == NEGATIVE; }

	public boolean positive() { return rating == POSITIVE; }

    public String author() { return author; }
    public String comment() { return comment; }
    public long createTime() { return createTime; }
    /**
     * createTime is in milliseconds since the epoch, as the Date constructor expects.
     */
    public Date createTimeDate() { return new Date( createTime ); }

    public String uid() { return uid; }
    
    /**
     * Parses the UID as decimal and gives 0 when it is null or not a number, as with "12a".
     */
    public int uidInt() {
        int uid = 0;
        if ( this.uid != null ) {
            try {
                uid = Integer.parseInt( this.uid );
            } catch ( Exception ex ) {
                // ignore wrong UID
            }
        }
        return uid;
    }
    
    public String avatar() { return avatar; }

    public Review( long id, UUID uuid, int rating,
                   String author, String comment, long createTime,  String uid, String avatar ) {
        this.id = id;
        this.uuid = uuid;
        this.rating = rating;
        this.author = author;
        this.comment = comment;
        this.createTime = createTime;
        this.uid = uid;
        this.avatar = avatar;
    }
    
    private long id;
    private UUID uuid;
    private int rating;
    private String author;
    private String comment;
    private long createTime;
    private String uid;
    private String avatar;


    /** Parcelable implementation **/

    private Review( Parcel in ) {
    	readFromParcel( in );
    }

    public int describeContents() {
    	return 0;
    }

    public void writeToParcel( Parcel out, int flags ) {
    	out.writeLong( id );
    	// The write order must match readFromParcel. The UUID is sent through uuidStr(), so a null
    	// UUID survives as the empty string.
    	out.writeString( uuidStr() );
    	out.writeInt( rating );
    	out.writeString( author );
    	out.writeString( comment );
    	out.writeLong( createTime );
        out.writeString( uid );
        out.writeString( avatar );
    }

	private void readFromParcel( Parcel in ) {
		id = in.readLong();
		String s = in.readString();
		if ( s == null || "".equals( s ) ) uuid = null;
		else uuid = UUID.fromString( s );
		rating = in.readInt();
		author = in.readString();
		comment = in.readString();
		createTime = in.readLong();
        uid = in.readString();
        avatar = in.readString();
	}

    public static final Parcelable.Creator<Review> CREATOR =
    	new Parcelable.Creator<Review>() {
    		public Review createFromParcel( Parcel in ) { return new Review( in ); }
    		public Review[] newArray( int size )        { return new Review[size]; }
    	};

    
    /** sets identity based on id **/

    public boolean equals( Object o ) {
    	// Equal ids mean equal reviews, even when the text fields differ.
    	if ( o instanceof Review ) {
    		return ((Review)o).id == id;
    	}
    	return false;
    }

    /**
     * Folds the 64-bit id into 32 bits by XORing its halves, so id 0x100000001 gives 1 ^ 1 = 0.
     */
    public int hashCode() { return (int)(id ^ (id >>> 32)); }

    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	// Any rating other than POSITIVE or NEGATIVE prints as unknown.
    	sb.append( "Review, uuid=" ).append( uuidStr() )
    	  .append( ", id=" ).append( idHex() )
    	  .append( ", rating=" ).append( rating==POSITIVE ? "positive" : (rating==NEGATIVE ? "negative" : "unknown") )
    	  .append( ", author=" ).append( author )
    	  .append( ", comment=" ).append( comment )
    	  .append( ", uid=" ).append( uid )
    	  .append( ", avatar=" ).append( avatar );
    	return sb.toString();
    }
    
    
    /**
     * {@link Cacheable} implementation.
     */
	
	private static final int CACHE_BASE_SIZE =
		3 * CacheSizes.sizeOfLong() + CacheSizes.sizeOfInt() + 3 * CacheSizes.sizeOfReference();

	/**
	 * The fixed part covers the numeric fields and references, and the author, comment and avatar
	 * text each add their own length-dependent size.
	 */
	public int getCachedSize() {
		return CACHE_BASE_SIZE
			+ CacheSizes.sizeOfString( author )
			+ CacheSizes.sizeOfString( comment )
			+ CacheSizes.sizeOfString( avatar );
	}

}

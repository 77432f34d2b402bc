/*
 * Records one thumbs-up or thumbs-down given to an item named by a share id string. When built
 * from a share id, the UUID, tile id and category are decoded lazily on first access and cached in
 * fields; when built from a Pebble, they are filled at once. Equality uses the share id and the
 * vote, and hashing uses the share id alone, so equal feeds hash alike. The Parcel form carries
 * the cached fields, so decoded state survives transfer.
 */
package org.telvolor.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.util.UUID;

import org.telvolor.cache.mem.Cacheable;
import org.telvolor.utils.ShareUrlHelper;

public class RatingFeed implements Parcelable, Cacheable {

    public final String shid;
	public final boolean positive;
	
    /**
     * Null until decoded, and tileId and categoryId are meaningful only once this is set.
     */
    private UUID uuid;
    private int tileId;
    private int categoryId;

    public UUID uuid() {
    	// If decoding throws MalformedURLException, the fields stay null and zero, and every later
    	// call tries again.
    	if ( uuid == null ) {
    		try {
    			Pebble pebble = ShareUrlHelper.decodeShid( shid );
        		uuid = pebble.uuid();
        		tileId = pebble.tileId();
        		categoryId = pebble.categoryId();
    		} catch ( MalformedURLException e ) {
    			// ignore
    		}
    	}
    	return uuid;
    }

    public int tileId() {
    	// Calls uuid() for its side effect of filling tileId.
    	if ( uuid == null ) {
    		uuid();
    	}
    	return tileId;
    }

    public int categoryId() {
    	if ( uuid == null ) {
    		uuid();
    	}
    	return categoryId;
    }
    
    public RatingFeed( String shid, boolean positive ) {
    	this.shid = shid;
    	this.positive = positive;
    }

    public RatingFeed( Pebble pebble, boolean positive ) {
    	this.shid = ShareUrlHelper.encodeShid(
    			pebble.tileId(), pebble.categoryId(), pebble.uuid() );
    	this.tileId = pebble.tileId();
    	this.categoryId = pebble.categoryId();
    	this.uuid = pebble.uuid();
		this.positive = positive;
	}
    
	public boolean equals( Object o ) {
		boolean eq = ( o == this );
		if ( !eq && o instanceof RatingFeed ) {
			RatingFeed fi = (RatingFeed) o;
			// The vote takes part, so a thumbs-up and a thumbs-down on the same share id are
			// different entries.
			eq = eq( fi.shid, shid )
				&& fi.positive == positive;
		}
		return eq;
	}

	private boolean eq( Object o1, Object o2 ) {
		if ( o1 == o2 ) return true;
		if ( o1 == null || o2 == null ) return false;
		return o1.equals( o2 );
	}

	public int hashCode() { return shid.hashCode(); }

	public String toString() {
		// A positive vote yields the share id followed by ",1", and a negative one by ",0".
		return shid+","+( positive ? "1" : "0" ); 
	}

	/**
	 * Parcelable implementation.
	 */
	
    private RatingFeed( Parcel in ) {
		// Read order mirrors writeToParcel. A null UUID string means the share id was never
		// decoded, so decoding resumes lazily after transfer.
		shid = in.readString();
		String s = in.readString();
		uuid = s == null ? null : UUID.fromString( s );
		tileId = in.readInt();
		categoryId = in.readInt();
		positive = in.readInt() == 1;
    }

    public int describeContents() {
    	return 0;
    }

    public void writeToParcel( Parcel out, int flags ) {
    	out.writeString( shid );
    	out.writeString( uuid==null ? null : uuid.toString() );
    	out.writeInt( tileId );
    	out.writeInt( categoryId );
    	out.writeInt( positive ? 1 : 0 );
    }

    public static final Parcelable.Creator<RatingFeed> CREATOR =
    	new Parcelable.Creator<RatingFeed>() {
			public RatingFeed createFromParcel( Parcel in ) { return new RatingFeed( in ); }
			public RatingFeed[] newArray( int size )        { return new RatingFeed[size]; }
    };

    
    /**
     * {@link Cacheable} implementation.
     */
	
	private static final int CACHE_SIZE = 35;
	
	public int getCachedSize() {
		return CACHE_SIZE;
	}

}

/*
 * Holds a latitude/longitude rectangle in microdegrees, with lat1/lon1 as the north-west corner
 * and lat2/lon2 as the south-east corner. All bounds are inclusive. When lon2 is below lon1, the
 * area crosses the ±180° meridian. In that case, containment and the centre are worked out on the
 * two halves split at the meridian. The rectangle is parcelable and reports a fixed cache size.
 */
package org.telvolor.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;

import org.telvolor.cache.mem.CacheSizes;
import org.telvolor.cache.mem.Cacheable;

public class Area implements Parcelable, Cacheable {
	/**
	 * EMPTY contains no point: its lon range 0..-1 is empty and, at -1 apart, is not treated as
	 * crossing. FULL's width is 180000000 + 179999999 + 1 = 360000000.
	 */
	public static final Area EMPTY = new Area(0, 0, -1, -1);
	public static final Area FULL = new Area(80000000, -179999999, -80000000, 180000000);
	
	private static final int CACHE_SIZE = CacheSizes.sizeOfInt() * 4;
	
	public static final Parcelable.Creator<Area> CREATOR = new Parcelable.Creator<Area>() {
	    public Area createFromParcel(Parcel in) {
	        return new Area(in);
	    }
	
	    public Area[] newArray(int size) {
	        return new Area[size];
	    }
	};

	public Area(int lat1, int lon1, int lat2, int lon2) {
		this.lat1 = lat1;
		this.lon1 = lon1;
		this.lat2 = lat2;
		this.lon2 = lon2;
	}
	
	public Area(GeoPoint lt, GeoPoint rb) {
		lat1 = lt.getLatitudeE6();
		lon1 = lt.getLongitudeE6();
		lat2 = rb.getLatitudeE6();
		lon2 = rb.getLongitudeE6();
	}
	
	// Width of view in microdegrees of longitude
	public int width() {
	    // The +1 counts both inclusive edges. Crossing example: lon1=170000000 and lon2=-170000000
	    // give -339999999, which becomes 20000001 after adding 360000000.
	    int w = lon2 - lon1 + 1;
	    if (w < 0) w += 360000000; // when crossing border
	    return w;
    }
	
	// Height of view in microdegrees of latitude
	public int height() {
	    return (lat1 - lat2 + 1);
	}
	
	public TileArea tileArea() {
	    return new TileArea(new GeoPoint(lat1, lon1), new GeoPoint(lat2, lon2));
	}

	protected boolean crossBorder() {
	    // The test uses < -1 rather than < 0, so lon2 = lon1 - 1 (as in EMPTY) counts as empty,
	    // not as crossing.
	    return lon2 - lon1 < -1;
	}
	
	protected Area leftPart() {
	    return new Area(lat1, lon1, lat2, 180000000);        
	}
	
	protected Area rightPart() {
	    return new Area(lat1, -179999999, lat2, lon2);        
	}

	/**
	 * In the crossing case, a point matches if it lies in either half.
	 */
	public boolean contains(int lat, int lon) {
		if (crossBorder()) {
			return leftPart().contains(lat, lon) ||
				rightPart().contains(lat, lon);
		} else {
			return lat <= lat1 && lat >= lat2 &&
				lon >= lon1 && lon <= lon2;
		}
	}

	public boolean contains(GeoPoint p) {
		return contains(p.getLatitudeE6(), p.getLongitudeE6());
    }
    
    public GeoPoint center() {
        if (crossBorder()) {
            Area left = leftPart();
            Area right = rightPart();
            // The centre is placed by stepping half the width from the edge of the wider half.
            // With lon1=170000000 and lon2=-170000000, the left half is 10000001 wide and the
            // right half is 10000000 wide, so the centre is lon1 + 10000000 = 180000000.
            if (left.width() > right.width())
                return new GeoPoint((lat1 + lat2) / 2, lon1 + width() / 2);
            else 
                return new GeoPoint((lat1 + lat2) / 2, lon2 - width() / 2);            
        } else {
            return new GeoPoint((lat1 + lat2) / 2, (lon1 + lon2) / 2);
        }
    }

	@Override
	public int getCachedSize() {
		return CACHE_SIZE;
	}

	@Override
    public boolean equals(Object obj) {
		if (obj != this) {
			if (obj instanceof Area) {
				Area o = (Area)obj;
				return o.lat1 == lat1 && o.lat2 == lat2 && o.lon1 == lon1 && o.lon2 == lon2;
			}
			return false;
		}
		return true;
    }

	@Override
    public int hashCode() {
	    // Equal areas give equal hashes. Different areas can collide, because XOR ignores field
	    // order.
	    return lat1 ^ lat2 ^ lon1 ^ lon2;
    }

	@Override
	public String toString() {
		return "area: (" + lat1 + "," + lon1 + ") - (" + lat2 + "," + lon2 + ")"
			+", " + width() + "x" + height(); 
	}

	private int lat1;
	private int lon1;
	private int lat2;
	private int lon2;

	private Area(Parcel in) {
		readFromParcel(in);
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match readFromParcel exactly.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(lat1);
		out.writeInt(lon1);
		out.writeInt(lat2);
		out.writeInt(lon2);
	}

	private void readFromParcel(Parcel in) {
		lat1 = in.readInt();
		lon1 = in.readInt();
		lat2 = in.readInt();
		lon2 = in.readInt();
	}
}

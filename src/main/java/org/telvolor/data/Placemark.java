/*
 * Describes a geocoded place: an address, an optional point, an optional bounding Area and an
 * integer accuracy. It is built from a JSON object by parse or from a Parcel. parse reads each
 * part on its own and leaves it null or 0 when that part is missing or malformed, so a partial
 * result is still returned. fusion produces a copy whose point is randomly shifted toward the
 * area's edges when the accuracy is coarse, and it leaves the original unchanged. getCachedSize
 * reports an estimate for the in-memory cache.
 */
package org.telvolor.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;

import java.util.Random;

import org.telvolor.cache.mem.CacheSizes;
import org.telvolor.cache.mem.Cacheable;
import org.json.JSONArray;
import org.json.JSONObject;

public class Placemark implements Parcelable, Cacheable {

    public static final Parcelable.Creator<Placemark> CREATOR = new Parcelable.Creator<Placemark>() {
        public Placemark createFromParcel(Parcel in) {
            return new Placemark(in);
        }
        public Placemark[] newArray(int size) {
            return new Placemark[size];
        }
    };

    private String address;
    private GeoPoint location;
    private Area area;
    private int accuracy;

    public Placemark(String address, GeoPoint location, Area area, int accuracy) {
        this.address = address;
        this.location = location;
        this.area = area;
        this.accuracy = accuracy;
    }

    public static Placemark parse(JSONObject json) {

        // A missing "address" key yields null rather than an empty string.
        String address = json.optString("address", null);

        GeoPoint location = null;
        try {
            // The coordinates array is read as longitude at index 0 and latitude at index 1, and
            // both are scaled to integer E6 degrees. For example, [121.5, 31.2] gives latitude
            // 31200000 and longitude 121500000.
            JSONArray point = json.getJSONObject("Point").getJSONArray("coordinates");
            location = new GeoPoint((int) (point.getDouble(1) * 1E6), (int) (point.getDouble(0) * 1E6));
        } catch (Exception e) {
        }

        Area area = null;
        try {
            JSONObject ext = json.getJSONObject("ExtendedData").getJSONObject("LatLonBox");

            // The Area receives E6 values in the order north, west, south, east, as taken from
            // "ExtendedData"."LatLonBox".
            area = new Area((int) (ext.getDouble("north") * 1E6),
                    (int) (ext.getDouble("west") * 1E6),
                    (int) (ext.getDouble("south") * 1E6),
                    (int) (ext.getDouble("east") * 1E6));
        } catch (Exception e) {
        }

        int accuracy = 0;
        try {
            // When "AddressDetails"."Accuracy" is absent, accuracy stays 0, and fusion then leaves
            // the placemark as it is.
            accuracy = json.getJSONObject("AddressDetails").getInt("Accuracy");
        } catch (Exception e) {
        }

        return new Placemark(address, location, area, accuracy);
    }

    public String address() {
        return address;
    }

    public GeoPoint location() {
        return location;
    }

    public Area area() {
        return area;
    }

    public int accuracy() {
        return accuracy;
    }

    /**
     * Linear Fusion algorithm to solve the distorted location issue
     * due to the lacking latitude and longitude information in address.
     *
     * We try to produce a rather random number, and make the outcome
     * location injected into the center of area a bit to compensate
     * the distortion.
     *
     * Example we have:
     *
     *     < Area >
     *     +---------------------+
     *     |                     |   ^
     *     |                     |   |
     *     |                 X   | geo.lat
     *     |                     |   |
     *     |                     |   v
     *     +---------------------+
     *     | <----- geo.lon ---->|
     *
     *   The X is geo coordinate inside Area.
     */
    public Placemark fusion() {
        Placemark pm = this;
        // Only an area together with an accuracy from 1 to 5 triggers the shift. Otherwise this
        // same instance is returned.
        if (null != area && accuracy != 0 && accuracy <= 5) {
            Random rnd = new Random(System.currentTimeMillis());
            GeoPoint c = area.center();
            int w = area.width();
            int h = area.height();

            GeoPoint r = location;

            double f;
            int lon, lat;

            // west to east
            f = (rnd.nextDouble() - 0.5) * 2;
            // Squaring while keeping the sign biases the factor toward small shifts. After scaling
            // by 0.4, f lies strictly between -0.4 and 0.4.
            f = f < 0 ? -f * f : f * f;
            f *= 0.4;
            if (f < 0.0) {
                // For negative f, the point moves west by |f| times its distance to the west edge,
                // taken as the centre minus half the width. For example, with centre 0, width
                // 1000, location 200 and f = -0.25, the distance is 700, the shift is -175 and the
                // result is 25. For positive f = 0.25, the distance to the east edge is 300 and
                // the result is 275.
                lon = location.getLongitudeE6() - (c.getLongitudeE6() - w / 2);
                lon = (int) (lon * f) + location.getLongitudeE6();
            } else {
                lon = (int) ((c.getLongitudeE6() + w / 2 - location.getLongitudeE6()) * f) + location.getLongitudeE6();
            }

            // north to south
            f = (rnd.nextDouble() - 0.5) * 2;
            f = f < 0 ? -f * f : f * f;
            f *= 0.4;
            if (f < 0.0) {
                // The same scheme applied to latitude, using half the height around the centre
                // latitude.
                lat = location.getLatitudeE6() - (c.getLatitudeE6() - h / 2);
                lat = (int) (lat * f) + location.getLatitudeE6();
            } else {
                lat = (int) ((c.getLatitudeE6() + h / 2 - location.getLatitudeE6()) * f) + location.getLatitudeE6();
            }

            r = new GeoPoint(lat, lon);
            // Returns a new Placemark that keeps the address, area and accuracy, so callers
            // holding the original still see the unshifted point.
            pm = new Placemark(address, r, area, accuracy);
        }
        return pm;
    }

    @Override
    public String toString() {
        return "Placemark: address=" + address
            + ", geo=" + location
            + (area == null ? "" : area)
            + ", accuracy=" + accuracy;
    }


    private Placemark(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(address);
        // Integer.MIN_VALUE marks a missing location, because every GeoPoint must be written as
        // two ints.
        out.writeInt(location == null ? Integer.MIN_VALUE : location.getLatitudeE6());
        out.writeInt(location == null ? Integer.MIN_VALUE : location.getLongitudeE6());
        out.writeParcelable(area, 0);
        out.writeInt(accuracy);
    }

    private void readFromParcel(Parcel in) {
        address = in.readString();
        int lat = in.readInt();
        int lon = in.readInt();
        // If either int is the marker, the location is restored as null.
        if (lat != Integer.MIN_VALUE && lon != Integer.MIN_VALUE) {
            location = new GeoPoint(lat, lon);
        } else {
            location = null;
        }
        // A new class loader for Area is created on each read so that readParcelable can resolve
        // the Area class.
        area = in.readParcelable(new MyClassLoader(Area.class));
        accuracy = in.readInt();
    }

    @Override
    public int getCachedSize() {
        return (area == null ? 0 : area.getCachedSize()) + CacheSizes.sizeOfInt() * 2 + CacheSizes.sizeOfString(address);
    }
}

/*
 * Offers three lookups: place names to placemarks through queued network jobs, map points to
 * addresses on one background thread per point, and the device's own position from the platform
 * LocationManager. Each geocoding result is stored in a memory cache, including null results.
 * Waiting requests for the same address or point share one job or thread, and later callbacks are
 * appended to it. Own-position requests come in two kinds. One-shot callbacks are cleared after
 * the first accepted fix. Persistent listeners are notified only while enableMyLocation is in
 * force. Location updates stop once neither kind needs them. close empties both caches, turns off
 * persistent tracking and silences pending reverse-geocode callbacks.
 */
package org.telvolor.client.impl;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telvolor.cache.mem.DefaultMemCache;
import org.telvolor.client.Callback;
import org.telvolor.client.LocationService;
import org.telvolor.data.Area;
import org.telvolor.data.Placemark;
import org.telvolor.net.GeocodeHelper;
import org.telvolor.net.NetProgress;
import org.telvolor.utils.CallbackListenerManager;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class LocationServiceImpl implements LocationService, LocationListener, Closeable {

    private static final String LOG_TAG = "pebkit";


  /**
   * Checked by geocode jobs before they run a lookup.
   */
  private boolean closed;

  @Override
  public boolean isClosed() {
    return closed;
  }

  @Override
  public synchronized void close() {
    if (!isClosed()) {
        closed = true;
        geocoderCache.clear();
        reverseGeocoderCache.clear();
        // Updates stop here only if no one-shot position request is still waiting.
        disableMyLocation();
        synchronized (reverseGeocoderThreads) {
            for (Map.Entry<GeoPoint, ReverseGeocoderThread> e : reverseGeocoderThreads.entrySet()) {
                ReverseGeocoderThread rgt = e.getValue();
                if (rgt != null) {
                    synchronized (rgt.callbacks) {
                        rgt.callbacks.clear();
                    }
                }
            }
        }
    }
  }

  private Context context;
  private GeocodeHelper geocodeHelper;
  private NetworkServiceImpl network;


  public LocationServiceImpl(ServiceCenterImpl services) {
    this.context = services.getContext();
    this.geocodeHelper = services.getGeocodeHelper();
    this.network = services.getNetworkService();
  }

  /**
   * Lets the collaborators be passed in directly rather than taken from ServiceCenterImpl.
   */
  public LocationServiceImpl(Context context, GeocodeHelper geocodeHelper,
                             NetworkServiceImpl network) {
    this.context = context;
    this.geocodeHelper = geocodeHelper;
    this.network = network;
  }


        /** Map for keeping known cities, regions, etc. */
    private final DefaultMemCache<String, Placemark[]> geocoderCache =
        new DefaultMemCache<String, Placemark[]>(4000, -1);

    /** Map for keeping known addresses by geographical location. */
    private final DefaultMemCache<GeoPoint, Address> reverseGeocoderCache =
        new DefaultMemCache<GeoPoint, Address>(4000, -1);

    /**
     * Key equality is GeoPoint equality. Each thread keeps its point in a field, so the weak entry
     * lives until the thread's run removes it.
     */
    private final WeakHashMap<GeoPoint, ReverseGeocoderThread> reverseGeocoderThreads =
            new WeakHashMap<GeoPoint, ReverseGeocoderThread>(2);

    @Override
    public synchronized Placemark[] getLocationByName(String address, Area viewport, Callback<Placemark[]> callback) {
        // The cache is keyed by address alone, so viewport-limited queries always go to the
        // network.
        Placemark[] placemarks = viewport == null ? geocoderCache.get(address) : null;
        if (placemarks == null) {
            // With no callback, a miss returns null and nothing is queued.
            if (callback == null) return null;
            GeocodeNetImpl net = new GeocodeNetImpl(address, viewport, callback);
            NetworkRunnable nr = network.add(net);
            // An equal job, one with the same address and viewport, is already queued, so this
            // callback joins it. Both methods lock the service, so add and join cannot interleave.
            if (net != nr && nr instanceof GeocodeNetImpl) {
                GeocodeNetImpl g = (GeocodeNetImpl) nr;
                synchronized (g.callbacks) {
                    g.callbacks.add(callback);
                }
            }
            return null;
        } else {
            return placemarks;
        }
    }

    @Override
    public synchronized void discardLocationByName(String address, Area viewport, Callback<Placemark[]> callback) {
        // Probe object for the lookup; the callback passed in only fills its own list.
        GeocodeNetImpl net = new GeocodeNetImpl(address, viewport, callback);
        NetworkRunnable nr = network.get(net);
        if (net != nr && nr instanceof GeocodeNetImpl) {
            GeocodeNetImpl g = (GeocodeNetImpl) nr;
            synchronized (g.callbacks) {
                // Unlike discard for images, the removed callback is not called. The job is
                // removed once no callback remains.
                g.callbacks.remove(callback);
                if (g.callbacks.size() == 0) {
                    network.remove(g);
                }
            }
        }
    }

    private class GeocodeNetImpl implements NetworkRunnable, NetProgress {

        private HttpGet get;
        private String address;
        private Area viewport;
        private ArrayList<Callback<Placemark[]>> callbacks;

        public GeocodeNetImpl(String address, Area viewport, Callback<Placemark[]> callback) {
            this.address = address;
            this.viewport = viewport;
            this.callbacks = new ArrayList<Callback<Placemark[]>>(2);
            callbacks.add(callback);
        }

        @Override
        public void httpStart(HttpUriRequest request) {
            get = request instanceof HttpGet ? (HttpGet) request : null;
        }

        @Override
        public void progress(int current, int total) { }

        @Override
        public void cancel() {
            if (get != null) {
                get.abort();
            }
        }

        @Override
        public boolean cancelable(NetworkRunnable higher) {
            // Geocode jobs are never dropped for other jobs.
            return false;
        }

        @Override
        public float priority() {
            // Lowest priority among the jobs in these files; images use 2 and 3.
            return 0f;
        }

        @Override
        public void run(HttpClient httpClient) {
            Placemark[] pm = null;
            // When closed or without a helper, the job ends and its callbacks are never called.
            if (!isClosed() && geocodeHelper != null) {
              GeocodeHelper.GeocodeResult result = geocodeHelper.geocode(httpClient, address, viewport, this);
              get = null;
              if (result.success) {
                pm = result.placemarks;
              }
              // Only viewport-free lookups are cached, matching the cache check in
              // getLocationByName; a failure stores null.
              if (viewport == null) {
                geocoderCache.put(address, pm);
              }
              // Callbacks run while the list is locked, so a concurrent discard waits until all of
              // them are notified.
              synchronized(callbacks) {
                for (Callback<Placemark[]> callback : callbacks) {
                  callback.call(address, pm);
                }
              }
            }
        }

        @Override
        public boolean equals(Object o) {
            boolean same = true;
            if (o != this) {
                if (o instanceof GeocodeNetImpl) {
                    GeocodeNetImpl go = (GeocodeNetImpl) o;
                    if (!go.address.equals(address)) {
                        same = false;
                    } else {
                        // Equal when the addresses match and the viewports are both null or equal.
                        // hashCode uses only the address, which stays consistent with this.
                        same = (go.viewport == null && viewport == null)
                                || (viewport != null && viewport.equals(go.viewport));
                    }
                } else {
                    same = false;
                }
            }
            return same;
        }

        @Override
        public int hashCode() {
            return address.hashCode();
        }

        @Override
        public String toString() {
            return "geocode: " + address;
        }

    }

    @Override
    public Address getAddressFromLocation(GeoPoint g, Callback<Address> callback) {
        Address address = reverseGeocoderCache.get(g);
        if (address == null) {
            if (callback == null) return null;
            // Checking and inserting under one lock stops two callers for the same point from
            // starting two threads.
            synchronized (reverseGeocoderThreads) {
                ReverseGeocoderThread rgt = reverseGeocoderThreads.get(g);
                if (rgt != null) {
                    synchronized (rgt.callbacks) {
                        rgt.callbacks.add(callback);
                    }
                } else {
                    rgt = new ReverseGeocoderThread(context, g, callback);
                    reverseGeocoderThreads.put(g, rgt);
                    rgt.start();
                }
            }
            return null;
        } else {
            return address;
        }
    }

    @Override
    public void discardAddressFromLocation(GeoPoint g, Callback<Address> callback) {
        ReverseGeocoderThread rgt;
        synchronized (reverseGeocoderThreads) {
            rgt = reverseGeocoderThreads.get(g);
        }
        if (rgt != null) {
            synchronized (rgt.callbacks) {
                rgt.callbacks.remove(callback);
            }
        }
    }

    private class ReverseGeocoderThread extends Thread {

        private final Geocoder gc;

        private final GeoPoint g;

        private final ArrayList<Callback<Address>> callbacks;

        public ReverseGeocoderThread(Context context, GeoPoint g, Callback<Address> callback) {
            super("ReverseGeocoder Thread");
            // Results are asked for in the US English locale whatever the device locale is.
            this.gc = new Geocoder(context, Locale.US);
            this.g = g;
            this.callbacks = new ArrayList<Callback<Address>>(2);
            callbacks.add(callback);
        }

        @Override
        public void run() {
            Address address = null;
            try {
                // GeoPoint holds microdegrees, so 52520000 becomes 52.52. One result is enough.
                // Any exception leaves the address null.
                List<Address> addrs = gc.getFromLocation((double) g.getLatitudeE6() / 1E6,
                                                         (double) g.getLongitudeE6() / 1E6, 1);
                if (addrs.size() > 0) {
                    address = addrs.get(0);
                }
            } catch (Exception e) {
            } finally {
                // Runs on success or failure. The entry is removed before the callbacks are
                // copied, so a later request hits the cache or starts a new thread rather than
                // joining a finished one. Callbacks are keyed by g.toString().
                reverseGeocoderCache.put(g, address);
                synchronized (reverseGeocoderThreads) {
                    reverseGeocoderThreads.remove(g);
                }
                ArrayList<Callback<Address>> toCall;
                synchronized (callbacks) {
                    toCall = new ArrayList<Callback<Address>>(callbacks);
                }
                for (Callback<Address> callback : toCall) {
                    callback.call(g.toString(), address);
                }
            }
        }

    }

    public static String getPrivateAddress(Address address) {
        if (address != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < 2; i++) {
                String aa = address.getAddressLine(i);
                if (aa == null) {
                    break;
                } else {
                    if (i > 0) sb.append(", ");
                    sb.append(aa);
                }
            }
            if (address.getCountryName() != null && address.getCountryName().length() > 0) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(address.getCountryName());
            }
            return maskAddress(sb.toString());
        } else {
            return null;
        }
    }

    public static String getPublicAddress(Address address) {
        if (address != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 1; i < Math.min(3, address.getMaxAddressLineIndex()); i++) {
                String aa = address.getAddressLine(i);
                if (aa == null) {
                    break;
                } else {
                    if (i > 1) sb.append(", ");
                    sb.append(aa);
                }
            }
            if (address.getCountryName() != null && address.getCountryName().length() > 0) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(address.getCountryName());
            }
            return sb.toString();
        } else {
            return null;
        }
    }

    /** Removes a leading house number from the address. */
    public static String maskAddress(String address) {
        if (address != null && address.length() != 0) {
            // Matches an optional run of "Near " or "Around ", then digits, an optional hyphen
            // with more digits, and a space. For example "Near 12-14 Baker St" becomes "Baker St".
            // If nothing would remain, the address is returned unchanged.
            Pattern p = Pattern.compile("^(Near |Around )*[0-9]+[-]{0,1}[0-9]*[ ]",
                    Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(address);
            if (m.find()) {
                String maskedAddr = m.replaceFirst("").trim();
                if (maskedAddr.length() != 0) return maskedAddr;
            }
            return address;
        } else {
            return address;
        }
    }


    // -- MyLocation methods --

    private static final String[] DESIRED_PROVIDER_NAMES =
      new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

    /**
     * One-shot waiters from getMyLocation, cleared after the first accepted fix.
     */
    private final ArrayList<Callback<GeoPoint>> callbacks = new ArrayList<Callback<GeoPoint>>(4);
    private GeoPoint mMyLocation;
    private Location mLastFix;
    /**
     * The first flag means updates are registered with LocationManager; the second means a caller
     * asked for continuous tracking through enableMyLocation.
     */
    private boolean mIsMyLocationEnabled, mMyLocationEnabled;
    /**
     * Set on the first position request or listener; open-overlay listeners added later are told
     * at once.
     */
    private boolean myLocationOverlayOpened;

    private static final int LOCATION_LIFETIME = 1000 * 60 * 10; // 10min

    /** Simple comparator for sorting locations by time in ascending order. */
    private static final Comparator<Location> locationTimeComparator = new Comparator<Location>() {

        @Override
        public int compare(Location object1, Location object2) {
            long t1 = object1.getTime();
            long t2 = object2.getTime();
            // Ascending by fix time; equal times compare as 0.
            return t1 < t2 ? -1 : t2 <= t1 ? 0 : 1;
        }

    };


    private CallbackListenerManager<GeoPoint> callbackManager = new CallbackListenerManager<GeoPoint>(32);
    private CallbackListenerManager<Boolean> openMyLocationOverlayListeners = new CallbackListenerManager<Boolean>(32);

    /** A simple data object for remembering updates from enabled Location Providers. */
    private static class NameAndDate {
        public String name;
        /**
         * Time of the last accepted fix from this provider; 0 until one arrives.
         */
        public long date;
        public NameAndDate(String name) {
            this.name = name;
            this.date = 0;
        }
    }

    /**
     * Filled in DESIRED_PROVIDER_NAMES order, GPS first; onLocationChanged relies on that order.
     */
    private final ArrayList<NameAndDate> mEnabledProviders = new ArrayList<NameAndDate>(2);

    @Override
    public void addOpenMyLocationOverlayListener(Callback<Boolean> listener,
            boolean isWeak) {
        openMyLocationOverlayListeners.addOnDataChangedListener(listener, isWeak);
        if (myLocationOverlayOpened) {
            listener.call("openMyLocationOverlay", Boolean.TRUE);
        }
    }

    @Override
    public void removeOpenMyLocationOverlayListener(Callback<Boolean> listener) {
        openMyLocationOverlayListeners.removeOnDataChangedListener(listener);
    }

    @Override
    public GeoPoint getMyLocation(Callback<GeoPoint> callback) {
        if (!myLocationOverlayOpened) {
            openMyLocationOverlayListeners.callAll("openMyLocationOverlay", Boolean.TRUE);
            myLocationOverlayOpened = true;
        }
        if (mLastFix != null) {
            long now = System.currentTimeMillis();
            // A fix at most 10 minutes old, by its own timestamp, is returned directly. Otherwise
            // the callback waits, updates start, and null is returned.
            if (now - mLastFix.getTime() <= LOCATION_LIFETIME) {
                return mMyLocation;
            }
        }
        callbacks.add(callback);
        startMyLocation();
        return null;
    }

    @Override
    public void discardMyLocation(Callback<GeoPoint> callback) {
        callbacks.remove(callback);
        // Stops only when no waiter remains and continuous tracking is off.
        if (callbacks.size() == 0 && !mMyLocationEnabled) {
            stopMyLocation();
        }
    }

    @Override
    public boolean isGpsEnabled() {
        boolean enabled = false;
        LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String name : DESIRED_PROVIDER_NAMES) {
            // True if either GPS or the network provider is enabled.
            if (service.isProviderEnabled(name)) {
                enabled = true;
                break;
            }
        }
        return enabled;
    }


    @Override
    public void addOnLocationChangedListener(Callback<GeoPoint> listener, boolean isWeak) {
        if (!myLocationOverlayOpened) {
            openMyLocationOverlayListeners.callAll("openMyLocationOverlay", Boolean.TRUE);
            myLocationOverlayOpened = true;
        }
        if (mLastFix != null) {
            long now = System.currentTimeMillis();
            if (now - mLastFix.getTime() <= LOCATION_LIFETIME) {
                // A fresh fix is delivered to the new listener at once, before it is registered.
                listener.call("location", mMyLocation);
            }
        }
        callbackManager.addOnDataChangedListener(listener, isWeak);
    }

    @Override
    public void removeOnLocationChangedListener(Callback<GeoPoint> listener) {
        callbackManager.removeOnDataChangedListener(listener);
    }

    @Override
    public synchronized boolean enableMyLocation() {
        mMyLocationEnabled = true;
        return startMyLocation();
    }


    public synchronized boolean startMyLocation() {
      // Returns false when updates are already running, even though they remain active.
      if (!mIsMyLocationEnabled) {
        LocationManager service =
            (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        long now = System.currentTimeMillis();
        Location[] locations = new Location[DESIRED_PROVIDER_NAMES.length];
        int n = 0;
        // Register the listener with all desired providers with enabled MyLocation layer
        for (String name : DESIRED_PROVIDER_NAMES) {
          if (service.isProviderEnabled(name)) {
            mIsMyLocationEnabled = true;
            mEnabledProviders.add(new NameAndDate(name));
            // A minimum time and distance of 0 ask for every update.
            service.requestLocationUpdates(name, 0, 0, this);
            Location location = service.getLastKnownLocation(name);
            try {
              if (location != null) {
                long time = location.getTime();
                if (now - time <= LOCATION_LIFETIME) {
                  Log.i(LOG_TAG, "LocationService, Got last-known location from "
                      + location);
                  locations[n++] = location;
                } else {
                  Log.i(LOG_TAG, "LocationService, Ignoring too old last-known location from "
                      + location);
                }
              }
            } catch (Exception e) {
              // do nothing
            }
          }
        }

        // Find out the best fix from last locations using accuracy and time criterions
        Arrays.sort(locations, 0, n, locationTimeComparator);
        // Walking fixes oldest first, a later fix replaces the best if it is more accurate or more
        // than 30 s newer. For example, GPS at 0 s with accuracy 10 and network at 20 s with
        // accuracy 50 keeps GPS, but network at 40 s replaces it.
        Location bestFix = null;
        for (int i = 0; i < n; i++) {
          Location location = locations[i];
          if (i == 0) {
            bestFix = location;
          } else if (location.getAccuracy() < bestFix.getAccuracy()
              || location.getTime() - bestFix.getTime() > 30000) {
            bestFix = location;
          }
        }

        if (bestFix != null) {
          Log.i(LOG_TAG, "LocationService, Best fix location from " + bestFix);
          // Routed through onLocationChanged so it is handled like a live update.
          onLocationChanged(bestFix);
        }

        if (!mIsMyLocationEnabled) {
          Log.i(LOG_TAG,
              "LocationService, None of the desired Location Providers are available");
        }
        // True only if at least one provider was registered.
        return mIsMyLocationEnabled;
      }
      return false;
    }

    @Override
    public synchronized void disableMyLocation() {
        mMyLocationEnabled = false;
        // With one-shot requests still waiting, updates keep running until the next fix serves
        // them.
        if (callbacks.size() == 0) {
            stopMyLocation();
        }
    }


    public synchronized void stopMyLocation() {
      if (mIsMyLocationEnabled) {
        LocationManager service =
            (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        service.removeUpdates(this);
        // With the flag cleared, onLocationChanged ignores any late updates.
        mEnabledProviders.clear();
        mIsMyLocationEnabled = false;
      }
    }

    @Override
    public void onProviderDisabled(String provider) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public synchronized void onLocationChanged(Location location) {
      // Ignores updates when none are registered and fixes at exactly 0,0.
      if (mIsMyLocationEnabled
          && (location.getLatitude() != 0 || location.getLongitude() != 0)) {
        long now = location.getTime();
        long soonAgo = now - 10000; // 10 sec
        String name = location.getProvider();
        // Providers are walked in preference order. Reaching the update's own provider records its
        // time. A more preferred provider with a fix in the 10 s before this one drops the update.
        // For example, GPS at 100 s blocks a network fix at 105 s but not one at 115 s.
        for (NameAndDate e : mEnabledProviders) {
          if (e.name.equals(name)) {
            e.date = now;
            break;
          } else if (e.date > soonAgo) {
            // Ignore this update because we already have a recent update
            // from a more precise provider
            Log.i(LOG_TAG,
                "LocationService, Got fallback update soon after preferred udpate, ignoring");
            return;
          }
        }
        // Degrees become truncated microdegrees, for example 52.5200009 becomes 52520000.
        mMyLocation = new GeoPoint(
            (int) (location.getLatitude() * 1000000),
            (int) (location.getLongitude() * 1000000));
        mLastFix = location;
        for (Callback<GeoPoint> c : callbacks) {
          c.call("mylocation", mMyLocation);
        }
        callbacks.clear();
        // Persistent listeners hear only during continuous tracking; otherwise updates stop once
        // the one-shot waiters are served.
        if (mMyLocationEnabled) {
          callbackManager.callAll("mylocation", mMyLocation);
        }
        if (!mMyLocationEnabled) {
          stopMyLocation();
        }
      }
    }


}

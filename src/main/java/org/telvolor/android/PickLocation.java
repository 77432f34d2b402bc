/*
 * Hosts a map screen where the user places a pin by dragging it, centering it, searching an
 * address or locating the device, and hands the pin back when the back key is pressed. Each pin
 * move fires the overlay's location callback, which calls refreshGeocoding; that method
 * reverse-geocodes the pin through the location service and picks which pointer bubble to show
 * above it. Address search and device location run asynchronously through static status objects
 * that outlive the activity instance: the activity binds them in onResume or
 * onRestoreInstanceState and unbinds them on save or finishing destroy, and a result that arrives
 * while unbound is applied on the next bind. The location service is likewise parked in a static
 * field when the activity is destroyed without finishing, and the next onCreate reuses it.
 */
package org.telvolor.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import org.telvolor.client.Callback;
import org.telvolor.client.impl.LocationServiceImpl;
import org.telvolor.client.impl.NetworkServiceImpl;
import org.telvolor.data.Placemark;
import org.telvolor.maps.ArrowDirectionOverlay;
import org.telvolor.maps.MapViewEx;
import org.telvolor.maps.PickLocationOverlay;
import org.telvolor.maps.SafeMyLocationOverlay;
import org.telvolor.net.GeocodeHelper;
import org.telvolor.utils.AlertDialogs;
import org.telvolor.utils.AndroidUtils;
import org.telvolor.utils.MapModePrefsUtil;

/**
 * Map screen for picking a point. Pressing back returns the pin's latitude, longitude (E6), zoom
 * level and the address line in the launching intent when the pin moved, and RESULT_CANCELED
 * otherwise.
 */
public class PickLocation extends MapActivity {

  /**
   * Intent extra keys. ADDRESS, LATITUDE and LONGITUDE are read at start and written back as the
   * result; the CENTER_ keys give the starting view when no pin is passed; ZOOM_LEVEL is only
   * written into the result.
   */
  public static final String ADDRESS = "address";
  public static final String LATITUDE = "latitude";
  public static final String LONGITUDE = "longitude";
  public static final String ZOOM_LEVEL = "zoomLevel";
  public static final String CENTER_LATITUDE = "centerLatitude";
  public static final String CENTER_LONGITUDE = "centerLongitude";
  public static final String CENTER_ZOOM_LEVEL = "centerZoomLevel";

  /**
   * Dialog ids for showDialog and onCreateDialog; the two progress ids are also passed to
   * dismissDialog by the status classes.
   */
  private final static int DLG_LOCATE_ME = 1;
  private final static int DLG_GEOCODING = 2;
  private final static int DLG_GEOCODE_FAIL = 3;
  private final static int DLG_GEOCODE_NETWORK_FAIL = 4;
  private final static int DLG_LOCATING = 5;
  private final static int DLG_LOCATING_FAIL = 6;

  // markers
  private FrameLayout mMain = null;
  /**
   * Package-visible; the nested status classes move the map through activity.mMapView.
   */
  MapView mMapView = null;
  private TextView mEditAddress = null;
  private View mSearch = null;
  private AndroidUtils.SoftKeyboardController mSoftKeyboardCtrl = null;
  private View mDragPinPointer = null;
  private TextView mAddressPointer = null;
  private View mNotSynchronizedPointer = null;
  private MyLocationOverlay mMyLocationOverlay = null;
  private ArrowDirectionOverlay mArrowOverlay = null;
  private PickLocationOverlay mOverlay = null;
  private MapModePrefsUtil mMapMode = null;

  // misc
  static GeocodingStatus geocodingStatus = null;
  static LocatingStatus locatingStatus = null;
  private LocationServiceImpl locationService = null;
  /**
   * Set in onDestroy when the activity is not finishing, then taken and cleared by the next
   * onCreate.
   */
  private static LocationServiceImpl reuseLocationService = null;

  /**
   * Which pointer bubble is shown: 0 none, 1 drag-pin hint, 2 address pointer, 3 not-synchronized
   * pointer.
   */
  private int mPointerStatus = 0;

  /**
   * Fade animations, numbered like the pointer states: 1 drag pin, 2 address, 3 not synchronized.
   */
  private Animation mFadeIn1 = null;
  private Animation mFadeOut1 = null;
  private Animation mFadeIn2 = null;
  private Animation mFadeOut2 = null;
  private Animation mFadeIn3 = null;
  private Animation mFadeOut3 = null;

  /**
   * Last geocoding result.
   */
  String mGeoAddress = null;
  /**
   * Last geocoding result.
   */
  GeoPoint mGeoPoint = null;

  /**
   * Set only around the first dropPinInCenter in onCreate. refreshGeocoding then stops at the
   * point where it would start a reverse-geocoding request.
   */
  private boolean mGeocodingForbid = false;

  /**
   * True after any change to the address field's text. It is reset when the pin moves or the
   * address pointer is tapped. refreshGeocoding uses it to choose between the not-synchronized
   * pointer and the address pointer.
   */
  private boolean mAddressLineChanged = false;
  /**
   * While true, refreshGeocoding returns at once. onRestoreInstanceState sets it around placing
   * the saved pin, so the refresh runs only after mAddressLineChanged has been restored.
   */
  private boolean mRefreshForbid = false;

  /**
   * Last status reported by the pin overlay; 0 means idle.
   */
  private int mOverlayPrevStatus = 0;

  /**
   * Builds a service with its own single-thread network service, which
   * StandaloneLocationServiceImpl closes together with the service.
   */
  private LocationServiceImpl createLocationService() {
    GeocodeHelper mGeocodeHelper = new GeocodeHelper(getText(R.string.geocode_apikey).toString());
    NetworkServiceImpl mNetwork = new NetworkServiceImpl(1);
    mNetwork.setThreadCount(1);
    return new StandaloneLocationServiceImpl(mGeocodeHelper, mNetwork);
  }

  @Override
  protected boolean isRouteDisplayed() {
    return false;
  }

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    // Window features must be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.pick_location);

    // pick resources
    mMain = (FrameLayout) findViewById(R.id.main);
    mMapView = (MapView) findViewById(R.id.mapview);
    mEditAddress = (TextView) findViewById(R.id.pick_location_address);
    // Fires for programmatic setText as well as typing, so setAddress and the address-pointer tap
    // also mark the line as changed.
    mEditAddress.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        mAddressLineChanged = true;
        refreshGeocoding();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });
    // Consumes both key down and key up for Enter and D-pad center, but searches only on down, so
    // one press gives one search.
    mEditAddress.setOnKeyListener(new View.OnKeyListener() {
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            mSearch.performClick();
          }
          return true;
        }
        return false;
      }
    });
    // The key listener above reads mSearch only when a key event arrives, which is after onCreate
    // has set it.
    mSearch = findViewById(R.id.pick_location_search);
    mSearch.setOnClickListener(new View.OnClickListener() {

      // An empty field drops the pin at the map center instead of geocoding.
      public void onClick(View v) {
        mSoftKeyboardCtrl.hide();
        if (mEditAddress.length() == 0) {
          dropPinInCenter();
        }
        else {
          gotoAddress(mEditAddress.getText().toString());
        }
      }
    });

    mSoftKeyboardCtrl = AndroidUtils.getSoftKeyboardController(mEditAddress);
    mDragPinPointer = (View) findViewById(R.id.map_pointer_drag_pin);
    mAddressPointer = (TextView) findViewById(R.id.map_pointer_use_address);
    mAddressPointer.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        // setText runs the text watcher, which sets mAddressLineChanged to true and refreshes. The
        // flag is reset afterwards. The second refresh then finds the field equal to mGeoAddress
        // and shows the drag-pin hint.
        mEditAddress.setText(mGeoAddress);
        mAddressLineChanged = false;
        refreshGeocoding();
      }
    });
    mNotSynchronizedPointer = (View) findViewById(R.id.map_pointer_not_synchronized);
    initMapControl();
    // initialize
    mMyLocationOverlay = new SafeMyLocationOverlay(this, mMapView);
    // Index 0 puts the my-location overlay first in the list, so it draws beneath the arrow and
    // the pin.
    mMapView.getOverlays().add(0, mMyLocationOverlay);
    mArrowOverlay = new ArrowDirectionOverlay(this);
    mMapView.getOverlays().add(mArrowOverlay);
    mOverlay = new PickLocationOverlay(mMapView);
    mMapView.getOverlays().add(mOverlay);
    // On every pin move, the arrow follows the pin and all three pointer bubbles are re-anchored
    // at it with BOTTOM_CENTER, so they sit above the point. The address then counts as unedited
    // relative to the new pin, and geocoding is refreshed.
    mOverlay.setOnLocationChangedListener(new Callback<GeoPoint>() {
      public void call(String key, GeoPoint val) {
        mArrowOverlay.setLocation(val);
        MapView.LayoutParams lp = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
            MapView.LayoutParams.WRAP_CONTENT, val, MapView.LayoutParams.BOTTOM_CENTER);
        mDragPinPointer.setLayoutParams(lp);
        mAddressPointer.setLayoutParams(lp);
        mNotSynchronizedPointer.setLayoutParams(lp);
        mAddressLineChanged = false;
        refreshGeocoding();
      }
    });
    // Only the change from idle (0) to any other status hides the pointer. A return to 0 shows
    // nothing here; pointers reappear the next time refreshGeocoding runs while the overlay is
    // idle.
    mOverlay.setOnStatusChangedListener(new Callback<Integer>() {
      public void call(String key, Integer val) {
        if (val != mOverlayPrevStatus) {
          if (val != 0 && mOverlayPrevStatus == 0) {
            // hide pointer when the overlay leaves the idle status
            hidePointer(true);
          }
          mOverlayPrevStatus = val;
        }
      }
    });
    mMapMode = new MapModePrefsUtil(mMapView, mMyLocationOverlay, this);
    initPointer();
    // locate
    if (reuseLocationService != null) {
      locationService = reuseLocationService;
      reuseLocationService = null;
    }
    if (locationService == null) {
      locationService = createLocationService();
    }
    // Removed again in onDestroy, before the service is closed or parked.
    locationService.addOpenMyLocationOverlayListener(openMyLocationOverlayListener, true);
    // initialize extras and location; locate the user when no location is given.
    Bundle extras = getIntent().getExtras();
    // Without extras the screen finishes at once; onDestroy still runs with the service created
    // above.
    if (extras == null) {
      finish();
      return;
    }
    // On recreation the pin, address and flags come from onRestoreInstanceState, so the initial
    // placement and locating are skipped.
    if (icicle != null) {
      return;
    }
    String addr = extras.getString(ADDRESS);
    setAddress(addr);
    // Records the passed address as the known address for the pin about to be dropped.
    mGeoAddress = mEditAddress.getText().toString();
    GeoPoint cg = null;
    boolean bZoom = false;
    // With an explicit pin, the map zooms to 13 on it and no locating follows. Otherwise the view
    // uses CENTER_LATITUDE/LONGITUDE (default 0,0) at CENTER_ZOOM_LEVEL (default 13). For example,
    // with CENTER_ZOOM_LEVEL 5 and no pin, the map shows zoom 5, the pin drops at that center, and
    // gotoMyLocation then starts.
    if (extras.containsKey(LATITUDE) && extras.containsKey(LONGITUDE)) {
      cg = new GeoPoint(extras.getInt(LATITUDE), extras.getInt(LONGITUDE));
      bZoom = true;
    }
    else {
      cg = new GeoPoint(extras.getInt(CENTER_LATITUDE, 0), extras.getInt(CENTER_LONGITUDE, 0));
    }
    mMapView.getController().setZoom(bZoom ? 13 : extras.getInt(CENTER_ZOOM_LEVEL, 13));
    mMapView.getController().setCenter(cg);
    // refreshGeocoding finds mGeoPoint still null, so it decides a lookup is needed and stops
    // here. The pin is placed and the drag-pin hint shown while the passed address stays in the
    // field.
    mGeocodingForbid = true;
    dropPinInCenter();
    mGeocodingForbid = false;
    if (!bZoom) {
      gotoMyLocation();
    }
  }

  private void initMapControl() {
    View mapControl = (View) findViewById(R.id.map_control);
    final ZoomControls zoomControls = (ZoomControls) mapControl.findViewById(R.id.map_zoom);
    View showMLBtn = mapControl.findViewById(R.id.map_my_location);
    showMLBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        gotoMyLocation();
      }
    });
    // Reads the zoom level after zooming. Zoom-in stays enabled only below the map's maximum, and
    // zoom-out only above level 1.
    zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        mMapView.getController().zoomIn();
        // Determine whether to enable/disable zoom controls.
        int zoomLevel = mMapView.getZoomLevel();
        zoomControls.setIsZoomInEnabled(zoomLevel < mMapView.getMaxZoomLevel());
        zoomControls.setIsZoomOutEnabled(zoomLevel > 1);
      }
    });

    zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        mMapView.getController().zoomOut();

        // Determine whether to enable/disable zoom controls.
        int zoomLevel = mMapView.getZoomLevel();
        zoomControls.setIsZoomInEnabled(zoomLevel < mMapView.getMaxZoomLevel());
        zoomControls.setIsZoomOutEnabled(zoomLevel > 1);
      }
    });
  }

  @Override
  protected void onDestroy() {
    // When the activity is not finishing, onSaveInstanceState has already unbound both status
    // objects, so the static requests survive for the next instance.
    if (isFinishing()) {
      if (locatingStatus != null) {
        locatingStatus.unbind(this);
      }
      if (geocodingStatus != null) {
        geocodingStatus.unbind(this);
      }
    }
    mMapMode.dispose();
    // Detaching the listener in both branches means a parked service no longer toggles this dead
    // instance's overlay.
    locationService.removeOpenMyLocationOverlayListener(openMyLocationOverlayListener);
    if (isFinishing()) {
      locationService.close(); // close it
    }
    else {
      reuseLocationService = locationService; // keep it.
    }
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Binding applies any result that arrived while no instance was bound. If
    // onRestoreInstanceState already applied it, the static field is null by now.
    if (locatingStatus != null) {
      locatingStatus.bind(this);
    }
    if (geocodingStatus != null) {
      geocodingStatus.bind(this);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    mGeoAddress = savedInstanceState.getString("geoAddress");
    // A point that was never saved is restored as (0,0) rather than null.
    mGeoPoint = new GeoPoint(savedInstanceState.getInt("geoLatitide", 0), savedInstanceState.getInt("geoLongitude", 0));

    Bundle extras = getIntent().getExtras();
    GeoPoint cp = null;
    // The pin comes from the saved state if one was saved, else from the intent's center extras.
    if (savedInstanceState.containsKey("latitude") && savedInstanceState.containsKey("longitude")) {
      cp = new GeoPoint(savedInstanceState.getInt("latitude", 0), savedInstanceState.getInt("longitude", 0));
    }
    else {
      cp = new GeoPoint(extras.getInt(CENTER_LATITUDE, 0), extras.getInt(CENTER_LONGITUDE, 0));
    }
    mRefreshForbid = true;
    mOverlay.setLocation(cp);
    mRefreshForbid = false;
    mAddressLineChanged = savedInstanceState.getBoolean("addressLineChanged", false);
    refreshGeocoding();
    if (locatingStatus != null) {
      locatingStatus.bind(this);
    }
    if (geocodingStatus != null) {
      geocodingStatus.bind(this);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Unbinds first, so a result arriving after this point is held in the status object and
    // applied to the next bound instance.
    if (locatingStatus != null) {
      locatingStatus.unbind(this);
    }
    if (geocodingStatus != null) {
      geocodingStatus.unbind(this);
    }
    super.onSaveInstanceState(outState);
    // locate
    if (mOverlay.location() != null) {
      outState.putInt("latitude", mOverlay.location().getLatitudeE6());
      outState.putInt("longitude", mOverlay.location().getLongitudeE6());
    }
    if (mGeoPoint != null) {
      outState.putInt("geoLatitide", mGeoPoint.getLatitudeE6());
      outState.putInt("geoLongitude", mGeoPoint.getLongitudeE6());
    }
    outState.putString("geoAddress", mGeoAddress);
    outState.putBoolean("addressLineChanged", mAddressLineChanged);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
    // Cancelling discards the pending request and clears the static field, which lets the back key
    // finish the screen again.
    case DLG_LOCATING: {
      final ProgressDialog dlg = new ProgressDialog(this);
      dlg.setMessage(getText(R.string.locate_locating));
      dlg.setIndeterminate(true);
      dlg.setCancelable(true);
      dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          if (locationService != null && locatingStatus != null) {
            locationService.discardMyLocation(locatingStatus);
            locatingStatus = null;
          }
        }
      });
      dialog = dlg;
    }
      break;
    case DLG_LOCATE_ME: {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(R.string.locate_locate_me_message);
      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          gotoMyLocation();
        }
      });
      // The negative button gets AlertDialogs.EMPTY_CLICK_LISTENER.
      builder.setNegativeButton(android.R.string.cancel, AlertDialogs.EMPTY_CLICK_LISTENER);
      dialog = builder.create();
    }
      break;
    case DLG_GEOCODING: {
      final ProgressDialog dlg = new ProgressDialog(this);
      dlg.setMessage(getText(R.string.locate_geocoding));
      dlg.setIndeterminate(true);
      dlg.setCancelable(true);
      dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          if (locationService != null && geocodingStatus != null) {
            // Identifies the request by the field text, which is the string gotoAddress received
            // from the search button.
            locationService.discardLocationByName(mEditAddress.getText().toString(), null, geocodingStatus);
            geocodingStatus = null;
          }
        }
      });
      dialog = dlg;
    }
      break;
    case DLG_GEOCODE_FAIL: {
      dialog = AlertDialogs.msgbox(this, R.string.locate_geocoding_failed, false);
    }
      break;
    case DLG_GEOCODE_NETWORK_FAIL: {
      dialog = AlertDialogs.msgbox(this, R.string.locate_geocoding_network_failed, false);
    }
      break;
    case DLG_LOCATING_FAIL: {
      dialog = AlertDialogs.msgbox(this, R.string.locate_locating_failed, false);
    }
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  /**
   * Receives a device-location result, possibly off the UI thread. It stores the result and a done
   * flag under its lock, so a result that arrives while no activity is bound is applied by the
   * next bind instead.
   */
  static class LocatingStatus implements Callback<GeoPoint> {
    PickLocation activity;
    GeoPoint result;
    boolean done;

    synchronized public void call(String e, GeoPoint val) {
      if (val == null) {
        val = null;
      }
      else if (val.getLatitudeE6() == 0 && val.getLongitudeE6() == 0) {
        val = null;
      }
      result = val;
      done = true;
      if (activity != null) {
        activity.runOnUiThread(new Runnable() {
          public void run() {
            // Unbound meanwhile: the result stays held and the next bind delivers it.
            synchronized (LocatingStatus.this) {
              if (activity == null) {
                return;
              }
            }
            // dismissDialog throws when the dialog was never shown in this instance, for example
            // after recreation or cancel; that case is ignored.
            try {
              activity.dismissDialog(DLG_LOCATING);
            }
            catch (Exception ex) {
            }
            if (result != null) {
              // Clearing mGeoAddress forces refreshGeocoding to reverse-geocode the new fix.
              activity.mGeoAddress = null;
              activity.mGeoPoint = result;
              activity.mMapView.getController().setZoom(13);
              activity.gotoLocation(result, true);
              activity.refreshGeocoding();
            }
            else {
              activity.showDialog(DLG_LOCATING_FAIL);
            }
            // Clears the static field so the back key works again and a new request can start.
            locatingStatus = null;
          }
        });
      }
    }

    /**
     * Applies a result that arrived while unbound.
     */
    synchronized public void bind(PickLocation d) {
      activity = d;
      // If no result has arrived yet, binding only records the activity; call will post to it
      // later.
      if (done) {
        try {
          activity.dismissDialog(DLG_LOCATING);
        }
        catch (Exception ex) {
        }
        if (result != null) {
          activity.mGeoAddress = null;
          activity.mGeoPoint = result;
          activity.mMapView.getController().setZoom(13);
          activity.gotoLocation(result, true);
          activity.refreshGeocoding();
        }
        else {
          activity.showDialog(DLG_LOCATING_FAIL);
        }
        locatingStatus = null;
      }
    }

    synchronized public void unbind(PickLocation d) {
      activity = null;
    }
  }

  /**
   * Receives forward-geocoding results, with the same held-result and bind handling as
   * LocatingStatus. A null array means the request failed and shows the network error; an empty
   * array means no match; otherwise the first placemark is used.
   */
  static class GeocodingStatus implements Callback<Placemark[]> {
    PickLocation activity;
    Placemark[] results;
    String address;
    boolean done;

    synchronized public void call(String key, Placemark[] val) {
      this.results = val;
      this.address = key;
      done = true;
      if (activity != null) {
        activity.runOnUiThread(new Runnable() {
          public void run() {
            // Unbound meanwhile: the results stay held and the next bind delivers them.
            synchronized (GeocodingStatus.this) {
              if (activity == null) {
                return;
              }
            }
            try {
              activity.dismissDialog(DLG_GEOCODING);
            }
            catch (Exception ex) {
            }
            if (results != null && results.length > 0) {
              Placemark v = results[0];
              // The searched text becomes the known address for the placemark's point. After the
              // pin moves there, refreshGeocoding finds the pin equal to mGeoPoint and the field
              // equal to mGeoAddress, so it shows the drag-pin hint without reverse geocoding.
              activity.mGeoAddress = address;
              activity.mGeoPoint = v.fusion().location();
              // Picks a zoom level that fits the placemark's area, passing the current zoom as the
              // fallback.
              int level = MapViewEx.getZoomLevel(activity.mMapView, v.area(), activity.mMapView.getZoomLevel());
              activity.mMapView.getController().setZoom(level);
              activity.gotoLocation(activity.mGeoPoint, true);
              activity.refreshGeocoding();
            }
            else if (results != null) {
              activity.showDialog(DLG_GEOCODE_FAIL);
            }
            else {
              activity.showDialog(DLG_GEOCODE_NETWORK_FAIL);
            }
            geocodingStatus = null;
          }
        });
      }
    }

    synchronized public void bind(PickLocation d) {
      activity = d;
      if (done) {
        try {
          activity.dismissDialog(DLG_GEOCODING);
        }
        catch (Exception ex) {
        }
        if (results != null && results.length > 0) {
          Placemark v = results[0];
          activity.mGeoAddress = address;
          activity.mGeoPoint = v.fusion().location();
          int level = MapViewEx.getZoomLevel(activity.mMapView, v.area(), activity.mMapView.getZoomLevel());
          activity.mMapView.getController().setZoom(level);
          activity.gotoLocation(activity.mGeoPoint, true);
          activity.refreshGeocoding();
        }
        else if (results != null) {
          activity.showDialog(DLG_GEOCODE_FAIL);
        }
        else {
          activity.showDialog(DLG_GEOCODE_NETWORK_FAIL);
        }
        geocodingStatus = null;
      }
    }

    synchronized public void unbind(PickLocation d) {
      activity = null;
    }
  }

  private class StandaloneLocationServiceImpl extends LocationServiceImpl {
    final GeocodeHelper geocodeHelper;
    final NetworkServiceImpl network;

    public StandaloneLocationServiceImpl(GeocodeHelper geocodeHelper, NetworkServiceImpl network) {
      super(PickLocation.this, geocodeHelper, network);
      this.geocodeHelper = geocodeHelper;
      this.network = network;
    }

    /**
     * The isClosed check keeps a repeated close from closing the network service twice.
     */
    @Override
    synchronized public void close() {
      if (!isClosed()) {
        super.close();
        network.close();
      }
    }
  }

  private final Callback<Boolean> openMyLocationOverlayListener = new Callback<Boolean>() {
    public void call(String e, Boolean val) {
      // Enables or disables my-location only when the requested state differs from the current
      // one.
      if (mMyLocationOverlay.isMyLocationEnabled() != val.booleanValue()) {
        if (val) {
          mMyLocationOverlay.enableMyLocation();
        }
        else {
          mMyLocationOverlay.disableMyLocation();
        }
      }
    }
  };

  public void setAddress(String addrLines) {
    // Triggers the text watcher, which marks the line as changed and refreshes geocoding.
    mEditAddress.setText(addrLines);
  }

  public String getAddress() {
    return mEditAddress.getText().toString();
  }

  /**
   * Fade-in listeners make their view visible when the animation starts. Fade-out listeners make
   * it visible at start and GONE at the end, so the view stays visible while it fades even though
   * the caller set it GONE just before starting.
   */
  private void initPointer() {
    mDragPinPointer.setVisibility(View.GONE);
    mAddressPointer.setVisibility(View.GONE);
    mPointerStatus = 0;
    mFadeIn1 = AnimationUtils.loadAnimation(this, R.anim.fade_in);
    mFadeIn1.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationEnd(Animation animation) {
      }

      public void onAnimationRepeat(Animation animation) {
      }

      public void onAnimationStart(Animation animation) {
        mDragPinPointer.setVisibility(View.VISIBLE);
      }
    });
    mFadeIn2 = AnimationUtils.loadAnimation(this, R.anim.fade_in);
    mFadeIn2.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationEnd(Animation animation) {
      }

      public void onAnimationRepeat(Animation animation) {
      }

      public void onAnimationStart(Animation animation) {
        mAddressPointer.setVisibility(View.VISIBLE);
      }
    });
    mFadeIn3 = AnimationUtils.loadAnimation(this, R.anim.fade_in);
    mFadeIn3.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationEnd(Animation animation) {
      }

      public void onAnimationRepeat(Animation animation) {
      }

      public void onAnimationStart(Animation animation) {
        mNotSynchronizedPointer.setVisibility(View.VISIBLE);
      }
    });
    mFadeOut1 = AnimationUtils.loadAnimation(this, R.anim.fade_out);
    mFadeOut1.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationEnd(Animation animation) {
        mDragPinPointer.setVisibility(View.GONE);
      }

      public void onAnimationRepeat(Animation animation) {
      }

      public void onAnimationStart(Animation animation) {
        mDragPinPointer.setVisibility(View.VISIBLE);
      }
    });
    mFadeOut2 = AnimationUtils.loadAnimation(this, R.anim.fade_out);
    mFadeOut2.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationEnd(Animation animation) {
        mAddressPointer.setVisibility(View.GONE);
      }

      public void onAnimationRepeat(Animation animation) {
      }

      public void onAnimationStart(Animation animation) {
        mAddressPointer.setVisibility(View.VISIBLE);
      }
    });
    mFadeOut3 = AnimationUtils.loadAnimation(this, R.anim.fade_out);
    mFadeOut3.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationEnd(Animation animation) {
        mNotSynchronizedPointer.setVisibility(View.GONE);
      }

      public void onAnimationRepeat(Animation animation) {
      }

      public void onAnimationStart(Animation animation) {
        mNotSynchronizedPointer.setVisibility(View.VISIBLE);
      }
    });
  }

  /**
   * Views are set GONE at once. With animation, the fade-out listener shows the view again for the
   * duration of the fade. The state always returns to 0.
   */
  protected void hidePointer(boolean bAnimation) {
    if (mPointerStatus == 0) {
      return;
    }
    if (mPointerStatus == 1) {
      mDragPinPointer.setVisibility(View.GONE);
      if (bAnimation) {
        mDragPinPointer.startAnimation(mFadeOut1);
      }
    }
    if (mPointerStatus == 2) {
      mAddressPointer.setVisibility(View.GONE);
      if (bAnimation) {
        mAddressPointer.startAnimation(mFadeOut2);
      }
    }
    if (mPointerStatus == 3) {
      mNotSynchronizedPointer.setVisibility(View.GONE);
      if (bAnimation) {
        mNotSynchronizedPointer.startAnimation(mFadeOut3);
      }
    }
    mPointerStatus = 0;
  }

  /**
   * Does nothing if the drag-pin hint is already up. Otherwise it fades out whichever pointer is
   * showing and fades the hint in.
   */
  protected void showDragPinPointer() {
    if (mPointerStatus == 1) {
      return;
    }
    if (mPointerStatus == 2) {
      mAddressPointer.setVisibility(View.GONE);
      mAddressPointer.startAnimation(mFadeOut2);
    }
    if (mPointerStatus == 3) {
      mNotSynchronizedPointer.setVisibility(View.GONE);
      mNotSynchronizedPointer.startAnimation(mFadeOut3);
    }
    mDragPinPointer.setVisibility(View.VISIBLE);
    mDragPinPointer.startAnimation(mFadeIn1);
    mPointerStatus = 1;
  }

  protected void showAddressPointer(String addr) {
    // When the address pointer is already up, only its text changes and no fade animation plays.
    if (mPointerStatus == 2) {
      mAddressPointer.setText(addr);
    }
    else {
      if (mPointerStatus == 1) {
        mDragPinPointer.setVisibility(View.GONE);
        mDragPinPointer.startAnimation(mFadeOut1);
      }
      if (mPointerStatus == 3) {
        mNotSynchronizedPointer.setVisibility(View.GONE);
        mNotSynchronizedPointer.startAnimation(mFadeOut3);
      }
      mAddressPointer.setText(addr);
      mAddressPointer.setVisibility(View.VISIBLE);
      mAddressPointer.startAnimation(mFadeIn2);
      mPointerStatus = 2;
    }
  }

  protected void showNotSynchronizedPointer() {
    // intentionally does nothing
  }

  /**
   * Pans the map. When the pin is placed, the overlay's location callback follows and refreshes
   * geocoding.
   */
  public void gotoLocation(GeoPoint g, boolean bPLacePinOverlay) {
    mMapView.getController().animateTo(g);
    if (bPLacePinOverlay) {
      mOverlay.setLocation(g);
    }
  }

  public void dropPinInCenter() {
    // Copies the center coordinates in E6 form into a new GeoPoint.
    int lat = mMapView.getMapCenter().getLatitudeE6();
    int lon = mMapView.getMapCenter().getLongitudeE6();
    GeoPoint g = new GeoPoint(lat, lon);
    gotoLocation(g, true);
    refreshGeocoding();
    showDragPinPointer();
  }

  /**
   * A lookup is needed when no address is known or when the pin differs from mGeoPoint. Otherwise,
   * and only while the overlay is idle, a pointer is chosen. If the field equals the known
   * address, the drag-pin hint shows. If it differs and the user edited it, the not-synchronized
   * pointer shows. If it differs without an edit, the address pointer offers the known address.
   */
  public void refreshGeocoding() {
    if (mOverlay.location() == null || mRefreshForbid) {
      return;
    }
    boolean refreshGeocoding = false;
    if (mGeoAddress == null || mGeoAddress.length() == 0) {
      refreshGeocoding = true;
    }
    else if (!mOverlay.location().equals(mGeoPoint)) { // pin does not match geopoint
      refreshGeocoding = true;
    }
    if (!refreshGeocoding) {
      if (mEditAddress.getText().toString().equals(mGeoAddress)) {
        // address line == most recent geopoint displayed with address
        if (mOverlay.status() == 0) {
          showDragPinPointer();
        }
      }
      else {
        if (mOverlay.status() == 0) {
          if (mAddressLineChanged) {
            showNotSynchronizedPointer();
          }
          else {
            showAddressPointer(mGeoAddress);
          }
        }
      }
      return;
    }
    if (mGeocodingForbid) {
      return;
    }
    // Moving the pin from A to B discards the request for A and requests B. An answer for A that
    // arrives later no longer matches mGeoPoint and is dropped by addressCallback.
    if (mGeoPoint != null) {
      locationService.discardAddressFromLocation(mGeoPoint, addressCallback);
    }
    mGeoAddress = null;
    mGeoPoint = mOverlay.location();
    // A non-null return is an address available at once; it goes through the same callback as an
    // asynchronous answer.
    Address addr = locationService.getAddressFromLocation(mGeoPoint, addressCallback);
    if (addr != null) {
      addressCallback.call(mGeoPoint.toString(), addr);
    }
  }

  /**
   * Accepts an address only when its key equals mGeoPoint.toString(), the point of the latest
   * request. It then stores the address on the UI thread and reruns refreshGeocoding, which now
   * takes the pointer branch.
   */
  protected final Callback<Address> addressCallback = new Callback<Address>() {
    public void call(String key, final Address val) {
      if (key == null) {
        return;
      }
      if (mGeoPoint == null) {
        return;
      }
      if (!key.equals(mGeoPoint.toString())) {
        return;
      }
      runOnUiThread(new Runnable() {
        public void run() {
          mGeoAddress = LocationServiceImpl.getPrivateAddress(val);
          refreshGeocoding();
        }
      });
    }
  };

  public void gotoMyLocation() {
    // With GPS off, a GPS-required alert is shown instead of locating.
    if (!locationService.isGpsEnabled()) {
      AlertDialogs.gpsRequired(this, true);
    }
    else {
      // Order matters. The dialog is shown before bind, so a result applied by bind or call has a
      // dialog to dismiss. A location returned at once is fed straight to call, which on the UI
      // thread runs its posted handler immediately.
      locatingStatus = new LocatingStatus();
      GeoPoint g = locationService.getMyLocation(locatingStatus);
      showDialog(DLG_LOCATING);
      locatingStatus.bind(this);
      if (g != null) {
        locatingStatus.call(null, g);
      }
    }
  }

  public void gotoAddress(String addr) {
    // Same sequence as gotoMyLocation: register the status, show progress, bind, then apply an
    // immediate result.
    geocodingStatus = new GeocodingStatus();
    Placemark[] g = locationService.getLocationByName(addr, null, geocodingStatus);
    showDialog(DLG_GEOCODING);
    geocodingStatus.bind(this);
    if (g != null) {
      geocodingStatus.call(addr, g);
    }
  }

  // menu
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Item ids reuse the string resource ids, which onPrepareOptionsMenu and onOptionsItemSelected
    // look up and switch on.
    menu.add(0, R.string.my_location, 0, R.string.my_location).setIcon(android.R.drawable.ic_menu_mylocation);
    menu.add(0, R.string.toggle_satellite, 0, R.string.toggle_satellite)
        .setIcon(android.R.drawable.ic_menu_mapmode);
    menu.add(0, R.string.revert, 0, R.string.revert).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem m = menu.findItem(R.string.toggle_satellite);
    // The title names the mode the item switches to, not the current one.
    if (mMapView.isSatellite()) {
      m.setTitle(R.string.map_mode);
    }
    else {
      m.setTitle(R.string.satellite_mode);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.string.my_location:
      gotoMyLocation();
      break;
    case R.string.toggle_satellite:
      if (mMapView.isSatellite()) {
        mMapView.setSatellite(false);
      }
      else {
        mMapView.setSatellite(true);
      }
      break;
    case R.string.revert:
      setResult(RESULT_CANCELED);
      finish();
      break;
    default:
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // While a search or locating request is pending, the back press finishes nothing here. With no
    // pin, the result is RESULT_CANCELED.
    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
      if (locatingStatus != null) {
      }
      else if (geocodingStatus != null) {
      }
      else if (mOverlay.location() == null) {
        setResult(RESULT_CANCELED);
        finish();
      }
      else {
        Intent data = getIntent();
        int latitude = 0;
        int longitude = 0;
        // The original point is the passed pin if one was given, else the passed center (default
        // 0,0).
        if (data.hasExtra(LATITUDE) && data.hasExtra(LONGITUDE)) {
          latitude = data.getIntExtra(LATITUDE, 0);
          longitude = data.getIntExtra(LONGITUDE, 0);
        }
        else {
          latitude = data.getIntExtra(CENTER_LATITUDE, 0);
          longitude = data.getIntExtra(CENTER_LONGITUDE, 0);
        }
        // An unmoved pin reports RESULT_CANCELED. Otherwise the pin, zoom and address are written
        // into the launching intent.
        if (mOverlay.location().getLatitudeE6() == latitude && mOverlay.location().getLongitudeE6() == longitude) {
          setResult(RESULT_CANCELED);
        }
        else {
          // The launching intent itself is changed and returned as the result data.
          data.putExtra(LATITUDE, mOverlay.location().getLatitudeE6());
          data.putExtra(LONGITUDE, mOverlay.location().getLongitudeE6());
          data.putExtra(ZOOM_LEVEL, mMapView.getZoomLevel());
          data.putExtra(ADDRESS, getAddress());
          setResult(RESULT_OK, data);
        }
        finish();
      }

    }
    return super.dispatchKeyEvent(event);
  }
}

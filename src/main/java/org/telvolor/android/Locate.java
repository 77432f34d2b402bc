/*
 * Resolves a map position, either the device's own location or the first geocoding match for a
 * typed address, and returns it to the calling activity through setResult before finishing. The
 * starting mode comes from the MODE extra or from saved state. Mode 0 shows a chooser dialog,
 * MY_LOCATION starts a location request, SEARCH_ADDRESS shows the search bar, and GEOCODING starts
 * geocoding. Requests go through the LocationService obtained once the service center binds, and a
 * request made before that is recorded in mDelayedRequest and replayed from serviceConnect.
 * Pending requests live in static status objects so they outlive activity recreation: they are
 * detached in onSaveInstanceState, reattached in onRestoreInstanceState or onResume, and deliver
 * the result on callback or at the next bind.
 */
package org.telvolor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.telvolor.client.Callback;
import org.telvolor.client.Client;
import org.telvolor.client.LocationService;
import org.telvolor.client.ServiceCenter;
import org.telvolor.common.Defs;
import org.telvolor.data.Placemark;
import org.telvolor.utils.AlertDialogs;
import org.telvolor.utils.AndroidUtils;
import org.telvolor.utils.ServiceCenterConnector;

public class Locate extends Activity implements Client {
	/**
	 * Values for the MODE extra. A missing extra reads as 0, which means the user is asked to
	 * choose.
	 */
	public static final int MY_LOCATION = 1;
	public static final int SEARCH_ADDRESS = 2;
	public static final int GEOCODING = 3;
    /**
     * Ids for showDialog and onCreateDialog. Every failure dialog finishes the activity when
     * dismissed, so the caller gets no result.
     */
    private static final int DLG_SELECT = 1;
    private static final int DLG_GEOCODING = 2;
    private static final int DLG_GEOCODE_FAIL = 3;
    private static final int DLG_GEOCODE_NETWORK_FAIL = 4;
    private static final int DLG_LOCATING = 5;
    private static final int DLG_LOCATING_FAIL = 6;
    private static final int DLG_GPS_REQUIRED = 7;

	/**
	 * Keys used both for the incoming intent and for the result intent. LATITUDE and LONGITUDE
	 * carry E6 integers, for example 48.858 degrees becomes 48858000.
	 */
	public static final String MODE = "mode";
	public static final String ADDRESS = "address";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String PLACEMARK = "placemark";
	
	/**
	 * These are static so a request started by one instance survives recreation of the activity.
	 * Null means nothing is pending, which onCreate checks so it does not start a second request.
	 */
	static LocatingStatus locatingStatus = null;
	static GeocodingStatus geocodingStatus = null;
	
	protected View mRoot;
	protected View mEmptyBg;
	protected View mSearchBar;
	protected TextView mSearchText;
	protected View mSearchBtn;
	protected String mAddress;
	protected int mMode;
	private LocationService locationService;
	/**
	 * 1 means a pending my-location request and 2 means a pending address lookup. serviceConnect
	 * replays the request once locationService is available.
	 */
	private int mDelayedRequest;
	private final ServiceCenterConnector mConnection = new ServiceCenterConnector();

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        
        setContentView(R.layout.locate);
        
        mRoot = findViewById(R.id.main);
        mSearchBar = findViewById(R.id.search_bar);
        mSearchText = (TextView)findViewById(R.id.search_src_text);

		// Enter or D-pad center on key down acts like the search button. Returning true consumes
		// the key so the text field does not also handle it.
		mSearchText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean processed = false;
           		if (event.getAction() == KeyEvent.ACTION_DOWN &&
       					(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
           			mSearchBtn.performClick();
           			processed = true;
       			}
               return processed;
			}
       	});
		// The field is declared at the end of the class. It must be set here, before the search
		// button or gotoSearchAddress use it.
		mSoftKeyboardCtrl = AndroidUtils.getSoftKeyboardController(mSearchText);
                
        // The key listener above reads mSearchBtn only when a key arrives, which is after onCreate
        // has assigned it here.
        mSearchBtn = findViewById(R.id.search_go_btn);
        mSearchBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSoftKeyboardCtrl.hide();

				String address = mSearchText.getText().toString();
				gotoAddress(address);
				// Hides the search bar so only the geocoding progress dialog is visible while the
				// lookup runs.
				mRoot.setVisibility(View.GONE);
			}
        });
        
        mEmptyBg = findViewById(R.id.search_empty_bg);
        // Tapping outside the search bar finishes the activity without setting a result.
        mEmptyBg.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		finish();
        	}
        });
        
        // The search bar stays hidden until gotoSearchAddress shows it.
        mRoot.setVisibility(View.GONE);
		// A fresh launch reads the intent, and a recreated instance reads the bundle written by
		// onSaveInstanceState, so the mode and the typed address survive rotation.
		if (savedInstanceState == null) {
			Intent i = this.getIntent();
			mMode = i.getIntExtra(MODE, 0);
			mAddress = i.getStringExtra(ADDRESS);
		} else {
			mMode = savedInstanceState.getInt(MODE, 0);
			mAddress = savedInstanceState.getString(ADDRESS);
		}

		if (mMode == 0) {
			// Only on a fresh start. On recreation the managed dialog is restored by the Activity
			// framework.
			if (savedInstanceState == null) showDialog(DLG_SELECT);
		} else if (mMode == MY_LOCATION) {
			// A non-null status means the previous instance already started this request.
			// onRestoreInstanceState rebinds it instead of starting it again.
			if (locatingStatus == null) {
				gotoMyLocation();
			}
		} else if (mMode == SEARCH_ADDRESS) {
			// The views are new after recreation, so the search bar has to be shown again.
			gotoSearchAddress();
		} else if (mMode == GEOCODING) {
			if (geocodingStatus == null) {
				gotoAddress(mAddress);
			}
		}

		// Registers this activity as a Client before binding, so that serviceConnect reaches it
		// and can replay a delayed request.
		mConnection.add(this);
		bindService(new Intent(Defs.SERVICE), mConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Only a real finish detaches the locating request here. On recreation,
		// onSaveInstanceState has already detached it.
		if (isFinishing()) {
			if (locatingStatus != null) {
				locatingStatus.unbind(this);
			}
		}

		// Clears locationService through serviceDisconnect before unbinding, so no later code uses
		// a service that is going away.
		mConnection.serviceDisconnect();
		unbindService(mConnection);

		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session opened here is closed in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dlg;
    	ProgressDialog progress;
    	
    	switch (id) {
    	case DLG_SELECT: {
    		AlertDialog.Builder d = new AlertDialog.Builder(this);
    		d.setTitle(R.string.go_to);
    		
    		// The list order matters: position 0 is my location and position 1 is address search,
    		// matching the cases in the click handler.
    		ArrayList<Map<String,Object>> data = new ArrayList<Map<String,Object>>(2);
    		
    		Map<String,Object> item = new HashMap<String,Object>(2);
    		item.put("label", this.getText(R.string.my_location));
			item.put("icon", android.R.drawable.ic_menu_mylocation);
    		data.add(item);
    		
    		item = new HashMap<String,Object>(2);
    		item.put("label", this.getText(R.string.search_address));
			item.put("icon", android.R.drawable.ic_menu_search);
    		data.add(item);

    		// Binds each item's "label" to text1 and its "icon" drawable resource to the image
    		// view.
    		SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.icon_list_item,
    				new String[] {"label", "icon"}, new int[] { android.R.id.text1, R.id.image });
    		d.setAdapter(adapter, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						gotoMyLocation();
						break;
					case 1:
						gotoSearchAddress();
						break;
					}	
				}
    		});
    		
    		// Backing out of the chooser finishes the activity without a result.
    		d.setOnCancelListener(new DialogInterface.OnCancelListener(){
    			public void onCancel(DialogInterface dialog) {
    				finish();
    			}
    		});

    		// Consumes only the search key, so it cannot dismiss or trigger anything. Every other
    		// key is handled normally.
    		d.setOnKeyListener(new DialogInterface.OnKeyListener(){
        	    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        	        return (keyCode == KeyEvent.KEYCODE_SEARCH);
        	    }
        	});
    		
    		dlg = d.create();
    		break;
    	}

    	case DLG_GEOCODING:
    		progress = new ProgressDialog(this);
    		dlg = progress;
    		progress.setMessage(getText(R.string.locate_geocoding));
    		progress.setIndeterminate(true);
    		progress.setCancelable(true);
    		// Cancelling tells the service to drop the lookup, detaches the status and clears the
    		// static, so a later instance starts fresh. It then finishes without a result.
    		progress.setOnCancelListener(new DialogInterface.OnCancelListener(){
    			public void onCancel(DialogInterface dialog) {
    				if (locationService != null && geocodingStatus != null) {
    					locationService.discardLocationByName(mAddress, null, geocodingStatus);
    				}
    				if (geocodingStatus != null) geocodingStatus.unbind(Locate.this);
    				geocodingStatus = null;
    				finish();
    			}
    		});
    		break;
    		
    	case DLG_GEOCODE_FAIL:
    		dlg = AlertDialogs.msgbox(this, R.string.locate_geocoding_failed, false);
    		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
        		public void onDismiss(DialogInterface dialog) {
        			finish();
        		}
    		});
    		break;
    		
    	case DLG_GEOCODE_NETWORK_FAIL:
    		dlg = AlertDialogs.msgbox(this, R.string.locate_geocoding_network_failed, false);
    		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
        		public void onDismiss(DialogInterface dialog) {
        			finish();
        		}
    		});
    		break;
    		
    	// Same cancel pattern as geocoding, but for the my-location request.
    	case DLG_LOCATING:
    		progress = new ProgressDialog(this);
    		dlg = progress;
    		progress.setMessage(getText(R.string.locate_locating));
    		progress.setIndeterminate(true);
    		progress.setCancelable(true);
    		progress.setOnCancelListener(new DialogInterface.OnCancelListener(){
    			public void onCancel(DialogInterface dialog) {
    				if (locationService != null && locatingStatus != null) {
    					locationService.discardMyLocation(locatingStatus);
    				}
    				if (locatingStatus != null) locatingStatus.unbind(Locate.this);
    				locatingStatus = null;
    				finish();
    			}
    		});
    		break;

    	case DLG_LOCATING_FAIL:
    		dlg = AlertDialogs.msgbox(this, R.string.locate_locating_failed, false);
    		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
        		public void onDismiss(DialogInterface dialog) {
        			finish();
        		}
    		});
    		break;

    	// Shown when gotoMyLocation finds GPS disabled. Dismissing it ends the activity.
    	case DLG_GPS_REQUIRED:
    		dlg = AlertDialogs.gpsRequired(this, false);
    		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
        		public void onDismiss(DialogInterface dialog) {
        			finish();
        		}
    		});
    		break;

    	default:
    		dlg = super.onCreateDialog(id);
    	}

    	return dlg;
    }
    
	public void gotoMyLocation() {
		// The service is not bound yet, so the request is only remembered. serviceConnect calls
		// this method again.
		if (locationService == null) { 
			mDelayedRequest = 1;
		} else {
			// GPS must be enabled before any location request is started.
			if (!locationService.isGpsEnabled()) {
				showDialog(DLG_GPS_REQUIRED);
				return;
			}
			
			mMode = MY_LOCATION;
			// The status is created first so the service has a callback. The dialog is shown
			// before bind, so a result that arrived in the meantime is handled by bind, which
			// dismisses the dialog.
			locatingStatus = new LocatingStatus();
	        GeoPoint g = locationService.getMyLocation(locatingStatus);
	        showDialog(DLG_LOCATING);
	        locatingStatus.bind(this);
	        // getMyLocation may return a point at once. That point is fed through the same
	        // callback path, and on the UI thread runOnUiThread runs the delivery immediately.
	        if (g != null) locatingStatus.call(null, g);
	        FlurryAgent.onEvent("locate.myLocation");
		}
    }
    
    public void gotoSearchAddress() {
    	mMode = SEARCH_ADDRESS;
    	mRoot.setVisibility(View.VISIBLE);
    	// Prefills the field with the last address, so a retry after a recreation keeps the text.
    	mSearchText.setText(mAddress);
		mSearchText.requestFocus();
		mSoftKeyboardCtrl.show();       
		FlurryAgent.onEvent("locate.search");
    }

    public void gotoAddress(String address) {
		if (locationService == null) {
			mAddress = address;
			// Stores the address now so that serviceConnect can replay the lookup with it.
			mDelayedRequest = 2;	// GotoAddress
		} else {
			mMode = GEOCODING;
			mAddress = address;
			// Same order as gotoMyLocation: status, request, dialog, bind, then an immediate call
			// if the service already returned placemarks.
			geocodingStatus = new GeocodingStatus();
	        Placemark[] g = locationService.getLocationByName(address, null, geocodingStatus);
	        showDialog(DLG_GEOCODING);
	        geocodingStatus.bind(this);
	        if (g != null) geocodingStatus.call(address, g);
	        Map<String,String> p = new HashMap<String,String>(1);
	        p.put("address", address);
	        FlurryAgent.onEvent("locate.doSearch", p);
		}
    }
    
	//--------------------------------------------
	//    Service connection
	//--------------------------------------------
	public void serviceConnect(ServiceCenter services) {
		// Replays a request made before the connection existed. With 0 nothing happens, and the
		// activity waits for the user.
		locationService = services.getLocationService();
		
		switch (mDelayedRequest) {
		case 1:		// My location
			gotoMyLocation();
			break;
			
		case 2:		// GotoAddress
			gotoAddress(mAddress);
			break;
		}
	}

	public void serviceDisconnect() {
		locationService = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reattaches any pending request. bind delivers a result that arrived while the activity
		// was detached.
		if (locatingStatus != null) locatingStatus.bind(this);
		if (geocodingStatus != null) geocodingStatus.bind(this);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Rebinds earlier than onResume. Binding twice is harmless because bind only stores the
		// activity, and the first delivery clears the static.
		if (locatingStatus != null) locatingStatus.bind(this);
		if (geocodingStatus != null) geocodingStatus.bind(this);
	}

	/**
	 * The request is detached before the old instance goes away and is reattached in
	 * onRestoreInstanceState or onResume. This keeps results from being delivered to a dead
	 * activity.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (locatingStatus != null) locatingStatus.unbind(this);
		if (geocodingStatus != null) geocodingStatus.unbind(this);
		super.onSaveInstanceState(outState);
		// Read back by onCreate when the activity is recreated.
		outState.putInt(MODE, mMode);
		outState.putString(ADDRESS, mAddress);
	}
	

	
	//--------------------------------------------
	//    Locating request
	//--------------------------------------------
	static class LocatingStatus implements Callback<GeoPoint> {
		/**
		 * activity is null while detached. done together with result keeps an outcome until some
		 * instance binds.
		 */
		Locate activity;
		GeoPoint result;
		boolean done;

		public synchronized void call(String key, GeoPoint val) {
			// A missing point or exactly 0,0 counts as a failure. For example, latitude 0 and
			// longitude 0 lead to DLG_LOCATING_FAIL instead of a result.
			if (val == null || (val.getLatitudeE6() == 0 && val.getLongitudeE6() == 0)) {
				val = null;
			}
			result = val;
			done = true;
			if (activity != null) {
				// The callback may come from a non-UI thread, and dialogs and finish must run on
				// the UI thread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// If unbound meanwhile, the next bind() delivers the stored result.
						if (activity == null) return;
						// dismissDialog throws if this instance never showed the dialog, so the
						// exception is ignored.
						try {
							activity.dismissDialog(DLG_LOCATING);
						} catch (Exception e) {
						}
						if (result != null) {
							// The launching intent is reused as the result, with the mode and the
							// E6 coordinates added.
							Intent i = activity.getIntent();
				    		i.putExtra(Locate.MODE, activity.mMode);
				    		i.putExtra(Locate.LATITUDE, result.getLatitudeE6());
				    		i.putExtra(Locate.LONGITUDE, result.getLongitudeE6());
				    		activity.setResult(RESULT_OK, i);
				    		activity.finish();
						} else {
							activity.showDialog(DLG_LOCATING_FAIL);
						}
						// Clears the static so a new instance does not think a request is still
						// pending.
						locatingStatus = null;
					}
				});
			}
		}

		public synchronized void bind(Locate activity) {
			this.activity = activity;
			
			// When the callback came while detached, the stored outcome is delivered here, through
			// the same steps as in call.
			if (done) {
				try {
					activity.dismissDialog(DLG_LOCATING);
				} catch (Exception e) {
				}
				if (result != null) {
					Intent i = activity.getIntent();
		    		i.putExtra(Locate.MODE, activity.mMode);
		    		i.putExtra(Locate.LATITUDE, result.getLatitudeE6());
		    		i.putExtra(Locate.LONGITUDE, result.getLongitudeE6());
		    		activity.setResult(RESULT_OK, i);
		    		activity.finish();
				} else {
					activity.showDialog(DLG_LOCATING_FAIL);
				}
				locatingStatus = null;
			}
		}
		
		public synchronized void unbind(Locate activity) {
			// Detaches whatever activity is bound. The argument is not checked.
			this.activity = null;
		}
	}

	//--------------------------------------------
	//    Geocoding request
	//--------------------------------------------
	static class GeocodingStatus implements Callback<Placemark[]> {
		Locate activity;
		Placemark[] results;
		boolean done;

		/**
		 * A null array is treated as a network failure and an empty array as "no match". Both set
		 * done, so a later bind can report them.
		 */
		public synchronized void call(String key, Placemark[] val) {
			results = val;
			done = true;
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// If unbound meanwhile, the next bind() delivers the stored result.
						if (activity == null) return;
						try {
							activity.dismissDialog(DLG_GEOCODING);
						} catch (Exception e) {
						}
						// Only the first placemark is returned. Coordinates are added only when it
						// has a location, while ADDRESS and PLACEMARK are added either way.
						if (results != null && results.length > 0) {
				    		Placemark p = results[0];
				    		Intent i = activity.getIntent();
				    		i.putExtra(Locate.MODE, activity.mMode);
				    		i.putExtra(Locate.ADDRESS, activity.mAddress);
				    		if (p.location() != null) {
					    		i.putExtra(Locate.LATITUDE, p.location().getLatitudeE6());
					    		i.putExtra(Locate.LONGITUDE, p.location().getLongitudeE6());
				    		}
				    		i.putExtra(PLACEMARK, p);
				    		activity.setResult(RESULT_OK, i);
				    		activity.finish();
						} else if (results != null) {
				    		activity.showDialog(DLG_GEOCODE_FAIL);
						} else {
				    		activity.showDialog(DLG_GEOCODE_NETWORK_FAIL);
						}
						geocodingStatus = null;
					}
				});
			}
		}
	
		public synchronized void bind(Locate activity) {
			this.activity = activity;
			
			if (done) {
				try {
					activity.dismissDialog(DLG_GEOCODING);
				} catch (Exception e) {
				}
				// Same decision as in call, for a result that arrived while no activity was bound.
				if (results != null && results.length > 0) {
		    		Placemark p = results[0];
		    		Intent i = activity.getIntent();
		    		i.putExtra(Locate.MODE, activity.mMode);
		    		i.putExtra(Locate.ADDRESS, activity.mAddress);
		    		if (p.location() != null) {
			    		i.putExtra(Locate.LATITUDE, p.location().getLatitudeE6());
			    		i.putExtra(Locate.LONGITUDE, p.location().getLongitudeE6());
		    		}
		    		i.putExtra(PLACEMARK, p);
		    		activity.setResult(RESULT_OK, i);
		    		activity.finish();
				} else if (results != null) {
		    		activity.showDialog(DLG_GEOCODE_FAIL);
				} else {
		    		activity.showDialog(DLG_GEOCODE_NETWORK_FAIL);
				}
				geocodingStatus = null;
			}
		}
		
		/**
		 * Detaches the activity so a later call only stores the result.
		 */
		public synchronized void unbind(Locate activity) {
			this.activity = null;
		}
	}
	
    //--------------------------------------------------------------
    //		Inhibit search key
    //--------------------------------------------------------------
	@Override
	public boolean onSearchRequested() {
        // Returning false suppresses the system search UI while this activity is in front.
        return false;	// Doesn't allow search
    }


    
    //--------------------------------------------------------------
    //		Soft-Keyboard Controller (for Search Box)
    //--------------------------------------------------------------
    private AndroidUtils.SoftKeyboardController mSoftKeyboardCtrl;
}

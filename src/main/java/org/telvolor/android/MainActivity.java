/*
 * Runs the main map screen. It restores the last map position and wires a set of Client objects
 * into a ServiceCenterConnector that binds to the background service; each client takes its
 * service in serviceConnect, and a request made before that is stored in a delayed field and
 * replayed on connect. Share-URL locates and my-location lookups run through LocateStatus and
 * MyLocationStatus objects held in static fields, so they outlive the activity instance.
 * onSaveInstanceState and a finishing onDestroy unbind them, and onResume and
 * onRestoreInstanceState bind them again. Results from child activities come back through
 * onActivityResult, keyed by string resource ids used as request codes.
 */
package org.telvolor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import org.telvolor.client.AccountService;
import org.telvolor.client.Callback;
import org.telvolor.client.CategoryService;
import org.telvolor.client.Client;
import org.telvolor.client.GreetingCardService;
import org.telvolor.client.LocationService;
import org.telvolor.client.NetworkService;
import org.telvolor.client.ServiceCenter;
import org.telvolor.client.TileService;
import org.telvolor.client.UserDataCenter;
import org.telvolor.client.impl.NetworkRunnable;
import org.telvolor.client.impl.NetworkServiceImpl;
import org.telvolor.client.impl.ServiceCenterImpl;
import org.telvolor.client.impl.TileServiceImpl;
import org.telvolor.common.CategoryBar;
import org.telvolor.common.Config;
import org.telvolor.common.Defs;
import org.telvolor.common.FeaturedGalleryController;
import org.telvolor.data.Area;
import org.telvolor.data.CardInfo;
import org.telvolor.data.Pebble;
import org.telvolor.data.Placemark;
import org.telvolor.data.Tile;
import org.telvolor.data.TileArea;
import org.telvolor.data.TilePebbles;
import org.telvolor.maps.MapViewEx;
import org.telvolor.maps.PointerController;
import org.telvolor.maps.SafeMyLocationOverlay;
import org.telvolor.net.PebbleServer;
import org.telvolor.utils.AlertDialogs;
import org.telvolor.utils.AndroidUtils;
import org.telvolor.utils.CrashReport;
import org.telvolor.utils.MapModePrefsUtil;
import org.telvolor.utils.NetworkStatusAlertHelper;
import org.telvolor.utils.ServiceCenterConnector;
import org.telvolor.utils.ShareUrlHelper;
import org.telvolor.youtube.YoutubeHelper;
import org.apache.http.client.HttpClient;

/**
 * Main window
 */
public class MainActivity extends MapActivity
{
	/**
	 * Tag for the warnings MapClient logs when it drops a map area.
	 */
	private final static String LOG_TAG = "pebkit";

	/**
	 * Map view found in onCreate; the clients, status callbacks and child-activity results below
	 * mostly drive it through getController2().
	 */
	public MapViewEx mMap;
	public PointerController mPointerController;
	/**
	 * Created in onCreate and inserted below the pin overlay; MyLocationClient.call switches it on
	 * and off.
	 */
	private MyLocationOverlay mMyLocationOverlay;

	/**
	 * true once the zoom and list controls of the map have been set up.
	 */
	private boolean mMapControlInited;
	/**
	 * Built in onCreate from the map and my-location overlay, and disposed in onDestroy.
	 */
	private MapModePrefsUtil mMapMode;
	/**
	 * Every client in this class is added to this connector, and the connector is passed to
	 * bindService and unbindService. Its serviceCenter() is checked for null before use wherever
	 * services are reached directly.
	 */
	public final ServiceCenterConnector mConnection = new ServiceCenterConnector();
	/**
	 * The "preferences" file. It holds the saved map center and zoom, versionCode, the featured
	 * gallery flag, dataRefresh and crash-report settings.
	 */
	private SharedPreferences mPreference;
	private ViewGroup mRoot;
	private CategoryBar mCategoryBar;
	private FeaturedGalleryController mFeaturedController;
	/**
	 * Set in onCreate when the stored versionCode differs from the installed one; welcomeClient
	 * reads it on connect.
	 */
	private boolean mShowWelcome;
	/**
	 * True only when the stored versionCode was non-zero, meaning an earlier install rather than a
	 * first run.
	 */
	private boolean mIsUpgrade;

	/**
	 * Created in onCreate and closed in onDestroy.
	 */
	private NetworkStatusAlertHelper mNetworkStatusAlertHelper;

	/**
	 * Shows the first-run dialogs only after services connect. onCreateDialog checks the account
	 * service for DLG_WELCOME to decide whether to offer a login button, and this timing lets that
	 * check see a connected service. An upgrade shows what's new instead of the welcome dialog.
	 */
	private final Client welcomeClient = new Client() {

		@Override
		public void serviceDisconnect() {
		}

		@Override
		public void serviceConnect(ServiceCenter services) {
			if (mIsUpgrade) {
				showDialog(DLG_WHATS_NEW);
			}
			else if (mShowWelcome) {
				showDialog(DLG_WELCOME);
			}
		}
	};

	/**
	 * Decodes the shid of a greeting card and hands its tile, category and uuid to
	 * shareLocateClient.locate. Any decoding or locate exception is swallowed, so a bad card does
	 * nothing.
	 */
	private final Callback<CardInfo> cardListener = new Callback<CardInfo>() {
		@Override
		public void call(String key, CardInfo val) {
			try {
				Pebble p = ShareUrlHelper.decodeShid(val.shid());
				shareLocateClient.locate(p.tileId(), p.categoryId(), p.uuid());
			}
			catch (Exception e) {
				// ignore
			}
		}
	};

	/**
	 * Registers cardListener as the goto listener while connected and clears it on disconnect, so
	 * the card service does not keep calling into a torn-down activity.
	 */
	private final Client cardClient = new Client() {
		GreetingCardService service;

		@Override
		public void serviceDisconnect() {
			service.setGotoListener(null);
		}

		@Override
		public void serviceConnect(ServiceCenter services) {
			service = services.getGreetingCardService();
			service.setGotoListener(cardListener);
		}
	};

	private final MapClient mapClient = new MapClient();

	/**
	 * Links the map and the tile service in both directions. Map moves are forwarded as moveTo
	 * calls, and tile data changes trigger a redraw.
	 */
	private class MapClient implements Client
	{
		ServiceCenter serviceCenter;
		Callback<TileArea> tileServiceListener;
		Callback<Integer> mapListener;

		@Override
		public void serviceConnect(ServiceCenter services) {
			serviceCenter = services;
			tileServiceListener = new Callback<TileArea>() {
				@Override
				public void call(String key, TileArea val) {
					// postInvalidate may be called from any thread, so the redraw works whichever
					// thread the tile service notifies on.
					mMap.postInvalidate();
				}
			};
			serviceCenter.getTileService().addOnDataChangedListener(tileServiceListener, false);

			mapListener = new Callback<Integer>() {
				// The controller is captured once, when the listener is built in serviceConnect.
				MapViewEx.Controller2 controller = mMap.getController2();

				@Override
				public void call(String key, Integer val) {
					Area a = controller.getArea();
					// An area less than 2 units high is logged and dropped, so the tile service
					// never gets a degenerate area.
					if (a.height() < 2) {
						Log.w(LOG_TAG, "MainActivity.MapClient, Projection bug, ignored");
						Log.w(LOG_TAG, a.toString());
					}
					else {
						TileArea ta = controller.getTileArea();
						int zoomLevel = controller.getZoom();
						// map move flags: bit 0 means the move is complete, bits 1-3 that it is in progress
						int status;
						// Bit 0 wins over the others. For example, val 1 or 3 gives status 2, val
						// 4 gives 1 because 4 & 0xe is non-zero, and val 0 or 16 gives 0.
						if ((val & 1) != 0) {
							status = 2;
						}
						else if ((val & 0xe) != 0) {
							status = 1;
						}
						else {
							status = 0;
						}
						// Sends the visible tile area, the current zoom and the move status.
						serviceCenter.getTileService().moveTo(ta, zoomLevel, status);
					}
				}
			};
			mMap.mapChangedListener.addOnDataChangedListener(mapListener, false);
		}

		@Override
		public void serviceDisconnect() {
			// Removes both listeners that serviceConnect added, so the callbacks stop once the
			// service center is gone.
			serviceCenter.getTileService().removeOnDataChangedListener(tileServiceListener);
			mMap.mapChangedListener.removeOnDataChangedListener(mapListener);
			serviceCenter = null;
		}
	}

	final MyLocationClient myLocationClient = new MyLocationClient();

	/**
	 * Handles the "go to my location" request and follows the service's open-overlay flag, to
	 * which it answers by switching the overlay.
	 */
	class MyLocationClient implements Client, Callback<Boolean>
	{
		/**
		 * Null until the service connects and again after it disconnects; gotoMyLocation tests it
		 * to decide whether to defer.
		 */
		private LocationService locationService;
		private boolean requestDelayed;

		private MyLocationClient() {
		}

		/**
		 * Has four outcomes. With no service yet the request is deferred, and with GPS off a
		 * GPS-required alert is shown. If no lookup is running, a new one starts. If a lookup is
		 * already pending in the static myLocationStatus, the call does nothing, so repeated taps
		 * never start a second lookup.
		 */
		public void gotoMyLocation() {
			if (locationService == null) {
				requestDelayed = true;
			}
			else if (!locationService.isGpsEnabled()) {
				AlertDialogs.gpsRequired(MainActivity.this, true);
			}
			else if (myLocationStatus == null) {
				myLocationStatus = new MyLocationStatus();
				// May return a location at once. It is fed to the status after bind, so the map
				// moves without waiting for the callback.
				GeoPoint g = locationService.getMyLocation(myLocationStatus);
				// Bind comes first so the status has an activity to post to. If the callback
				// already stored a result from another thread, bind delivers it itself.
				myLocationStatus.bind(MainActivity.this);
				if (g != null) myLocationStatus.call(null, g);
				Toast.makeText(MainActivity.this, R.string.locate_locating, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void serviceConnect(ServiceCenter services) {
			locationService = services.getLocationService();
			// The startup option acts only for a launcher (ACTION_MAIN) intent and only once per
			// intent. The extra marks the intent so a recreated activity, which gets the same
			// intent, does not jump again.
			if (mPreference != null && mPreference.getBoolean("myLocationOnStartup", false)) {
				Intent intent = getIntent();
				if (Intent.ACTION_MAIN.equals(intent.getAction()) &&
						!intent.getBooleanExtra("myLocationRequested", false)) {
					gotoMyLocation();
					intent.putExtra("myLocationRequested", true);
				}
			}
			locationService.addOpenMyLocationOverlayListener(this, false);
			// Replays a gotoMyLocation call made before the service was available.
			if (requestDelayed) {
				gotoMyLocation();
			}
		}

		@Override
		public void serviceDisconnect() {
			locationService.removeOpenMyLocationOverlayListener(this);
			locationService = null;
		}

		/**
		 * Zooms in to at least 13 before animating to the point. For example, zoom 10 becomes 13
		 * and zoom 15 is left alone.
		 */
		public void locationRetrieved(GeoPoint g) {
			if (mMap.getController2().getZoom() < 13) {
				mMap.getController2().setZoom(13);
			}
			mMap.getController2().animateTo(g);
		}

		/**
		 * Enables or disables the overlay only when its current state differs from the requested
		 * one.
		 */
		@Override
		public void call(String key, Boolean val) {
			if (mMyLocationOverlay.isMyLocationEnabled() != val) {
				if (val) {
					mMyLocationOverlay.enableMyLocation();
				}
				else {
					mMyLocationOverlay.disableMyLocation();
				}
			}
		}
	}

	/**
	 * Static nested class, so a lookup keeps no fixed tie to one activity instance. The activity
	 * is attached with bind and detached with unbind, and the pending instance lives in
	 * MainActivity.myLocationStatus.
	 */
	static class MyLocationStatus implements Callback<GeoPoint>
	{
		MainActivity activity;
		GeoPoint result;

		@Override
		public void call(String key, GeoPoint val) {
			// A null location is ignored. The result is stored first so that, if no activity is
			// bound now, a later bind can still deliver it.
			if (val != null) {
				this.result = val;
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// Rechecked on the UI thread because unbind may run between posting
							// and running.
							if (activity == null) return;
							activity.myLocationClient.locationRetrieved(result);
							// Clears the static field, which ends the lookup and lets
							// gotoMyLocation start a new one.
							MainActivity.myLocationStatus = null;
						}
					});
				}
			}
		}

		/**
		 * Delivers a result that arrived while unbound and ends the lookup; with no result yet it
		 * only attaches the activity.
		 */
		public synchronized void bind(MainActivity d) {
			activity = d;
			if (result != null) {
				activity.myLocationClient.locationRetrieved(result);
				MainActivity.myLocationStatus = null;
			}
		}

		public synchronized void unbind(MainActivity d) {
			activity = null;
		}
	}

	/**
	 * Data refresh support
	 */
	private class RefreshClient implements Client
	{
		/**
		 * Null when disconnected; refresh then shows "service not available".
		 */
		private TileService tileService;

		/**
		 * Returns true only when the service exists and accepts the refresh, and shows a toast for
		 * each failure case. The refresh menu item clears the selected pebble only on true.
		 */
		public boolean refresh() {
			boolean refreshed = false;
			if (tileService == null) {
				Toast.makeText(MainActivity.this, R.string.err_service_not_available, Toast.LENGTH_SHORT).show();
			}
			else if (!tileService.refresh()) {
				Toast.makeText(MainActivity.this, R.string.err_refresh_reject, Toast.LENGTH_SHORT).show();
			}
			else {
				refreshed = true;
			}
			return refreshed;
		}

		@Override
		public void serviceConnect(ServiceCenter services) {
			tileService = services.getTileService();
		}

		@Override
		public void serviceDisconnect() {
			tileService = null;
		}
	}

	private final RefreshClient refreshClient = new RefreshClient();

	/**
	 * Share URL locate support
	 * <p/>
	 * Looks up the shared pebble among the favourites first, otherwise queries the server as a network task and
	 * reports the outcome through the LocateStatus.
	 */
	class ShareLocateClient implements Client, NetworkRunnable
	{
		/**
		 * This reference and the next three are all cleared on disconnect, which makes locate and
		 * locateTarget defer their work.
		 */
		private TileService tileService;
		private UserDataCenter userDataCenter;
		/**
		 * Kept only when the service is NetworkServiceImpl, otherwise null. With null, locate
		 * never queues a server lookup.
		 */
		private NetworkServiceImpl networkService;
		private PebbleServer pebbleServer;

		/**
		 * The lookup key built by the last locate call. run reads it on the network side and a
		 * deferred locate replays it.
		 */
		private Pebble target;
		private boolean requestDelayed;

		/**
		 * Arguments of a locateTarget call made before connect; requestDelayed2 marks that they
		 * are pending.
		 */
		private Pebble delayedTarget;
		private int delayedZoom;
		private boolean delayedSpecial;
		private boolean requestDelayed2;

		private ShareLocateClient() {
		}

		@Override
		public void serviceConnect(ServiceCenter services) {
			tileService = services.getTileService();
			userDataCenter = services.getUserDataCenter();
			// Both the network service and the pebble server need the concrete implementation
			// types; any other service center leaves them null.
			networkService = services.getNetworkService() instanceof NetworkServiceImpl
					? (NetworkServiceImpl) services.getNetworkService() : null;
			pebbleServer = services instanceof ServiceCenterImpl
					? ((ServiceCenterImpl) services).getPebbleServer() : null;
			Intent intent = getIntent();
			// A VIEW intent carrying a share URL is handled once. The "shareUrlRequested" extra
			// stops a recreated activity from locating again.
			if (Intent.ACTION_VIEW.equals(intent.getAction()) &&
					!intent.getBooleanExtra("shareUrlRequested", false) && intent.getDataString() != null) {
				Pebble p = Pebble.parseShareUrl(intent.getDataString());
				if (p == null) {
					String str = getString(R.string.err_malformed_url).toString();
					// "%1" in the error text is replaced by the rejected URL.
					str = str.replace("%1", intent.getDataString());
					AlertDialogs.msgbox(MainActivity.this, str);
				}
				else {
					locate(p.tileId(), p.categoryId(), p.uuid());
				}
				intent.putExtra("shareUrlRequested", true);
			}
			// Deferred requests are replayed after the intent, so a request made before connect
			// runs last.
			if (requestDelayed) {
				locate(target.tileId(), target.categoryId(), target.uuid());
				requestDelayed = false;
			}
			if (requestDelayed2) {
				locateTarget(delayedTarget, delayedZoom, delayedSpecial);
				requestDelayed2 = false;
			}
		}

		@Override
		public void serviceDisconnect() {
			tileService = null;
			userDataCenter = null;
			networkService = null;
			pebbleServer = null;
		}

		/**
		 * Builds a key pebble from tile, category and uuid with every other field empty; it is
		 * used to match by equality. A favourite is found locally with no network. Otherwise a
		 * server lookup is queued and a progress dialog is shown.
		 */
		public void locate(int tileId, int categoryId, UUID uuid) {
			target = new Pebble(uuid, tileId, categoryId, 0L, null, null, null, null, null, null, null, null, null, null, 0, 0);
			if (tileService == null) {
				requestDelayed = true;
			}
			else {
				// A new target replaces any lookup still running, so at most one LocateStatus
				// exists.
				if (locateStatus != null) {
					// new target coming, reset the LocateStatus
					discardLocate();
				}
				if (userDataCenter != null && userDataCenter.isFavourite(uuid)) {
					Tile t = new Tile(tileId);
					HashMap<Tile, TilePebbles> favs = new HashMap<Tile, TilePebbles>(1);
					// Asks for the favourites of just this tile. Both a positive count and an
					// entry for the tile are required before the pebble is looked up in it.
					if (userDataCenter.getFavourites(Arrays.asList(t), favs, false) > 0 && favs.get(t) != null) {
						TilePebbles pbs = favs.get(t);
						Pebble p = pbs.get(target);
						if (p != null) {
							// it is favourite, and we got it
							locateTarget(p);
							return;
						}
					}
				}
				if (networkService != null) {
					// The status is created and given its target before the task is queued, so run
					// finds a non-null locateStatus. Bind runs after showDialog, so if the result
					// has already arrived, bind can dismiss the dialog just shown.
					locateStatus = new LocateStatus();
					locateStatus.target = target;
					networkService.add(this);
					showDialog(DLG_SHARE_LOCATING);
					locateStatus.bind(MainActivity.this);
				}
			}
		}

		/**
		 * Removes the queued task and drops the status; cancelling the progress dialog calls this.
		 * Results that arrive later find locateStatus null and are ignored.
		 */
		public void discardLocate() {
			if (networkService != null && locateStatus != null) {
				networkService.remove(this);
				locateStatus = null;
			}
		}

		/**
		 * Share locates use the share zoom level and mark the pebble special.
		 */
		final void locateTarget(Pebble p) {
			locateTarget(p, Config.SHARE_ZOOM_LEVEL, true);
		}

		/**
		 * When the map is already at the target zoom, the pebble is selected at once. Otherwise
		 * the map zooms and animates, and selection waits for a tile update at that zoom. For
		 * example, at zoom 12 with target 15, setSelectedPebble runs only after a "tileUpdate"
		 * arrives while the service reports zoom 15.
		 */
		private void locateTarget(final Pebble p, final int zoom, boolean special) {
			// Without services, only the latest arguments are kept, and serviceConnect replays
			// them.
			if (tileService == null || userDataCenter == null) {
				requestDelayed2 = true;
				delayedTarget = p;
				delayedZoom = zoom;
				delayedSpecial = special;
			}
			else {
				userDataCenter.setSpecial(p, special);
				if (tileService.currentZoomLevel() == zoom) {
					setSelectedPebble(p);
					mMap.getController2().setZoom(zoom);
					mMap.getController2().animateTo(p.location());
				}
				else {
					mMap.getController2().setZoom(zoom);
					mMap.getController2().animateTo(p.location());
					// delayed locate, setSelectedPebble when zoom change
					selectCallback = new Callback<TileArea>() {
						@Override
						public void call(String key, TileArea val) {
							// The listener removes itself after the first matching update, so the
							// selection happens once.
							if (tileService != null && "tileUpdate".equals(key)
									&& tileService.currentZoomLevel() == zoom) {
								// Posted to the UI thread because the pin overlay is changed from
								// here, whatever thread the tile service calls on.
								runOnUiThread(new Runnable() {
									public void run() {
										setSelectedPebble(p);
									}
								});
								tileService.removeOnDataChangedListener(this);
							}
						}
					};
					tileService.addOnDataChangedListener(selectCallback, true);
				}
			}
		}

		@Override
		public void cancel() {
		}

		@Override
		public boolean cancelable(NetworkRunnable replacement) {
			return false;
		}

		@Override
		public float priority() {
			return 0;
		}

		/**
		 * Runs as a network task with the HTTP client it is given. The server reference is copied
		 * to a local first, so a disconnect clearing the field does not affect this run.
		 */
		@Override
		public void run(HttpClient httpClient) {
			PebbleServer srv = pebbleServer;
			if (srv == null || target == null)
				return;
			// Queries the server for exactly one shid built from the target.
			String shid = ShareUrlHelper.encodeShid(target.tileId(), target.categoryId(), target.uuid());
			String shids[] = new String[]{shid};
			PebbleServer.ListResult result = srv.list(httpClient, shids, null);
			// Re-read after the request. If the locate was discarded or replaced meanwhile, the
			// answer is dropped.
			if (locateStatus != null) {
				// Success means exactly one pebble came back and it is available. Every other
				// answer, including a failed request, reaches totalCallback as EMPTY_TILE, which
				// LocateStatus reports as missing.
				if (result.success && result.pebbles.length == 1 && result.pebbles[0].available()) {
					Pebble p = result.pebbles[0];
					locateStatus.eachCallback.call("locate", p);
				}
				else {
					locateStatus.totalCallback.call("locate", TilePebbles.EMPTY_TILE);
				}
			}
		}

		/**
		 * The latest pending select-after-zoom listener set by locateTarget.
		 */
		Callback<TileArea> selectCallback;
	}

	private final SetFavouriteClient setFavouriteClient = new SetFavouriteClient();

	/**
	 * Switches the favourite category on or off and shows a favourite pebble, deferring both until
	 * the needed service is there.
	 */
	private class SetFavouriteClient implements Client
	{
		private CategoryService categoryService;
		/**
		 * Only set when the service center is ServiceCenterImpl, and not cleared on disconnect.
		 */
		private TileServiceImpl tileService;

		/**
		 * Null means no pending request. Otherwise it holds the last requested state, applied in
		 * serviceConnect.
		 */
		private Boolean delayedRequest;
		private Pebble delayedPebble;

		@Override
		public void serviceConnect(ServiceCenter services) {
			if (services instanceof ServiceCenterImpl) {
				tileService = ((ServiceCenterImpl) services).getTileService();
				if (delayedPebble != null) {
					ensureFavouritePebble(delayedPebble);
					delayedPebble = null;
				}
			}

			categoryService = services.getCategoryService();
			if (delayedRequest != null) {
				// Applied only if it differs from the current state, matching setFavouriteEnabled.
				if (categoryService.isFavouriteEnabled() != delayedRequest) {
					categoryService.setFavouriteEnabled(delayedRequest);
				}
				delayedRequest = null;
			}
		}

		@Override
		public void serviceDisconnect() {
			categoryService = null;
		}

		/**
		 * Returns true only when the service is present and the state actually changed. A deferred
		 * request returns false.
		 */
		public boolean setFavouriteEnabled(boolean enb) {
			boolean changed = false;
			if (categoryService == null) {
				delayedRequest = enb;
			}
			else {
				if (categoryService.isFavouriteEnabled() != enb) {
					categoryService.setFavouriteEnabled(enb);
					changed = true;
				}
			}
			return changed;
		}

		/**
		 * Favourite avatar shown for specified pebble.
		 *
		 * @param p The pebble to show
		 * @return true if the service is available and avatar is shown
		 */
		public boolean ensureFavouritePebble(Pebble p) {
			// A deferred pebble replaces any earlier one, so only the last request is shown once
			// the tile service arrives.
			boolean r;
			if (tileService == null) {
				delayedPebble = p;
				r = false;
			}
			else {
				tileService.showFavPebbleTemp(p);
				r = true;
			}
			return r;
		}
	}

	/**
	 * Static holder for one share lookup, kept in MainActivity.locateStatus so it survives
	 * activity recreation. result holds the matched pebble. totalResult is null while pending, 0
	 * on success, or the id of the failure dialog, and bind uses these to replay an outcome that
	 * arrived while no activity was bound.
	 */
	static class LocateStatus
	{
		MainActivity activity;
		Pebble target;
		Pebble result;
		Integer totalResult;

		public final Callback<Pebble> eachCallback = new Callback<Pebble>() {
			@Override
			public void call(String key, Pebble val) {
				// Only a pebble equal to the target and available is accepted; anything else is
				// ignored.
				if (val != null && val.equals(target) && val.available()) {
					// Locked so that bind, which also holds this lock, sees result and activity
					// change together.
					synchronized (LocateStatus.this) {
						result = val;
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									if (activity == null) return;
									try {
										// dismissDialog throws if the dialog was never shown
										// through showDialog, so its failure is ignored.
										activity.dismissDialog(DLG_SHARE_LOCATING);
									}
									catch (Exception e) {
										// ignore
									}
									activity.shareLocateClient.locateTarget(result);
									// Clears the static holder once the target is located, ending
									// the lookup.
									locateStatus = null;
								}
							});
						}
					}
				}
			}
		};

		public final Callback<TilePebbles> totalCallback = new Callback<TilePebbles>() {
			@Override
			public void call(String key, TilePebbles val) {
				synchronized (LocateStatus.this) {
					// A null value gives the failed dialog. A value arriving after a match counts
					// as success and posts nothing. A value with no match gives the missing
					// dialog.
					if (val == null) {
						totalResult = DLG_SHARE_LOCATE_FAILED;
					}
					else if (result != null) {
						// success
						totalResult = 0;
						return;
					}
					else {
						// target no longer available
						totalResult = DLG_SHARE_LOCATE_MISSING;
					}
					// failed, discard LocateStatus
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								if (activity == null) return;
								// A positive id is a failure dialog: for example, 12 dismisses the
								// progress dialog and shows the missing message.
								if (totalResult != null && totalResult > 0) {
									try {
										activity.dismissDialog(DLG_SHARE_LOCATING);
									}
									catch (Exception e) {
										// ignore
									}
									activity.showDialog(totalResult);
								}
								locateStatus = null;
							}
						});
					}
				}
			}
		};

		/**
		 * Attaches the activity and replays an outcome that arrived while unbound. A failure shows
		 * its dialog; a success dismisses the progress dialog and locates the pebble. Either way
		 * the static holder is cleared.
		 */
		public synchronized void bind(MainActivity d) {
			this.activity = d;
			if (totalResult != null && totalResult > 0) {
				activity.showDialog(totalResult);
				locateStatus = null;
			}
			else if (result != null) {
				try {
					activity.dismissDialog(DLG_SHARE_LOCATING);
				}
				catch (Exception e) {
					// ignore
				}
				activity.shareLocateClient.locateTarget(result);
				locateStatus = null;
			}
		}

		/**
		 * Detaches the activity; callbacks arriving later only store their outcome for the next
		 * bind.
		 */
		public synchronized void unbind(MainActivity d) {
			this.activity = null;
		}
	}

	/**
	 * Static so a running lookup outlives the activity instance that started it. The status
	 * classes set these back to null when they finish.
	 */
	static LocateStatus locateStatus = null;
	static MyLocationStatus myLocationStatus = null;
	final ShareLocateClient shareLocateClient = new ShareLocateClient();

	private View mNetworkProgress;

	/**
	 * Shows the network progress view while the network service reports activity. It registers
	 * only when the layout has that view, so call never runs against a null view.
	 */
	private class NetworkStatusClient implements Client, Callback<Boolean>
	{
		NetworkService networkService;

		@Override
		public void serviceConnect(ServiceCenter services) {
			if (mNetworkProgress != null) {
				networkService = services.getNetworkService();
				networkService.addOnStateChangedListener(this, false);
			}
		}

		@Override
		public void serviceDisconnect() {
			if (networkService != null) {
				networkService.removeOnStateChangedListener(this);
				networkService = null;
			}
		}

		@Override
		public void call(String key, Boolean val) {
			// INVISIBLE rather than GONE, so the view keeps its layout space when hidden.
			mNetworkProgress.setVisibility(val ? View.VISIBLE : View.INVISIBLE);
		}
	}

	private final NetworkStatusClient networkStatusClient = new NetworkStatusClient();

	/*
	 * CONSTANTS
	 */
	public final static String MAIN_ACTIVITY_MANAGED = "mainActivityManaged";

	/**
	 * Dialog ids. The two failure ids are also stored as totalResult, and the code treats any
	 * positive value as a failure, so they must stay positive.
	 */
	private final static int DLG_SHARE_LOCATING = 11;
	private final static int DLG_SHARE_LOCATE_MISSING = 12;
	private final static int DLG_SHARE_LOCATE_FAILED = 13;

	private final static int DLG_WELCOME = 21;
	private final static int DLG_WHATS_NEW = 24;

	/**
	 * Result codes that child activities return; onActivityResult branches on them per request
	 * code.
	 */
	public final static int RESULT_SELECT_PEBBLE = 2;
	public final static int RESULT_PROFILE = 3;
	public final static int RESULT_GOTO_LOCATION = 10;
	public final static int RESULT_POST = 11;
	public final static int RESULT_DELETED = 12;
	public final static int RESULT_EDIT = 14;
	public final static int RESULT_SEARCH = 16;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered first, so a crash in the rest of onCreate still gets a report.
		new MainCrashReport(this).register(Thread.currentThread());
		mPreference = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		int versionCode = AndroidUtils.getPackageInfo(this).versionCode;
		// The default 0 stands for "no stored version". For example, stored 0 with current 5 shows
		// the welcome dialog. Stored 4 with current 5 also sets mIsUpgrade, so what's new is shown
		// instead.
		if (versionCode != mPreference.getInt("versionCode", 0)) {
			mShowWelcome = true;
			if (mPreference.getInt("versionCode", 0) > 0) {
				mIsUpgrade = true;
			}
			// clear recorded selections
			Editor editor = mPreference.edit();
			// Dropping the saved position makes the map below fall back to the Config start point.
			editor.remove("latitude");
			editor.remove("longitude");
			editor.remove("zoomLevel");
			editor.remove("lastSync");
			editor.remove("dataRefresh");
			editor.remove("featuredGallery");
			editor.putInt("versionCode", versionCode);
			// The new versionCode is written here, so the reset runs once per version.
			editor.commit();
			// clear routing info
			SharedPreferences routing = getSharedPreferences("routing", MODE_PRIVATE);
			routing.edit().clear().commit();
			// clear category
			SharedPreferences category = getSharedPreferences("category", MODE_PRIVATE);
			category.edit().clear().commit();
			// clear featured
			getFileStreamPath("featured.xml").delete();
		}
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		mRoot = (ViewGroup) findViewById(R.id.main);
		mMap = (MapViewEx) findViewById(R.id.mapview);
		mNetworkProgress = findViewById(R.id.network_progress);

		// The map view is itself a client of the connector.
		mConnection.add(mMap);

		initMapControl();
		mMap.setReticleDrawMode(MapView.ReticleDrawMode.DRAW_RETICLE_OVER);
		mMap.setFocusable(true);
		// Saved coordinates are microdegree ints, written in onPause from getLatitudeE6 and
		// getLongitudeE6.
		GeoPoint location = new GeoPoint(
				mPreference.getInt("latitude", Config.INITIAL_LATITUDE), mPreference.getInt("longitude", Config.INITIAL_LONGITUDE));
		int zoomLevel = mPreference.getInt("zoomLevel", Config.INITIAL_ZOOM);
		mMap.getController().setZoom(zoomLevel);
		mMap.getController().setCenter(location);
		mMyLocationOverlay = new SafeMyLocationOverlay(this, mMap);
		int pinOverlayIndex = mMap.getOverlays().indexOf(mMap.pinOverlay());
		// With no pin overlay in the list, the my-location overlay is simply appended.
		if (pinOverlayIndex < 0) {
			mMap.getOverlays().add(mMyLocationOverlay);
		}
		else {
			// keep my location below the pin overlay
			mMap.getOverlays().add(pinOverlayIndex, mMyLocationOverlay);
		}
		mMapMode = new MapModePrefsUtil(mMap, mMyLocationOverlay, this);
		mConnection.add(mapClient);
		mPointerController = new PointerController(mMap);
		mConnection.add(mPointerController);

		// init category bar
		mCategoryBar = (CategoryBar) findViewById(R.id.category_bar);
		mConnection.add(mCategoryBar);

		// init featured controller
		mFeaturedController = new FeaturedGalleryController(this);
		mConnection.add(mFeaturedController);
		// The gallery is shown unless the user hid it through the menu, which stores
		// "featuredGallery".
		mFeaturedController.setVisibility(mPreference.getBoolean("featuredGallery", true), false);

		mConnection.add(myLocationClient);
		mConnection.add(refreshClient);
		mConnection.add(setFavouriteClient);
		mConnection.add(shareLocateClient);
		mConnection.add(networkStatusClient);

		mNetworkStatusAlertHelper = new NetworkStatusAlertHelper(this);

		// Starting the service as well as binding keeps it running apart from the binding;
		// onDestroy stops it only when finishing.
		startService(Defs.SERVICE);
		bindService(new Intent(Defs.SERVICE), mConnection, Context.BIND_AUTO_CREATE);
		mConnection.add(welcomeClient);
		mConnection.add(cardClient);

		// Offers to send a stored crash report.
		checkCrashReport();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (Intent.ACTION_VIEW.equals(intent.getAction()) &&
				intent.getDataString() != null) {
			Pebble p = Pebble.parseShareUrl(intent.getDataString());
			if (p == null) {
				String str = getString(R.string.err_malformed_url).toString();
				str = str.replace("%1", intent.getDataString());
				AlertDialogs.msgbox(MainActivity.this, str);
			}
			else {
				shareLocateClient.locate(p.tileId(), p.categoryId(), p.uuid());
			}
		}
		else {
			super.onNewIntent(intent);
		}
	}

	@Override
	protected void onDestroy() {
		// Only when finishing. On recreation, onSaveInstanceState has already unbound the status
		// objects and the new instance binds them.
		if (isFinishing()) {
			// unbind from background jobs
			if (locateStatus != null) {
				locateStatus.unbind(this);
			}
			if (myLocationStatus != null) {
				myLocationStatus.unbind(this);
			}
		}
		mMapMode.dispose();
		// Clients are disconnected before unbinding, so they drop their listeners on services that
		// stay alive.
		mConnection.serviceDisconnect();
		mNetworkStatusAlertHelper.close();
		unbindService(mConnection);
		if (isFinishing()) {
			// "startup" is also the default when dataRefresh is unset. In that mode a finishing
			// activity records cleanCacheFinish.
			if ("startup".equals(mPreference.getString("dataRefresh", "startup"))) {
				Editor e = mPreference.edit();
				e.putBoolean("cleanCacheFinish", true);
				e.commit();
			}
			// Stopping only when finishing keeps the service alive across configuration changes.
			stopService(Defs.SERVICE);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Focus goes to the map so key and back handling reach it.
		mMap.requestFocus();
		// rebind widget to background jobs unbound in onSaveInstanceState
		if (locateStatus != null) {
			locateStatus.bind(this);
		}
		if (myLocationStatus != null) {
			myLocationStatus.bind(this);
		}
	}

	@Override
	protected void onPause() {
		// save the location
		Editor editor = mPreference.edit();
		editor.putInt("latitude", mMap.getMapCenter().getLatitudeE6());
		editor.putInt("longitude", mMap.getMapCenter().getLongitudeE6());
		editor.putInt("zoomLevel", mMap.getZoomLevel());
		editor.commit();
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mPointerController.onRestoreInstanceState(savedInstanceState);
		mFeaturedController.onRestoreInstanceState(savedInstanceState);
		// rebind widget to background jobs
		if (locateStatus != null) {
			locateStatus.bind(this);
		}
		if (myLocationStatus != null) {
			myLocationStatus.bind(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// unbind widget from background jobs
		if (locateStatus != null) {
			locateStatus.unbind(this);
		}
		if (myLocationStatus != null) {
			myLocationStatus.unbind(this);
		}
		mPointerController.onSaveInstanceState(outState);
		mFeaturedController.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics session, paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	public ServiceCenter serviceCenter() {
		return mConnection.serviceCenter();
	}

	/**
	 * Required by MapActivity; this screen never displays a route.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	public MapViewEx getMapView() {
		return mMap;
	}

	/**
	 * Wires the zoom and list buttons once. A layout without the map_control view gets no
	 * controls. The zoom buttons are enabled by level: at zoom 1 zoom-out is disabled, and at the
	 * maximum level zoom-in is disabled.
	 */
	private void initMapControl() {
		if (!mMapControlInited) {
			mMapControlInited = true;
			ViewGroup mc = (ViewGroup) findViewById(R.id.map_control);
			if (mc != null) {
				final View zoomIn = mc.findViewById(R.id.map_zoom_in);
				final View zoomOut = mc.findViewById(R.id.map_zoom_out);
				zoomIn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mMap.getController2().zoomIn();
					}
				});
				zoomOut.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mMap.getController2().zoomOut();
					}
				});
				zoomIn.setEnabled(mMap.getZoomLevel() < mMap.getMaxZoomLevel());
				zoomOut.setEnabled(mMap.getZoomLevel() <= 1 ? false : true);
				mMap.mapChangedListener.addOnDataChangedListener(new Callback<Integer>() {
					// Remembers the last zoom so the buttons are updated only when the level
					// actually changes.
					int zoom = mMap.getZoomLevel();

					@Override
					public void call(String key, Integer val) {
						if (mMap.getZoomLevel() != zoom) {
							zoom = mMap.getZoomLevel();
							zoomIn.setEnabled(mMap.getZoomLevel() < mMap.getMaxZoomLevel());
							zoomOut.setEnabled(mMap.getZoomLevel() <= 1 ? false : true);
						}
					}
				}, false);

				// init list control
				View list = mc.findViewById(R.id.map_list);
				list.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showPebbleList();
					}
				});
			}
		}
	}

	/**
	 * Updates the map view bounds and center point, leaving room for the featured gallery
	 */
	public void updateMapBounds() {
		// The visible region starts at top 0 and is pushed down by the gallery height. The center
		// point sits at 4/7 of the height in portrait and 2/3 in landscape. For example, in
		// portrait, width 480, bottom 800 and a 100-pixel gallery give top 100 and a center of
		// (240, 900*4/7 = 514).
		Rect r = new Rect(mMap.getLeft(), mMap.getTop(), mMap.getRight(), mMap.getBottom());
		// A view that has not been laid out yet has zero size and is skipped.
		if (r.width() != 0 && r.height() != 0) {
			r.top = 0;
			if (mFeaturedController.isVisible()) {
				int h = mFeaturedController.getHeight();
				r.top += h;
			}
			Point cp;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				cp = new Point((r.left + r.right) / 2, (r.top + r.bottom) * 2 / 3);
			}
			else {
				cp = new Point((r.left + r.right) / 2, (r.top + r.bottom) * 4 / 7);
			}
			mMap.setMapViewBounds(r, r, cp);
		}
	}

	public void goSearch() {
		Intent i = new Intent(Defs.SEARCH);
		// The request code is the string id, handled in the search case of onActivityResult.
		startActivityForResult(i, R.string.search);
	}

	/**
	 * Passes the visible area, the center in microdegrees and the zoom, then logs the zoom as an
	 * analytics event.
	 */
	public void showPebbleList() {
		// displays the list
		Intent i = new Intent(Defs.PEBBLE_LIST);
		i.putExtra("area", mMap.getController2().getArea());
		GeoPoint g = mMap.getController2().getCenter();
		i.putExtra("centerLatitude", g.getLatitudeE6());
		i.putExtra("centerLongitude", g.getLongitudeE6());
		i.putExtra("centerZoomLevel", mMap.getController2().getZoom());
		startActivityForResult(i, R.string.pebble_list);
		HashMap<String, String> metrics = new HashMap<String, String>(1);
		metrics.put("zoom", String.valueOf(mMap.getZoomLevel()));
		FlurryAgent.onEvent("main.list", metrics);
	}

	/**
	 * Select the specified pebble and move the map to it if it is off center
	 *
	 * @param p The pebble to select
	 */
	public void setSelectedPebble(Pebble p) {
		// Null clears the selection.
		mMap.pinOverlay().setSelectedPebble(p);
		if (p != null) {
			// Animates only when the pebble lies outside the center area, so a pebble already near
			// the center does not move the map.
			if (!mMap.getController2().getCenterArea().contains(p.location())) {
				mMap.getController2().animateTo(p.location());
			}
		}
	}

	public void showFeaturedPebble(Pebble p) {
		setSelectedPebble(p);
		// Featured pebbles use their own zoom level and are not marked special.
		shareLocateClient.locateTarget(p, Config.FEATURED_ZOOM_LEVEL, false /* special */);
	}

	public void postPebble() {
		Intent i = new Intent(Defs.POST_PEBBLE);
		GeoPoint g = mMap.getController2().getCenter();
		i.putExtra("centerLatitude", g.getLatitudeE6());
		i.putExtra("centerLongitude", g.getLongitudeE6());
		i.putExtra("centerZoomLevel", mMap.getZoomLevel());
		startActivityForResult(i, R.string.post_pebble);
		HashMap<String, String> metrics = new HashMap<String, String>(1);
		metrics.put("zoom", String.valueOf(mMap.getZoomLevel()));
		FlurryAgent.onEvent("main.post", metrics);
	}

	/**
	 * Without an account, opens signup with requireAccount. Its result comes back as
	 * profile_require_account, which calls this method again if an account now exists. Without a
	 * connected service center nothing happens.
	 */
	public void myProfile() {
		if (mConnection.serviceCenter() != null) {
			AccountService account = mConnection.serviceCenter().getAccountService();
			AccountService.AccountInfo ai = account.getAccountInfo();
			if (ai == null) {
				Intent i = new Intent(Defs.SIGNUP);
				i.putExtra("requireAccount", true);
				i.putExtra("requireAccountMessage", getString(R.string.profile_require_account));
				startActivityForResult(i, R.string.profile_require_account);
			}
			else {
				Intent i = new Intent(Defs.PROFILE);
				i.putExtra("uid", ai.uid);
				startActivityForResult(i, R.string.profile);
			}
			HashMap<String, String> metrics = new HashMap<String, String>(1);
			metrics.put("hasProfile", String.valueOf(ai != null));
			FlurryAgent.onEvent("main.myProfile", metrics);
		}
	}

	public void checkCrashReport() {
		if (CrashReport.isAvailable()) {
			String report = CrashReport.getReport();
			// An out-of-memory crash is recognised by the class name appearing in the report text,
			// and gets its own title and message.
			final boolean oom = report != null && report.contains("java.lang.OutOfMemoryError");
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(oom ? R.string.crash_report_oom_title : R.string.crash_report_title);
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.crash_report_dialog, null);
			TextView crashMessage = (TextView) view.findViewById(R.id.text);
			final CheckBox disableCrashReport = (CheckBox) view.findViewById(R.id.disable_crash_report);
			if (oom) {
				crashMessage.setText(R.string.crash_report_oom_message);
			}
			builder.setView(view);
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Sending needs a connected service center; without one, nothing is sent and
					// the report is not deleted.
					ServiceCenter sc = mConnection.serviceCenter();
					if (sc != null) {
						sc.getUpdateService().sendCrashReport(true);
						Toast.makeText(MainActivity.this, R.string.crash_report_toast, Toast.LENGTH_SHORT).show();
					}
				}
			});
			builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Declining deletes the report. The checkbox also stores disableCrashReport.
					CrashReport.deleteReport();
					if (disableCrashReport.isChecked()) {
						mPreference.edit().putBoolean("disableCrashReport", true).commit();
					}
				}
			});
			builder.show();
		}
	}

	@Override
	public boolean onSearchRequested() {
		goSearch();
		// Returns false after opening this app's own search screen.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any printable key opens address search pre-filled with that character; for example,
		// pressing 'a' opens the search with "a" and the map center.
		if (event.isPrintingKey() && event.getUnicodeChar() > 0) {
			// jump to address / placemark search
			Intent i = new Intent(Defs.LOCATE);
			i.putExtra(Locate.MODE, Locate.SEARCH_ADDRESS);
			i.putExtra("address", Character.toString((char) event.getUnicodeChar()));
			GeoPoint g = mMap.getController2().getCenter();
			i.putExtra("latitude", g.getLatitudeE6());
			i.putExtra("longitude", g.getLongitudeE6());
			startActivityForResult(i, R.string.go_to);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Back clears the selected pebble only in non-touch mode with the map focused and a
			// pebble under the pointer; otherwise it keeps its default action.
			if (mMap.isFocused() && !mMap.isInTouchMode() && mPointerController.getPointer().getPebble() != null) {
				setSelectedPebble(null);
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes are string resource ids, the same ids used for menu items.
		switch (requestCode) {
		case R.string.pebble_list:
			// The checks run in order. Edit and search results launch post or search even when
			// data is null. Then RESULT_OK selects the returned pebble and stops, and the goto,
			// favourite, delete and profile checks follow for other codes.
			if (resultCode != Activity.RESULT_CANCELED) {
				if (resultCode == RESULT_EDIT) {
					postPebble();
				}
				if (resultCode == RESULT_SEARCH) {
					goSearch();
				}
				if (data == null) {
					return;
				}
				if (resultCode == Activity.RESULT_OK) {
					String tabName = data.getStringExtra("tabName");
					Pebble p = data.getParcelableExtra("pebble");
					if ("featured".equals(tabName)) {
						// A pebble from the featured tab is also located at the featured zoom.
						showFeaturedPebble(p);
					}
					else {
						setSelectedPebble(p);
					}
					break;
				}
				else if (resultCode == 4082) {
					// the list forwards a locate search
					startActivityForResult(data, R.string.search_list);
					return;
				}
				else if (resultCode == RESULT_GOTO_LOCATION) {
					Pebble p = data.getParcelableExtra("pebble");
					setSelectedPebble(p);
					// Goto-location results zoom to 13 and do not mark the pebble special.
					shareLocateClient.locateTarget(p, 13, false /* special */);
				}
				// A pebble added as favourite is shown on the map and selected.
				if (data.getBooleanExtra("addFavourite", false)) {
					Pebble p = data.getParcelableExtra("pebble");
					setFavouriteClient.ensureFavouritePebble(p);
					setSelectedPebble(p);
				}
				if (resultCode == RESULT_DELETED) {
					Pebble p = data.getParcelableExtra("pebble");
					// A deleted pebble that is currently selected is deselected.
					if (p.equals(mMap.pinOverlay().selectedPebble())) {
						setSelectedPebble(null);
					}
				}
				// open the profile
				String uid = data.getStringExtra("uid");
				// A returned uid reopens the profile with its name and saved state, marked as
				// managed by this activity.
				if (uid != null) {
					String name = data.getStringExtra("name");
					Bundle savedState = data.getBundleExtra("savedState");
					Intent i = new Intent(Defs.PROFILE);
					i.putExtra("uid", uid);
					i.putExtra("name", name);
					i.putExtra("savedState", savedState);
					i.putExtra(MainActivity.MAIN_ACTIVITY_MANAGED, true);
					startActivityForResult(i, R.string.profile);
				}
			}
			break;
		case R.string.post_pebble:
			// The post screen reports an edited post with post_pebble_edit; the map then locates
			// it at the returned zoom, or 13 if none was given.
			if (resultCode == R.string.post_pebble_edit && data != null) {
				Pebble p = (Pebble) data.getParcelableExtra("postedPebble");
				int zoomLevel = data.getIntExtra("zoomLevel", 13);
				if (p != null) {
					shareLocateClient.locateTarget(p, zoomLevel, false /* special */);
				}
			}
			break;
		case R.string.search:
			// The search result intent is given the map center and relaunched as the search list.
			if (resultCode == Activity.RESULT_OK && data != null) {
				GeoPoint g = mMap.getController2().getCenter();
				data.putExtra("latitude", g.getLatitudeE6());
				data.putExtra("longitude", g.getLongitudeE6());
				startActivityForResult(data, R.string.search_list);
				return;
			}
			break;
		case R.string.search_list:
			// Same flow as the pebble list, except no plain RESULT_OK branch.
			if (resultCode != Activity.RESULT_CANCELED) {
				if (resultCode == RESULT_EDIT) {
					postPebble();
				}
				if (resultCode == RESULT_SEARCH) {
					goSearch();
				}
				if (data == null) {
					return;
				}
				if (resultCode == 4082) {
					// the list forwards a locate search
					startActivityForResult(data, R.string.search_list);
					return;
				}
				else if (resultCode == RESULT_GOTO_LOCATION) {
					Pebble p = data.getParcelableExtra("pebble");
					setSelectedPebble(p);
					shareLocateClient.locateTarget(p, 13, false /* special */);
				}
				if (data.getBooleanExtra("addFavourite", false)) {
					Pebble p = data.getParcelableExtra("pebble");
					setFavouriteClient.ensureFavouritePebble(p);
					setSelectedPebble(p);
				}
				if (resultCode == RESULT_DELETED) {
					Pebble p = data.getParcelableExtra("pebble");
					if (p.equals(mMap.pinOverlay().selectedPebble())) {
						setSelectedPebble(null);
					}
				}
				// open the profile
				String uid = data.getStringExtra("uid");
				if (uid != null) {
					String name = data.getStringExtra("name");
					Bundle savedState = data.getBundleExtra("savedState");
					Intent i = new Intent(Defs.PROFILE);
					i.putExtra("uid", uid);
					i.putExtra("name", name);
					i.putExtra("savedState", savedState);
					i.putExtra(MainActivity.MAIN_ACTIVITY_MANAGED, true);
					startActivityForResult(i, R.string.profile);
				}
			}
			break;
		case R.string.detail:
			// Detail results follow the same checks as the lists, without the cancelled test.
			if (resultCode == RESULT_EDIT) {
				postPebble();
			}
			if (resultCode == RESULT_SEARCH) {
				goSearch();
			}
			if (data == null) {
				return;
			}
			if (resultCode == RESULT_GOTO_LOCATION) {
				Pebble p = data.getParcelableExtra("pebble");
				setSelectedPebble(p);
				shareLocateClient.locateTarget(p, 13, false /* special */);
			}
			if (data.getBooleanExtra("addFavourite", false)) {
				Pebble p = data.getParcelableExtra("pebble");
				setFavouriteClient.ensureFavouritePebble(p);
				setSelectedPebble(p);
			}
			if (resultCode == RESULT_DELETED) {
				Pebble p = data.getParcelableExtra("pebble");
				if (p.equals(mMap.pinOverlay().selectedPebble())) {
					setSelectedPebble(null);
				}
			}
			// open the profile
			String uid = data.getStringExtra("uid");
			if (uid != null) {
				String name = data.getStringExtra("name");
				Bundle savedState = data.getBundleExtra("savedState");
				Intent i = new Intent(Defs.PROFILE);
				i.putExtra("uid", uid);
				i.putExtra("name", name);
				i.putExtra("savedState", savedState);
				i.putExtra(MainActivity.MAIN_ACTIVITY_MANAGED, true);
				startActivityForResult(i, R.string.profile);
			}
			break;
		case R.string.profile:
			if (resultCode == RESULT_POST) {
				postPebble();
			}
			if (resultCode == RESULT_SEARCH) {
				goSearch();
			}
			if (data != null) {
				// Selecting a pebble in a profile opens its detail. Passing uid, name and saved
				// state lets the detail result reopen that profile.
				if (resultCode == RESULT_SELECT_PEBBLE) {
					Pebble p = data.getParcelableExtra("pebble");
					Intent i = new Intent(Defs.DETAIL);
					i.putExtra("pebble", p);
					GeoPoint g = mMap.getController2().getCenter();
					i.putExtra("centerLatitude", g.getLatitudeE6());
					i.putExtra("centerLongitude", g.getLongitudeE6());
					i.putExtra("uid", data.getStringExtra("uid"));
					i.putExtra("name", data.getStringExtra("name"));
					i.putExtra("savedState", data.getBundleExtra("savedState"));
					startActivityForResult(i, R.string.detail);
				}
			}
			break;
		case R.string.profile_require_account:
			// Reached after signup; the profile opens only if an account now exists.
			if (mConnection.serviceCenter() != null) {
				AccountService as = mConnection.serviceCenter().getAccountService();
				if (as.getAccountInfo() != null) {
					myProfile();
				}
			}
			break;
		case R.string.preference:
			// the preference screen asks for the welcome dialog
			if (resultCode == Preference.RESULT_WELCOME) {
				showDialog(DLG_WELCOME);
			}
			break;
		case R.string.go_to:
			// A placemark zooms to fit its area. A plain location goes to zoom 13, with 0 used for
			// a missing coordinate.
			if (resultCode == Activity.RESULT_OK && data != null) {
				if (data.hasExtra("placemark")) {
					// a placemark is returned
					Placemark p = data.getParcelableExtra("placemark");
					int zoom = MapViewEx.getZoomLevel(mMap, p.area(), 13);
					mMap.getController2().setZoom(zoom);
					mMap.getController2().animateTo(p.location());
				}
				else {
					// a location is returned
					GeoPoint g = new GeoPoint(
							data.getIntExtra("latitude", 0),
							data.getIntExtra("longitude", 0));
					mMap.getController2().setZoom(13);
					mMap.getController2().animateTo(g);
				}
			}
			break;
		default:
			// Unhandled request codes go to the default handling.
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Create options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;
		// Item ids are the string ids, so onOptionsItemSelected and onActivityResult switch on the
		// same constants.
		item = menu.add(0, R.string.search, 0, R.string.search);
		item.setIcon(android.R.drawable.ic_menu_search);
		item = menu.add(0, R.string.my_profile, 0, R.string.my_profile);
		item.setIcon(R.drawable.ic_menu_home);
		item = menu.add(0, R.string.post_pebble, 0, R.string.post_pebble);
		item.setIcon(R.drawable.ic_menu_post_pebble);
		item = menu.add(0, R.string.go_to, 0, R.string.go_to);
		item.setIcon(R.drawable.ic_menu_goto);
		item = menu.add(0, R.string.pebble_list, 0, R.string.pebble_list);
		item.setIcon(R.drawable.ic_menu_list);
		item = menu.add(0, R.string.show_featured, 0, R.string.show_featured);
		item.setIcon(R.drawable.ic_menu_featured);
		item = menu.add(0, R.string.greeting_card, 0, R.string.greeting_card);
		item.setIcon(R.drawable.ic_menu_top_greeting_card);
		item = menu.add(0, R.string.refresh, 0, R.string.refresh);
		item.setIcon(R.drawable.ic_menu_refresh);
		item = menu.add(0, R.string.preference, 0, getText(R.string.preference));
		item.setIcon(android.R.drawable.ic_menu_preferences);

		return super.onCreateOptionsMenu(menu);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// The title follows the gallery's current visibility.
		menu.findItem(R.string.show_featured).setTitle(
				mFeaturedController.isVisible() ? R.string.hide_featured : R.string.show_featured);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r = true;
		switch (item.getItemId()) {
		case R.string.search:
			goSearch();
			break;
		case R.string.my_profile:
			myProfile();
			break;
		case R.string.pebble_list:
			showPebbleList();
			break;
		case R.string.post_pebble:
			postPebble();
			break;
		case R.string.my_location:
			myLocationClient.gotoMyLocation();
			break;
		case R.string.go_to:
			Intent i = new Intent(Defs.LOCATE);
			GeoPoint g = mMap.getController2().getCenter();
			i.putExtra("latitude", g.getLatitudeE6());
			i.putExtra("longitude", g.getLongitudeE6());
			startActivityForResult(i, R.string.go_to);
			break;
		case R.string.show_featured: {
			// Toggles the gallery and saves the new state, which onCreate reads on the next start.
			boolean visible = !mFeaturedController.isVisible();
			mFeaturedController.setVisibility(visible, true);
			mPreference.edit().putBoolean("featuredGallery", visible).commit();
			FlurryAgent.onEvent("main.featured");
			break;
		}
		case R.string.refresh:
			// The selection is cleared only when the refresh was accepted.
			if (refreshClient.refresh()) {
				setSelectedPebble(null);
			}
			FlurryAgent.onEvent("main.refresh");
			break;
		case R.string.greeting_card:
			i = new Intent(Defs.FETCH_GREETING_CARDS);
			startActivity(i);
			FlurryAgent.onEvent("main.greetingCards");
			break;
		case R.string.preference:
			i = new Intent(Defs.PREFERENCE);
			startActivityForResult(i, R.string.preference);
			FlurryAgent.onEvent("main.preference");
			break;
		default:
			r = super.onOptionsItemSelected(item);
		}
		return r;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog r;
		switch (id) {
		case DLG_SHARE_LOCATING:
			ProgressDialog dialog = new ProgressDialog(this);
			r = dialog;
			dialog.setMessage(getText(R.string.share_locating));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			// Cancelling the progress dialog discards the pending lookup, and later results are
			// ignored.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					shareLocateClient.discardLocate();
				}
			});
			break;
		case DLG_SHARE_LOCATE_MISSING:
			r = AlertDialogs.msgbox(this, R.string.share_locate_missing, false);
			break;
		case DLG_SHARE_LOCATE_FAILED:
			r = AlertDialogs.msgbox(this, R.string.share_locate_failed, false);
			break;
		case DLG_WELCOME: {
			AlertDialog.Builder welcome = new AlertDialog.Builder(this);
			welcome.setIcon(0);
			welcome.setTitle(R.string.welcome_title);
			View view = getLayoutInflater().inflate(R.layout.welcome, null);
			view.findViewById(R.id.welcome_demo).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							String url = getString(R.string.welcome_demo_url);
							YoutubeHelper.watchVideo(MainActivity.this, url);
							FlurryAgent.onEvent("main.welcome.video");
						}
					});
			welcome.setView(view);
			// The login button is offered only when services are connected and the user is not
			// logged in.
			if (mConnection.serviceCenter() != null && !mConnection.serviceCenter().getAccountService().isLogined()) {

				welcome.setPositiveButton(R.string.login_signup, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (mConnection.serviceCenter() != null) {
							mConnection.serviceCenter().getAccountService().login();
						}
						FlurryAgent.onEvent("main.welcome.login");
					}
				});
			}
			welcome.setNegativeButton(R.string.start, AlertDialogs.EMPTY_CLICK_LISTENER);
			r = welcome.create();
			break;
		}
		case DLG_WHATS_NEW: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View view = getLayoutInflater().inflate(R.layout.whats_new_dialog, null);
			builder.setView(view);
			builder.setInverseBackgroundForced(true);
			builder.setNegativeButton(R.string.start, AlertDialogs.EMPTY_CLICK_LISTENER);
			r = builder.create();
			break;
		}
		default:
			r = super.onCreateDialog(id);
		}
		return r;
	}

	/**
	 * Holds the activity weakly, so the crash handler does not keep a finished activity in memory.
	 * dump writes the map area and pin overlay before the stack trace when the activity is still
	 * reachable.
	 */
	private static class MainCrashReport extends CrashReport.CrashHandler
	{
		WeakReference<MainActivity> context;

		public MainCrashReport(MainActivity context) {
			CrashReport.initialize(context);
			this.context = new WeakReference<MainActivity>(context);
		}

		@Override
		public void dump(PrintStream out, Thread thread, Throwable ex) {
			MainActivity context = this.context.get();
			// If the activity has been collected, only the stack trace is written.
			if (context != null) {
				out.println("PetsNextDoor DUMP DATA:");
				out.println("map area: " + context.mMap.getController2().getArea());
				out.println("pin overlay: " + context.mMap.pinOverlay());
				out.println();
			}
			ex.printStackTrace(out);
		}
	}
}

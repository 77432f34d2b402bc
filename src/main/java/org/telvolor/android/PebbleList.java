/*
 * Shows pebbles in three tabs: those in view, featured ones, and what's new. Each tab's list, its
 * empty view and its adapter are built the first time the tab asks for content. Each adapter is
 * added to mConnection, the service connector bound in onCreate. Its serviceConnect override takes
 * its data source from the ServiceCenter and subscribes to change callbacks, and each update
 * reaches the list on the UI thread. A tap opens the detail screen; a long press offers either the
 * detail screen or returning the pebble to the caller. Results from detail, search and "show on
 * map" are handed back by finishing this activity.
 */
package org.telvolor.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import org.telvolor.client.CategoryManager;
import org.telvolor.client.Client;
import org.telvolor.client.FeaturedService;
import org.telvolor.client.SearchClient;
import org.telvolor.client.ServiceCenter;
import org.telvolor.client.TileService;
import org.telvolor.client.UserDataCenter;
import org.telvolor.common.Defs;
import org.telvolor.common.ListAdapter2;
import org.telvolor.data.Area;
import org.telvolor.data.Pebble;
import org.telvolor.data.TileArea;
import org.telvolor.utils.AlertDialogs;
import org.telvolor.utils.ServiceCenterConnector;

/**
 * The tabbed view for the pebble list.
 */
public class PebbleList extends TabActivity implements TabHost.TabContentFactory, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	/**
	 * Tag for the log entries written when an item lookup in a list adapter throws.
	 */
	private static final String LOG_TAG = "pebkit";

	/**
	 * Result extra naming the tab that was current when "show on map" was chosen.
	 */
	public static final String TAB_NAME = "tabName";
	/**
	 * Extra key for the pebble sent to the detail screen and returned to the caller.
	 */
	public static final String PEBBLE = "pebble";

	/**
	 * Tab tags; createTabContent picks the tab to build by these, and onPrepareOptionsMenu
	 * compares against the same "inView" text.
	 */
	public static final String IN_VIEW = "inView";
	public static final String FEATURED = "featured";
	public static final String WHATS_NEW = "whatsNew";

	/** Intent extra key for the area the listed pebbles must lie in */
	public static final String AREA = "area";

	/**
	 * Kept so menu and long-click handlers can read the current tab tag.
	 */
	private TabHost mTabHost;
	private LayoutInflater mInflater;

	/**
	 * Indexed 0 for in view, 1 for featured and 2 for what's new; createTabContent fills a slot
	 * when it builds that tab.
	 */
	private View[] mViews = new View[3];
	private ListView[] mListViews = new ListView[3];
	/**
	 * Each adapter's updateEmptyView shows or hides its own slot here.
	 */
	private View[] mEmptyViews = new View[3];

	private InViewAdapter mInViewAdapter;
	private FeaturedAdapter mFeaturedAdapter;
	private WhatsNewAdapter mWhatsNewAdapter;

	private CategoryManager mCategoryManager;

	/**
	 * Bound in onCreate and disconnected and unbound in onDestroy; adapters reach services through
	 * it.
	 */
	public final ServiceCenterConnector mConnection = new ServiceCenterConnector();

	/**
	 * Null when the launching intent has no AREA extra; InViewAdapter then skips area filtering.
	 */
	private Area mArea;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mCategoryManager = CategoryManager.getInstance(this);
		mInflater = getLayoutInflater();

		Resources res = getResources();

		boolean landScape;

		// Landscape tabs get text-only indicators; portrait tabs get text plus an icon.
		int orientation = res.getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			landScape = true;
		} else {
			landScape = false;
		}

		setContentView(R.layout.tab_content);

		mArea = getIntent().getParcelableExtra(AREA);

		TabHost tabHost = getTabHost();
		mTabHost = tabHost;

		final View tabs = tabHost.getTabWidget();
		tabs.setBackgroundColor(getResources().getColor(R.color.tab_background));

		TabHost.TabSpec tspec = tabHost.newTabSpec(IN_VIEW);
		if (landScape) {
			tspec.setIndicator(getString(R.string.pebble_list_in_view));
		} else {
			tspec.setIndicator(getString(R.string.pebble_list_in_view), res
					.getDrawable(R.drawable.ic_tab_view));
		}
		new Intent(this, InViewListActivity.class);
		// Passing this makes createTabContent build the view for this tab's tag.
		tspec.setContent(this);
		tabHost.addTab(tspec);

		tspec = tabHost.newTabSpec(FEATURED)
				.setContent(this);
		if (landScape) {
			tspec.setIndicator(getString(R.string.pebble_list_featured));
		} else {
			tspec.setIndicator(getString(R.string.pebble_list_featured), res
					.getDrawable(R.drawable.ic_tab_featured));
		}
		tabHost.addTab(tspec);

		tspec = tabHost.newTabSpec(WHATS_NEW)
				.setContent(this);
		if (landScape) {
			tspec.setIndicator(getString(R.string.pebble_list_whats_new));
		} else {
			tspec.setIndicator(getString(R.string.pebble_list_whats_new), res
					.getDrawable(R.drawable.ic_tab_history));
		}
		tabHost.addTab(tspec);

		// BIND_AUTO_CREATE starts the service if it is not running.
		bindService(new Intent(Defs.SERVICE), mConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// The connector is disconnected before unbinding, so the adapters detach from their
		// services first.
		mConnection.serviceDisconnect();
		unbindService(mConnection);
 
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	public View createTabContent(String tag) {

		View retval = null;

		// Logs an analytics event naming each tab as its content is created.
		HashMap<String, String> map = new HashMap<String, String>(1);
		map.put("tab", tag);
		FlurryAgent.onEvent("list.createTab", map);

		if (IN_VIEW.equals(tag)) {

			retval = mInflater.inflate(R.layout.list_frame, null);
			ListView lv = (ListView) retval.findViewById(R.id.list1);

			View emptyView = retval.findViewById(R.id.empty);

			mViews[0] = retval;
			mListViews[0] = lv;
			mEmptyViews[0] = emptyView;

			lv.setOnItemClickListener(this);
			lv.setLongClickable(true);
			lv.setOnItemLongClickListener(this);

			InViewAdapter adapter = new InViewAdapter();
			// The adapter is added to the connector before it is set on the list, so it can
			// receive the service.
			mConnection.add(adapter);
			mInViewAdapter = adapter;

			lv.setAdapter(adapter);

			adapter.connect(lv);

			if (emptyView instanceof TextView) {
				((TextView) emptyView).setText(R.string.pebble_list_in_view_empty);
			}
		} else if (FEATURED.equals(tag)) {
			// The featured tab uses a different frame whose empty view is a ViewGroup.
			retval = mInflater.inflate(R.layout.list_frame_ex, null);
			ListView lv = (ListView) retval.findViewById(R.id.list1);
			ViewGroup emptyView = (ViewGroup) retval.findViewById(R.id.empty);

			mViews[1] = retval;
			mListViews[1] = lv;
			mEmptyViews[1] = emptyView;

			lv.setOnItemClickListener(this);
			lv.setLongClickable(true);
			lv.setOnItemLongClickListener(this);

			FeaturedAdapter adapter = new FeaturedAdapter();
			mConnection.add(adapter);
			mFeaturedAdapter = adapter;

			lv.setAdapter(adapter);

			adapter.connect(lv);

			// With attachToRoot true, the loading layout is added inside the empty view instead of
			// showing text.
			mInflater.inflate(R.layout.empty_view_loading, emptyView, true);
		} else if (WHATS_NEW.equals(tag)) {
			retval = mInflater.inflate(R.layout.list_frame, null);
			ListView lv = (ListView) retval.findViewById(R.id.list1);
			View emptyView = retval.findViewById(R.id.empty);

			mViews[2] = retval;
			mListViews[2] = lv;
			mEmptyViews[2] = emptyView;

			lv.setOnItemClickListener(this);
			lv.setLongClickable(true);
			lv.setOnItemLongClickListener(this);

			WhatsNewAdapter adapter = new WhatsNewAdapter();
			mConnection.add(adapter);
			mWhatsNewAdapter = adapter;

			lv.setAdapter(adapter);

			adapter.connect(lv);

			if (emptyView instanceof TextView) {
				((TextView) emptyView).setText(R.string.search_empty);
			}
		}

		// Null is returned for any tag other than the three known ones.
		return retval;
	}

	/**
	 * Shown by WhatsNewAdapter.call when a search callback reports -1.
	 */
	private static final int DLG_SEARCH_FAIL = 1;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;

		switch (id) {
		case DLG_SEARCH_FAIL:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.search_retry_title);
			builder.setMessage(R.string.search_retry_message);
			builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Retrying clears the adapter's failed flag, so its loading row asks for more
					// results again.
					if (mWhatsNewAdapter != null) {
						mWhatsNewAdapter.retry();
					}
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			// Not cancelable, so the user must choose Retry or Cancel.
			builder.setCancelable(false);

			dlg = builder.create();
			break;
		default:
			dlg = super.onCreateDialog(id);
			break;
		}

		return dlg;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Pebble p;

		try {
			// Any exception here, including from the cast, is caught and logged, and the tap is
			// ignored.
			p = ((ListAdapter2) parent.getAdapter()).getItem(position);

			// Null items, such as the loading row in what's new, and unavailable pebbles go to
			// reportUnavailablePebble.
			if (p != null && p.available()) {
				Intent intent = new Intent(Defs.DETAIL);
				// The map center comes from the launching intent, with 0 when it is missing, and
				// is forwarded to the detail screen.
				int lat = getIntent().getIntExtra("centerLatitude", 0);
				int lon = getIntent().getIntExtra("centerLongitude", 0);

				intent.putExtra("centerLatitude", lat);
				intent.putExtra("centerLongitude", lon);
				intent.putExtra(PEBBLE, p);
				// The request code R.string.detail is matched in onActivityResult.
				startActivityForResult(intent, R.string.detail);
        
				// Logs the tab, row position, category, positive rating and video flag for the
				// tapped pebble.
				HashMap<String, String> event = new HashMap<String, String>(5);
				event.put("tab", getTabHost().getCurrentTabTag());
				event.put("position", String.valueOf(position));
				event.put("category", p.categoryIdHex());
				event.put("rating", String.valueOf(p.ratingPositive()));
				event.put("hasVideo", String.valueOf(p.hasVideo()));
				FlurryAgent.onEvent("list.click", event);
        
			} else {
				reportUnavailablePebble(p);
			}
     
		} catch (Exception e) {
			Log.e(LOG_TAG, "PebbleList, failed to get item in list adapter", e);
		}
		
	}

	/**
	 * Returns true on every path, so the long press is always consumed.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		
		Pebble p;
		try {
			p = ((ListAdapter2) parent.getAdapter()).getItem(position);
			if (p == null || !p.available()) {
				reportUnavailablePebble(p);
				return true;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "PebbleList, failed to get item in list adapter", e);
			return true;
		}
		
		final Pebble fp = p;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] items = new String[] { getString(R.string.pebble_list_show_detail),
				getString(R.string.pebble_list_show_on_map) };

		builder.setItems(items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// "Show detail" reuses the tap handler with the same arguments.
					onItemClick(parent, view, position, id);
					break;
				case 1:
					// "Show on map" returns the launching intent itself, with the pebble and
					// current tab added, as the result.
					Intent intent = getIntent();
					intent.putExtra(PEBBLE, fp);
					intent.putExtra(TAB_NAME, mTabHost.getCurrentTabTag());
					setResult(RESULT_OK, intent);
					finish();
					break;
				default:
					break;
				}
			}
		});

		builder.show();

		return true;
	}

	public void reportUnavailablePebble(final Pebble p) {

		// A deleted pebble gets a confirmation that removes it from favourites and the user's
		// posts; any other unavailable pebble gets a plain message.
		if (p.deleted()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(PebbleList.this);
			builder.setMessage(R.string.delete_unavailable_pebble_list);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// The service may not be connected yet, in which case only a toast is shown.
					if (mConnection.serviceCenter() == null) {
						Toast.makeText(PebbleList.this,
								R.string.err_service_not_available,
								Toast.LENGTH_SHORT).show();
          } else {
        	  mConnection.serviceCenter().getUserDataCenter().removeFavourite(p.uuid());
        	  mConnection.serviceCenter().getUserDataCenter().removeMyPost(p.uuid());
          }
				}
			});
			builder.setNegativeButton(android.R.string.cancel, AlertDialogs.EMPTY_CLICK_LISTENER);
			builder.show();
		} else {
			AlertDialogs.msgbox(PebbleList.this, R.string.sync_unavailable_pebble_message);
		}
	}

	@Override
	public boolean onSearchRequested() {
		// The search key closes this list with RESULT_SEARCH; returning false starts no search UI
		// here.
		setResult(MainActivity.RESULT_SEARCH);
		finish();
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any non-canceled result from detail is passed on unchanged; for example, detail
		// returning RESULT_OK with data makes this activity finish with RESULT_OK and that same
		// data.
		if (requestCode == R.string.detail && resultCode != RESULT_CANCELED) {
			setResult(resultCode, data);
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu item ids are the string resource ids of their titles, which onOptionsItemSelected
		// switches on.
		menu.add(0, R.string.search, 0, R.string.search).setIcon(android.R.drawable.ic_menu_search);
		menu.add(0, R.string.post_pebble, 0, R.string.post_pebble).setIcon(
				R.drawable.ic_menu_post_pebble);
		menu.add(0, R.string.refresh, 0, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		boolean isInView = "inView".equals(mTabHost.getCurrentTabTag());
		MenuItem item = menu.findItem(R.string.refresh);
		// Refresh is offered only while the in-view tab is current.
		item.setVisible(isInView);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		Intent i;
		ServiceCenter serviceCenter;

		switch (item.getItemId()) {
		case R.string.post_pebble:

			i = new Intent(Defs.POST_PEBBLE);

			int lat = getIntent().getIntExtra("centerLatitude", 0);
			int lon = getIntent().getIntExtra("centerLongitude", 0);

			i.putExtra("centerLatitude", lat);
			i.putExtra("centerLongitude", lon);

			// Zoom level defaults to 13 when the launching intent gives none.
			int zoom = getIntent().getIntExtra("centerZoomLevel", 13);
			i.putExtra("centerZoomLevel", zoom);
			startActivityForResult(i, R.string.post_pebble);

			FlurryAgent.onEvent("list.post");

			break;

		case R.string.search:

			setResult(MainActivity.RESULT_SEARCH);
			finish();

			break;

		case R.string.refresh:
			serviceCenter = mConnection.serviceCenter();

			if (serviceCenter == null) {
        Toast.makeText(this, R.string.err_service_not_available, Toast.LENGTH_SHORT).show();
			} else {
				// refresh() returning false means the tile service refused the request, which is
				// reported with a toast.
				if (!serviceCenter.getTileService().refresh()) {
          Toast.makeText(this, R.string.err_refresh_reject, Toast.LENGTH_SHORT).show();
				}
			}

			// The refresh event is logged even when the service is unavailable.
			FlurryAgent.onEvent("list.refresh");

			break;

		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}

		return retVal;
	}

	/**
	 * Lists the special pebble, favourites and tile pebbles, narrowed by mArea when it is set and
	 * ordered by Pebble.compareByCreateTime.
	 */
	protected class InViewAdapter extends ListAdapter2 implements org.telvolor.client.Callback<TileArea> {

		private Pebble[] mPebbles;

		private TileService mTileService;
		private UserDataCenter mUserData;

		public InViewAdapter() {
			super(PebbleList.this, mCategoryManager);
		}

		/**
		 * Both arguments are ignored; the whole list is rebuilt from the tile and user-data
		 * services each time.
		 */
		public void call(String key, TileArea val) {

			// The set keeps a pebble found in more than one source only once, as judged by
			// Pebble's equals and hashCode.
			HashSet<Pebble> pebbles = new HashSet<Pebble>();
			Collection<Pebble> favPebbles = mTileService.getFavouritePebble();

			Pebble special = mUserData.getSpecial();
			if (special != null) {
				if (mArea == null || mArea.contains(special.location())) {
					pebbles.add(special);
				}
			}

			// Favourites are added only when an area is set, and only those inside it.
			if (mArea != null) {
				for (Pebble p : favPebbles) {
					if (mArea.contains(p.location())) {
						pebbles.add(p);
					}
				}
			}

			// With no area every tile pebble is added; with an area, tile pebbles that are
			// favourites are skipped, so a favourite outside the area stays out even when a tile
			// holds it.
			for (Collection<Pebble> ps : mTileService.getTilePebble().values()) {
				if (mArea == null) {
					pebbles.addAll(ps);
				} else {
					for (Pebble p : ps) {
						if (!favPebbles.contains(p) && mArea.contains(p.location())) {
							pebbles.add(p);
						}
					}
				}
			}

			// Convert pebbles to array

			final Pebble[] parr = pebbles.toArray(new Pebble[pebbles.size()]);
			Arrays.sort(parr, Pebble.compareByCreateTime);

			// The new array is published on the UI thread, so getCount and getItem always read it
			// from there.
			runOnUiThread(new Runnable() {
				public void run() {
					mPebbles = parr;
					notifyDataSetChanged();
					updateEmptyView();
				}
			});
		}

		private void updateEmptyView() {
			mEmptyViews[0].setVisibility(this.getCount() == 0 ? View.VISIBLE : View.GONE);
		}

		public int getCount() {
			// Zero before the first call has run.
			return mPebbles == null ? 0 : mPebbles.length;
		}

		public Pebble getItem(int i) {
			// No bounds check; positions must be below getCount.
			return mPebbles[i];
		}

		@Override
		public void serviceConnect(ServiceCenter services) {

			// The services are stored before the listener is registered and call runs, because
			// call reads both.
			mTileService = services.getTileService();
			mUserData = services.getUserDataCenter();

			super.serviceConnect(services);

			mTileService.addOnDataChangedListener(this, true);

			// Fills the list at once instead of waiting for the first data change.
			call("", TileArea.EMPTY);
		}

		@Override
		public void serviceDisconnect() {
			// The listener is removed before the references are cleared.
			mTileService.removeOnDataChangedListener(this);
			mTileService = null;
			mUserData = null;

			super.serviceDisconnect();
		}

	}

	/**
	 * Reads the featured list straight from the service on each call; only a "featuredChanged"
	 * callback refreshes the view.
	 */
	protected class FeaturedAdapter extends ListAdapter2 implements org.telvolor.client.Callback<FeaturedService> {

		private FeaturedService featuredService;

		public FeaturedAdapter() {
			super(PebbleList.this, mCategoryManager);
		}

		public int getCount() {
			return featuredService == null ? 0 : featuredService.getFeaturedList().size();
		}

		public Pebble getItem(int i) {
			// Null while no service is connected.
			return featuredService == null ? null : featuredService.getFeaturedList().get(i);
		}

		public void call(String key, FeaturedService val) {
			if ("featuredChanged".equals(key)) {
				runOnUiThread(new Runnable() {
					public void run() {
						notifyDataSetChanged();
						updateEmptyView();
					}
				});
			}
		}

		private void updateEmptyView() {
			mEmptyViews[1].setVisibility(this.getCount() == 0 ? View.VISIBLE : View.GONE);
		}

		@Override
		public void serviceConnect(ServiceCenter services) {
			super.serviceConnect(services);

			featuredService = services.getFeaturedService();
			featuredService.addOnDataChangedListener(this, false);
			// The first fill happens here, because the listener only fires on later changes.
			notifyDataSetChanged();
			updateEmptyView();
		}

		@Override
		public void serviceDisconnect() {
			// After the service is dropped, getCount returns 0, so the notification empties the
			// list and shows the empty view.
			super.serviceDisconnect();

			featuredService.removeOnDataChangedListener(this);
			featuredService = null;
			notifyDataSetChanged();
			updateEmptyView();
		}

	}

	/**
	 * Pages through a what's-new search client; an extra row at the end loads more results while
	 * the search is unfinished, and failed stops further loading until retry.
	 */
	class WhatsNewAdapter extends ListAdapter2 implements Client, org.telvolor.client.Callback<Integer> {

		private SearchClient client;
		private boolean failed;

		public WhatsNewAdapter() {
			super(PebbleList.this, mCategoryManager);
		}

		@Override
		public void serviceConnect(ServiceCenter services) {
			super.serviceConnect(services);

			client = services.getSearchService().whatsNew();
			client.listeners().addOnDataChangedListener(this, false);
			// Requests the first page as soon as the service is connected.
			client.requireMore();

			notifyDataSetChanged();
		}

		@Override
		public void serviceDisconnect() {
			super.serviceDisconnect();

			client.listeners().removeOnDataChangedListener(this);
			client = null;

			notifyDataSetChanged();
		}

		public int getCount() {

			int retval = 0;

			if (client != null) {
				// The read lock keeps the pebble count and isAll consistent with each other while
				// the client updates.
				client.lock().readLock().lock();
				try {
					retval = client.pebbles().size();
					boolean isAll = client.isAll();

					// an extra row shows the loading indicator while more results may come
					if (!isAll) {
						// For example, 20 pebbles with more to come gives 21 rows, and row 20
						// becomes the loading row.
						retval++;
					}
				} finally {
					client.lock().readLock().unlock();
				}
			}

			return retval;
		}

		public Pebble getItem(int position) {
			client.lock().readLock().lock();
			try {
				// A position past the loaded pebbles returns null, which marks the loading row.
				return position >= client.pebbles().size() ? null : client.pebbles().get(position);
			} finally {
				client.lock().readLock().unlock();
			}
		}

		public void call(String key, final Integer val) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (client != null) {
						// A value of -1 marks failure; failed stops getView from requesting more
						// until retry clears it.
						if (val == -1) {
							failed = true;
							showDialog(DLG_SEARCH_FAIL);
						}
						// A finished search with no results sets the empty view's text.
						if (client.isAll() && client.pebbles().size() == 0) {
							if (mEmptyViews[2] instanceof TextView) {
								((TextView) mEmptyViews[2]).setText(R.string.search_empty);
							}
						}
						notifyDataSetChanged();
					}
				}
			});
		}

		public void retry() {
			// Clearing the flag and redrawing lets the loading row's getView call requireMore
			// again.
			failed = false;
			this.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View retval;
			Pebble p = getItem(position);

			// The loading row is inflated fresh and ignores convertView; while not failed, drawing
			// it requests the next page.
			if (p == null) {
				if (!failed) {
					client.requireMore();
				}
				retval = mInflater.inflate(R.layout.search_list_loading, parent, false);
			} else {
				retval = super.getView(position, convertView, parent);
			}

			return retval;
		}
	}
}

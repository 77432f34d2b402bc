/*
 * Lists the pebbles inside an optional Area taken from the launching intent, gathered from the
 * tile service, the user's favourites and the user's special pebble. A PebbleList parent's
 * connector is reused; otherwise the activity binds the service in onCreate and unbinds it in
 * onDestroy. When the service connects, the adapter registers for tile changes and runs call once
 * straight away. Each call rebuilds a deduplicated array sorted by creation time and swaps it in
 * on the UI thread.
 */
package org.telvolor.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import org.telvolor.client.Callback;
import org.telvolor.client.CategoryManager;
import org.telvolor.client.ServiceCenter;
import org.telvolor.client.TileService;
import org.telvolor.client.UserDataCenter;
import org.telvolor.common.Defs;
import org.telvolor.common.ListAdapter2;
import org.telvolor.data.Area;
import org.telvolor.data.Pebble;
import org.telvolor.data.TileArea;
import org.telvolor.utils.ServiceCenterConnector;

public class InViewListActivity extends Activity {
	public static final String AREA = "area";
	
	private ServiceCenterConnector mConnection = new ServiceCenterConnector();
	private boolean mConnectionParent = false;
	
	/**
	 * Region filter from the AREA extra; null means pebbles are not filtered by location.
	 */
	private Area mArea;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mArea = getIntent().getParcelableExtra(AREA);

		if (getParent() instanceof PebbleList) {
			mConnection = ((PebbleList)getParent()).mConnection;
			mConnectionParent = true;
		}

		setContentView(R.layout.list_frame);

		ListView listView = (ListView)findViewById(R.id.list1);
		View emptyView = findViewById(R.id.empty);
		
		if (getParent() instanceof OnItemClickListener) {
			listView.setOnItemClickListener((OnItemClickListener)getParent());
		}
		
		listView.setLongClickable(true);
		
		if (getParent() instanceof OnItemLongClickListener) {
			listView.setOnItemLongClickListener((OnItemLongClickListener)getParent());
		}
		
		InViewAdapter adapter = new InViewAdapter();
		mConnection.add(adapter);
		
		listView.setAdapter(adapter);
		adapter.connect(listView);

		if (emptyView instanceof TextView) {
			((TextView)emptyView).setText(R.string.pebble_list_in_view_empty);
		}
		
		// Bind only for a connector this activity created; a parent's connector is left to the
		// parent.
		if (!mConnectionParent) {
			bindService(new Intent(Defs.SERVICE), mConnection, BIND_AUTO_CREATE);
		}
	}
	
	@Override
	protected void onDestroy() {
		if (!mConnectionParent) {
			mConnection.serviceDisconnect();
			unbindService(mConnection);
		}
		super.onDestroy();
	}
	
	protected class InViewAdapter extends ListAdapter2 implements Callback<TileArea> {
		private TileService mTileService;
		private UserDataCenter mUserData;
		
		private Pebble[] mPebbles;
		
		public InViewAdapter() {
			super(InViewListActivity.this, CategoryManager.getInstance(InViewListActivity.this));
		}
		
		@Override
		public void call(String key, TileArea val) {
			HashSet<Pebble> pebbles;
			Collection<Pebble> favPebbles;
			Pebble special;
			{
				// A HashSet drops pebbles that come from more than one source.
				pebbles = new HashSet<Pebble>();
				favPebbles = mTileService.getFavouritePebble();
				
				special = mUserData.getSpecial();
				// The special pebble is kept when there is no area or when it lies inside the
				// area.
				if (special != null && (mArea == null || mArea.contains(special.location()))) {
					pebbles.add(special);
				}
				
				// Favourites are added here only when there is an area, and only those inside it;
				// without an area they appear only if the tile service also lists them.
				if (mArea != null) {
					for (Pebble p : favPebbles) {
						if (mArea.contains(p.location()))
							pebbles.add(p);
					}
				}
				
			}

			// With no area every tile pebble is kept; with one, only those inside it that are not
			// favourites, since in-area favourites were added above. Example: favourites A
			// (inside) and B (outside) with tile pebbles A and C (inside) give {A, C}.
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

			// The array is built and sorted before posting, and only the assignment and refresh
			// run on the UI thread, so getCount and getItem see a finished array rather than one
			// being filled.
			final Pebble[] parr = pebbles.toArray(new Pebble[pebbles.size()]);
			Arrays.sort(parr, Pebble.compareByCreateTime);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mPebbles = parr;
					notifyDataSetChanged();
					updateEmptyView();
				}
			});
		}
		
		private void updateEmptyView() {
			findViewById(R.id.empty).setVisibility(getCount() == 0 ? View.VISIBLE : View.GONE);
		}
		
		@Override
		public int getCount() {
			return mPebbles == null ? 0 : mPebbles.length;
		}

		@Override
		public Pebble getItem(int position) {
			return mPebbles[position];
		}
		
		@Override
		public void serviceConnect(ServiceCenter services) {
			// Both services are stored before super.serviceConnect and before the first call,
			// which reads both of them.
			mTileService = services.getTileService();
			mUserData = services.getUserDataCenter();
			super.serviceConnect(services);
			mTileService.addOnDataChangedListener(this, true);
			// Fills the list at once; call does not read its key or value.
			call("", TileArea.EMPTY);
		}
		
		@Override
		public void serviceDisconnect() {
			// Unregistering first stops further calls, which would dereference the fields cleared
			// next.
			mTileService.removeOnDataChangedListener(this);
			mTileService = null;
			mUserData = null;
			super.serviceDisconnect();
		}
	}
}

/*
 * Shows the featured pebbles in a list that reads straight from the featured service. The activity
 * either reuses the connector of a PebbleList parent or creates its own, binding it in onCreate
 * and unbinding it in onDestroy. The adapter is added to that connector, and its serviceConnect
 * and serviceDisconnect attach and detach the featured service. Until a service is attached the
 * adapter reports no rows, and each featuredChanged callback refreshes the list and the empty view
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

import org.telvolor.client.Callback;
import org.telvolor.client.CategoryManager;
import org.telvolor.client.FeaturedService;
import org.telvolor.client.ServiceCenter;
import org.telvolor.common.Defs;
import org.telvolor.common.ListAdapter2;
import org.telvolor.data.Pebble;
import org.telvolor.utils.ServiceCenterConnector;

public class FeaturedListActivity extends Activity {
	private ServiceCenterConnector mConnection = new ServiceCenterConnector();
	/**
	 * True when the connector comes from a PebbleList parent; the parent then owns the binding, so
	 * this activity neither binds nor unbinds it.
	 */
	private boolean mConnectionParent = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getParent() instanceof PebbleList) {
			mConnection = ((PebbleList)getParent()).mConnection;
			mConnectionParent = true;
		}

		setContentView(R.layout.list_frame);
		
		ListView listView = (ListView)findViewById(R.id.list1);
		View emptyView = findViewById(R.id.empty);
		
		// Item clicks and long clicks go to the parent activity only when it implements the
		// matching listener; standalone, the list gets no click handlers.
		if (getParent() instanceof OnItemClickListener) {
			listView.setOnItemClickListener((OnItemClickListener)getParent());
		}
		
		listView.setLongClickable(true);
		
		if (getParent() instanceof OnItemLongClickListener) {
			listView.setOnItemLongClickListener((OnItemLongClickListener)getParent());
		}
		
		FeaturedAdapter adapter = new FeaturedAdapter();
		mConnection.add(adapter);
		
		listView.setAdapter(adapter);
		adapter.connect(listView);
		
		if (emptyView instanceof TextView) {
			((TextView)emptyView).setText(R.string.pebble_list_featured_empty);
		}
		
		// Binding happens only for a connector this activity created; a shared connector is left
		// to the parent.
		if (!mConnectionParent) {
			bindService(new Intent(Defs.SERVICE), mConnection, BIND_AUTO_CREATE);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Adapters are disconnected before unbinding, and only for a connector this activity bound
		// itself.
		if (!mConnectionParent) {
			mConnection.serviceDisconnect();
			unbindService(mConnection);
		}
		super.onDestroy();
	}

	protected class FeaturedAdapter extends ListAdapter2 implements Callback<FeaturedService> {
		private FeaturedService featuredService;

		public FeaturedAdapter() {
			super(FeaturedListActivity.this, CategoryManager.getInstance(FeaturedListActivity.this));
		}

		@Override
		public int getCount() {
			// Zero rows while no service is attached, so the list stays empty before
			// serviceConnect and after serviceDisconnect.
			return featuredService == null ? 0 : featuredService.getFeaturedList().size();
		}

		@Override
		public Pebble getItem(int i) {
			return featuredService == null ? null : featuredService.getFeaturedList().get(i);
		}

		@Override
		public void call(String key, FeaturedService val) {
			// Other keys are ignored; the refresh is posted to the UI thread because adapter
			// change notifications must run there.
			if ("featuredChanged".equals(key)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
						updateEmptyView();
					}
				});
			}
		}
		
		private void updateEmptyView() {
			// The empty-state text is visible only when there are no rows.
			findViewById(R.id.empty).setVisibility(getCount() == 0 ? View.VISIBLE : View.GONE);
		}

		@Override
		public void serviceConnect(ServiceCenter services) {
			super.serviceConnect(services);
			
			// The service is stored before refreshing so getCount reads its list, and the listener
			// is registered so later featuredChanged events reach call.
			featuredService = services.getFeaturedService();
			featuredService.addOnDataChangedListener(this, false);
			notifyDataSetChanged();
			updateEmptyView();
		}
		
		@Override
		public void serviceDisconnect() {
			super.serviceDisconnect();
			
			// Unregister before dropping the reference, then refresh so the list and empty view
			// show no rows.
			featuredService.removeOnDataChangedListener(this);
			featuredService = null;
			notifyDataSetChanged();
			updateEmptyView();
		}
	}
}

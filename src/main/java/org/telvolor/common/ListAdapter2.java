/*
 * Base adapter for lists of items drawn as `ListItem2` rows. Subclasses supply `getCount` and
 * `getItem`. `connect` attaches the adapter with scroll and touch listeners. Those listeners track
 * the list's scroll state so that rows are set to status 2 while the list moves and back to 0 once
 * it settles. Every row it inflates is registered in `clients`, so service connect and disconnect
 * reach the rows as well as the adapter.
 */
package org.telvolor.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import org.telvolor.android.R;
import org.telvolor.client.CategoryManager;
import org.telvolor.client.Client;
import org.telvolor.client.ServiceCenter;
import org.telvolor.data.Pebble;
import org.telvolor.utils.ClientManager;
import org.telvolor.widget.ListItem2;

/**
 * Requires an idle/scroll status on rows and a single row layout.
 */
public abstract class ListAdapter2 extends BaseAdapter implements Client
{
	// --------------------------------------------------------------
	// service stuff

	final protected ClientManager clients = new ClientManager();

	@Override
	public void serviceConnect(ServiceCenter services)
	{
		clients.serviceConnect(services);
		notifyDataSetChanged();
	}

	@Override
	public void serviceDisconnect()
	{
		clients.serviceDisconnect();
		notifyDataSetChanged();
	}

	// --------------------------------------------------------------
	// list view stuff

	protected ListView listView;
	/**
	 * The last scroll state seen, read by `getView` to choose a row's status.
	 */
	private int listScrollStatus;

	private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			// When the list becomes idle, every visible row is reset to status 0. Rows bound
			// during the scroll were given status 2.
			listScrollStatus = scrollState;
			switch (scrollState)
			{
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					int n = view.getChildCount();
					for (int i = 0; i < n; i++)
					{
						View v = view.getChildAt(i);
						if (v instanceof ListItem2)
						{
							((ListItem2) v).setStatus(0);
						}
					}
					break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
		}
	};

	/**
	 * Detaches any earlier list first, so only one list ever holds this adapter's listeners. The
	 * state is reset to idle because the new list starts at rest.
	 */
	public void connect(ListView list)
	{
		disconnect();

		listScrollStatus = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
		this.listView = list;
		this.listView.setOnScrollListener(scrollListener);
		this.listView.setOnTouchListener(touchListener);
		this.listView.setAdapter(this);
	}

	/**
	 * Clears the listeners and the adapter on the old list, so it stops calling back into this
	 * adapter.
	 */
	public void disconnect()
	{
		if (listView != null)
		{
			this.listView.setOnScrollListener(null);
			this.listView.setOnTouchListener(null);
			this.listView.setAdapter(null);
		}
		listView = null;
	}

	// --------------------------------------------------------------
	// core

	private final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Runs 20 ms after a finger lifts. If the list is still in touch-scroll by then,
			// meaning no fling or idle change arrived, it forces the idle pass.
			if (listScrollStatus == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
			{
				scrollListener.onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			}
		}
	};

	private final View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View view, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_UP && listScrollStatus == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
			{
				// Removing the pending message first leaves only one delayed check for the latest
				// lift.
				handler.removeMessages(1);
				handler.sendEmptyMessageDelayed(1, 20);
			}
			// Returns false so the list still handles the touch itself.
			return false;
		}
	};

	protected Context context;
	private LayoutInflater layoutInflater;
	protected CategoryManager categoryManager;

	public ListAdapter2(Context context, CategoryManager categoryManager)
	{
		this.context = context;
		this.layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.categoryManager = categoryManager;
	}

	@Override
	abstract public int getCount();

	@Override
	abstract public Pebble getItem(int i);

	@Override
	public long getItemId(int i)
	{
		Pebble p = getItem(i);
		// An empty position gets id 0.
		return (p == null) ? 0 : p.identification();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ListItem2 item = convertView instanceof ListItem2 ? (ListItem2) convertView : null;
		if (item == null)
		{
			item = (ListItem2) layoutInflater.inflate(R.layout.list_item2, parent, false);
			// Each newly inflated row is registered once. Recycled rows are already in `clients`.
			clients.add(item);
		}
		// Rows bound while the list moves get status 2 until the idle pass resets them.
		if (listScrollStatus == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
		{
			item.setStatus(0);
		}
		else
		{
			item.setStatus(2);
		}
		item.setPebble(getItem(position));
		// Even positions (0, 2, …) are marked odd.
		item.setOdd((position % 2) == 0);
		return item;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	@Override
	public int getItemViewType(int position)
	{
		return 0;
	}
}

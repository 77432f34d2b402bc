/*
 * Base adapter for lists that draw an available item as a `ListItem3` row and an unavailable one
 * as a `ListItem2` row, using two view types. Subclasses supply `getCount` and `getItem`.
 * `connect` installs scroll and touch listeners. These set rows bound during a scroll to status 2
 * and reset visible `ListItem3` rows to 0 once the list is idle. Every inflated row of either kind
 * joins `clients`, so service events reach the rows as well.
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
import org.telvolor.widget.ListItem3;

public abstract class ListAdapter3 extends BaseAdapter implements Client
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
	 * Last scroll state, read by `getView` when binding each row.
	 */
	private int listScrollStatus;

	private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			listScrollStatus = scrollState;
			switch (scrollState)
			{
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					int n = view.getChildCount();
					for (int i = 0; i < n; i++)
					{
						View v = view.getChildAt(i);
						// Only `ListItem3` rows are reset on idle. `ListItem2` rows keep the
						// status they were bound with until they are bound again.
						if (v instanceof ListItem3)
						{
							((ListItem3) v).setStatus(0);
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
	 * Drops any earlier list before attaching, and starts from the idle state.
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
			// A touch-scroll with no later state change 20 ms after the finger lifts is treated as
			// idle, so rows still get reset.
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
				// Keeps a single pending check, replacing any earlier one.
				handler.removeMessages(1);
				handler.sendEmptyMessageDelayed(1, 20);
			}
			return false;
		}
	};

	protected Context context;
	private LayoutInflater layoutInflater;
	protected CategoryManager categoryManager;

	public ListAdapter3(Context context, CategoryManager categoryManager)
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
		return (p == null) ? 0 : p.identification();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// `getItem` must return an item for every position this method handles, because
		// availability is read from it.
		Pebble p = getItem(position);
		
		View view;

		// Available items use `ListItem3`. Because `getItemViewType` sorts by the same test, the
		// recycled view normally already has the matching class.
		if (p.available())
		{
			ListItem3 listItem3 = null;
			if (convertView instanceof ListItem3)
			{
				listItem3 = (ListItem3)convertView;
				view = listItem3;
			}
			else
			{
				view = null;
			}
			
			// Inflates only when nothing suitable was recycled. Each new row joins `clients` once.
			if (listItem3 == null)
			{
				listItem3 = (ListItem3) layoutInflater.inflate(R.layout.list_item3, parent, false);
				view = listItem3;
				clients.add(listItem3);
			}
			// Status 2 while the list moves, 0 when idle.
			if (listScrollStatus == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
			{
				listItem3.setStatus(0);
			}
			else
			{
				listItem3.setStatus(2);
			}
			listItem3.setPebble(p);
			listItem3.setOdd((position % 2) == 0);
		}
		else
		{
			// Unavailable items are drawn with the `ListItem2` layout instead.
			ListItem2 listItem2;
			if (convertView instanceof ListItem2)
			{
				listItem2 = (ListItem2)convertView;
				view = listItem2;
			}
			else
			{
				view = null;
				listItem2 = null;
			}
			if (listItem2 == null)
			{
				view = listItem2 = (ListItem2) layoutInflater.inflate(R.layout.list_item2, parent, false);
				clients.add(listItem2);
			}
			if (listScrollStatus == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
			{
				listItem2.setStatus(0);
			}
			else
			{
				listItem2.setStatus(2);
			}
			// This fetches the item again with `getItem` rather than reusing `p`.
			listItem2.setPebble(getItem(position));
			listItem2.setOdd((position % 2) == 0);
		}
		
		return view;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public int getViewTypeCount()
	{
		// Two types: 0 for `ListItem3`, 1 for `ListItem2`. This lets the list recycle each layout
		// separately.
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		Pebble p = getItem(position);
		// Must agree with the test in `getView`, or recycled views would have the wrong class.
		return p.available() ? 0 : 1;
	}
}

/*
 * Shows a list of items you set directly in `list_item1` rows, with no paging. `setPebbles`
 * replaces the backing list and refreshes the view. Each row also receives the category service
 * and user data captured by `serviceConnect`, which `serviceDisconnect` clears to null.
 */
package org.telvolor.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.List;

import org.telvolor.android.R;
import org.telvolor.client.CategoryService;
import org.telvolor.client.Client;
import org.telvolor.client.ServiceCenter;
import org.telvolor.client.UserDataCenter;
import org.telvolor.data.Pebble;
import org.telvolor.widget.ListItem1;

/**
 * Adapter of directly set items, rendered as `ListItem1` rows with a single view type.
 */
public class ListAdapter1 extends BaseAdapter implements Client
{
	// --------------------------------------------------------------
	// service stuff

	private CategoryService categoryService;
	/**
	 * Null until `serviceConnect` runs and after `serviceDisconnect`. It is passed as is to every
	 * row.
	 */
	private UserDataCenter userData;

	@Override
	public void serviceConnect(ServiceCenter services)
	{
		categoryService = services.getCategoryService();
		userData = services.getUserDataCenter();
		notifyDataSetChanged();
	}

	@Override
	public void serviceDisconnect()
	{
		categoryService = null;
		userData = null;
		notifyDataSetChanged();
	}

	// --------------------------------------------------------------
	// core

	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Starts empty, not null, so `getCount` works before `setPebbles` is called.
	 */
	private List<Pebble> pebbles = Collections.emptyList();

	public ListAdapter1(Context context)
	{
		this.context = context;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public List<Pebble> pebbles()
	{
		return pebbles;
	}

	/**
	 * Keeps the given list reference, so `getCount` and `getView` read it directly and a null
	 * value would fail there.
	 */
	public void setPebbles(List<Pebble> value)
	{
		this.pebbles = value;
		notifyDataSetChanged();
	}

	public void clearPebbles()
	{
		setPebbles(Collections.<Pebble> emptyList());
	}

	@Override
	public int getCount()
	{
		return pebbles.size();
	}

	@Override
	public Pebble getItem(int i)
	{
		return pebbles.get(i);
	}

	@Override
	public long getItemId(int i)
    {
	    // The item's own id. This matches `hasStableIds` returning true.
	    return pebbles.get(i).identification();
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Reuses a recycled row only if it is a `ListItem1`, otherwise inflates a new one.
		ListItem1 item = convertView instanceof ListItem1 ? (ListItem1) convertView : null;
		
		if (item == null)
		{
			item = (ListItem1) layoutInflater.inflate(R.layout.list_item1, parent, false);
		}
		// Services may be null here if no service is connected.
		item.setPebble(pebbles.get(position), categoryService, userData);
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

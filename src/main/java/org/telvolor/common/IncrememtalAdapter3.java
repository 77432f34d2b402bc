/*
 * Lists items for a fixed list of ids (`shids`) that are fetched from the profile service in pages
 * of `incrementAmount()`, growing `list` as answers arrive. When the list view asks for the extra
 * last row, `getView` starts the next fetch through `requireMore`. `status` records whether a
 * request is pending. The callback posts each answer to the adapter's handler, and there it either
 * appends the page or shows a retry dialog. `setShids` must be called before anything loads, and
 * `serviceConnect` must have supplied a profile service.
 */
package org.telvolor.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.telvolor.android.R;
import org.telvolor.client.Callback;
import org.telvolor.client.CategoryManager;
import org.telvolor.client.ProfileService;
import org.telvolor.client.ServiceCenter;
import org.telvolor.data.Pebble;
import org.telvolor.utils.AlertDialogs;

// listAdapter3 adds profile service support
public class IncrememtalAdapter3 extends ListAdapter3
{
	// 0 = normal, 1 = loading, -1 = failed
	protected int status = 0;
	/**
	 * Items fetched so far, or null until the first page arrives. It holds only available items
	 * when `filterUnavailable()` is true, so it can be shorter than `cursor`.
	 */
	protected ArrayList<Pebble> list;
	/**
	 * Key of the current id set. It goes with each request, and an answer carrying any other key
	 * is dropped.
	 */
	protected String key;
	protected ArrayList<String> shids;
	/**
	 * Index in `shids` of the next id to request. It advances by the size of each answer, not by
	 * the number of items kept.
	 */
	protected int cursor;

	// ------------------------------------------------
	// profile service support

	private ProfileService profileService;

	@Override
	public void serviceConnect(ServiceCenter services)
	{
		super.serviceConnect(services);
		// Without this reference `requireMore` does nothing and answers are ignored. The refresh
		// lets a loader row that is already visible trigger a fetch now.
		profileService = services.getProfileService();
		notifyDataSetChanged();
	}

	@Override
	public void serviceDisconnect()
	{
		super.serviceDisconnect();
		profileService = null;
	}

	// ------------------------------------------------
	// core

	private LayoutInflater layoutInflater;

	public IncrememtalAdapter3(Context context, CategoryManager categoryManager)
	{
		super(context, categoryManager);
		layoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Subclasses may override this. When it returns false, unavailable items are kept and shown by
	 * `ListAdapter3`'s unavailable-item layout.
	 */
	public boolean filterUnavailable()
	{
		return true;
	}

	/**
	 * Page size for each request. For example, with 25 ids the pages cover 0–9, 10–19 and then
	 * 20–24.
	 */
	public int incrementAmount()
	{
		return 10;
	}
	
	public boolean isLoading()
	{
		return status == 1;
	}
	
	public boolean isFailed()
	{
		return status == -1;
	}

	public List<Pebble> pebbles()
	{
		return list;
	}

	public List<String> shids()
	{
		return shids;
	}

	/**
	 * Starts over with a new id set. The list is copied, and the fetched items, cursor and status
	 * are reset, so the next render shows only the loader row and fetches the first page.
	 */
	public void setShids(String key, List<String> list)
	{
		this.key = key;
		shids = new ArrayList<String>(list);
		cursor = 0;
		this.list = null;
		status = 0;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		int n = list == null ? 0 : list.size();
		// The extra row, at position n, is the loader. It is present while some ids have not yet
		// been requested. For example, 10 items fetched of 25 ids gives a count of 11.
		return hasMore() ? n + 1 : n;
	}

	@Override
	public Pebble getItem(int i)
	{
		// Returns null for the loader row, and for every position before the first page arrives.
		return (list != null && i < list.size()) ? list.get(i) : null;
	}
	
	@Override
	public long getItemId(int i)
	{
		Pebble p = getItem(i);
		// The loader row gets the id `-i` instead of an item id. Positions that hold an item defer
		// to the superclass.
		return p == null ? -i : super.getItemId(i);
	}

	@Override
	public int getViewTypeCount()
	{
		// Adds one view type for the loader row. Its index is `super.getViewTypeCount()`, which is
		// 2 under `ListAdapter3`.
		return super.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position)
	{
		final Pebble p = getItem(position);
		return p == null ? super.getViewTypeCount() : super.getItemViewType(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final Pebble p = getItem(position);
		View view;
		if (p == null)
		{
			// The loader row fetches the next page only when idle. After a failure (status -1) it
			// waits for the dialog's retry button, so it does not re-request on every redraw.
			if (status == 0)
			{
				requireMore();
			}
			// The loader row is handled here and never reaches `super.getView`, because that
			// method reads the item's availability.
			view = layoutInflater.inflate(R.layout.search_list_loading, parent, false);
		}
		else
		{
			view = super.getView(position, convertView, parent);
		}

		return view;
	}
	
	private final Handler handler = new Handler();
	private AlertDialog failedDialog;

	// callbacks
	private final Callback<List<Pebble>> callback = new Callback<List<Pebble>>()
	{
		@Override
		public void call(final String key, final List<Pebble> val)
		{
			// The answer is posted to the handler created with the adapter, so list changes and
			// the dialog happen on that handler's thread.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Drops answers that come after a disconnect, while no request is pending, or
					// for an older key after `setShids`.
					if (profileService != null && isLoading() && key.equals(IncrememtalAdapter3.this.key))
					{
						if (val == null)
						{
							// Status -1 stops automatic loading until the retry button calls
							// `requireMore`. That call is allowed because failure does not count
							// as loading.
							status = -1;
							// The dialog is built once and shown again on each failure.
							if (failedDialog == null)
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle(R.string.search_retry_title);
								builder.setMessage(R.string.search_retry_message);
								builder.setIcon(android.R.drawable.ic_dialog_alert);
								builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										requireMore();
									}
								});
								builder.setNegativeButton(android.R.string.cancel, AlertDialogs.EMPTY_CLICK_LISTENER);
								failedDialog = builder.create();
							}
							failedDialog.show();
						}
						else
						{
							if (list == null)
							{
								// The first page creates the list. Later pages append to it.
								list = new ArrayList<Pebble>(val.size());
							}
							if (filterUnavailable())
							{
								for (Pebble p : val)
								{
									if (p.available())
									{
										list.add(p);
									}
								}
							}
							else
							{
								list.addAll(val);
							}
								
							// Advances by everything returned, including filtered items, so
							// dropped ids are not requested again.
							cursor += val.size();
							status = 0;
						}
						
						notifyDataSetChanged();
					}
				}
			});
		}
	};

	public boolean hasMore()
	{
		return (shids != null && cursor < shids.size());
	}

	public void requireMore()
	{
		// The call is skipped while a request is pending, which prevents duplicate page requests
		// from repeated loader renders.
		if (profileService != null && !isLoading() && shids != null)
		{
			ArrayList<String> requires = new ArrayList<String>(incrementAmount());
			// Takes the ids from the cursor up to the page size, clipped to the end. For example,
			// with the cursor at 20 of 25 ids, n = min(30, 25) = 25.
			for (int i = cursor, n = Math.min(cursor + incrementAmount(), shids.size()); i < n; i++)
			{
				String shid = shids.get(i);
				requires.add(shid);
			}
			// When the cursor has reached the end, no request is sent and the status stays
			// unchanged.
			if (requires.size() != 0)
			{
				profileService.getPebbleList(key, requires, callback);
				// The status is set after the call is issued. Any answer that arrives meanwhile is
				// posted, so it runs later and sees loading.
				status = 1;
				notifyDataSetChanged();
			}
		}
	}
	

	/**
	 * Saves only the cursor and the fetched items. `shids`, `key` and `status` are not part of the
	 * bundle.
	 */
	public Bundle saveInstanceState()
	{
		Bundle bundle = new Bundle();
		bundle.putInt("cursor", cursor);
		bundle.putParcelableArrayList("list", list);
		return bundle;
	}
	
	public void restoreInstanceState(Bundle bundle)
	{
		if (bundle != null)
		{
			cursor = bundle.getInt("cursor");
			// The list may be null if none was saved. The restored cursor then decides `hasMore`
			// against whatever `shids` is set.
			list = bundle.getParcelableArrayList("list");
			notifyDataSetChanged();
		}
	}
}

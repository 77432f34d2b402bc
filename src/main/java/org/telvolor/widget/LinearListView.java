/*
 * Shows every item of an Adapter as a child of a vertical LinearLayout, without scrolling or view
 * recycling across the screen. Adapter data changes and listener changes both post message 1 to
 * the handler. The handler rebuilds all children, reusing the previous item views and dividers,
 * and places dividers between items. Clicks and long clicks on an item are mapped back to an
 * adapter position by counting the non-divider children. They are then passed to the
 * AdapterView-style listeners. The rebuild is asynchronous, so the children match the adapter only
 * after the queued message runs.
 */
package org.telvolor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.LinkedList;

import org.telvolor.android.R;

public class LinearListView extends LinearLayout implements View.OnFocusChangeListener, View.OnClickListener,
		View.OnLongClickListener {
	private Adapter adapter;
	private AdapterView.OnItemClickListener onClickListener;
	private AdapterView.OnItemLongClickListener onLongClickListener;
	private LayoutInflater inflater;
	/**
	 * Marks divider children so the rebuild and the click lookups can tell them from item views;
	 * the tag is compared by identity, so only this exact object counts.
	 */
	private static final Object DIVIDER_TAG = new Object();
	public boolean alwaysShowDivider;

	public LinearListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LinearListView);
		// Reads attribute index 0 of the LinearListView styleable and defaults to false when it is
		// absent.
		alwaysShowDivider = a.getBoolean(0, false);
		a.recycle();
		inflater = LayoutInflater.from(context);
		this.setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * Only the selectable case changes anything; with false the view keeps whatever background it
	 * already has.
	 */
	private void setBackground(View v, boolean selectable) {
		if (selectable) {
			int l = v.getPaddingLeft(), r = v.getPaddingRight(), t = v.getPaddingTop(), b = v
					.getPaddingBottom();
			v.setBackgroundResource(android.R.drawable.list_selector_background);
			// restore the padding that setBackgroundResource may discard
			v.setPadding(l, t, r, b);
		}
	}

	public LinearListView(Context context) {
		this(context, null);
	}

	public void onFocusChange(View v, boolean hasFocus) {
		// mark the focused item as selected
		v.setSelected(hasFocus);
	}

	@Override
	public void onClick(View view) {
		if (onClickListener != null) {
			// Only non-divider children are counted, so with dividers between items child index 2
			// maps to position 1. If the view is not found, the listener is still called with
			// position -1 and id -1.
			int position = -1, j = 0;
			long id = -1;
			for (int i = 0, n = getChildCount(); i < n; i++) {
				View v = getChildAt(i);
				if (v.getTag() != DIVIDER_TAG) {
					if (v == view) {
						position = j;
						break;
					}
					j++;
				}
			}

			if (position >= 0 && adapter != null)
				id = this.adapter.getItemId(position);

			// The parent argument is null because this view is not an AdapterView.
			onClickListener.onItemClick(null, view, position, id);
		}
	}

	@Override
	public boolean onLongClick(View view) {
		if (onLongClickListener != null) {
			int position = -1, j = 0;
			long id = -1;
			for (int i = 0, n = getChildCount(); i < n; i++) {
				View v = getChildAt(i);
				if (v.getTag() != DIVIDER_TAG) {
					if (v == view) {
						position = j;
						break;
					}
					j++;
				}
			}

			if (position >= 0 && adapter != null)
				id = this.adapter.getItemId(position);

			// The listener's return value decides whether the long click is consumed.
			return onLongClickListener.onItemLongClick(null, view, position, id);
		}

		return false;
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public void setAdapter(Adapter adapter) {
		// Unregistering first stops the old adapter's changes from triggering rebuilds of this
		// view.
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (this.adapter != null)
			this.adapter.registerDataSetObserver(observer);

		// remove all views before re-populating
		removeAllViews();
		// The children are removed first, so the rebuild runs about 100 ms later from an empty
		// list with nothing to reuse.
		observer.onChanged();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.onClickListener = listener;
		// Rebuilds so the item views pick up the new listener's wiring; a later onChanged cancels
		// this message and delays it.
		handler.sendEmptyMessage(1);
	}

	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		this.onLongClickListener = listener;
		handler.sendEmptyMessage(1);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// A null or empty adapter just clears the list.
				if (adapter == null || adapter.isEmpty()) {
					removeAllViews();
					return;
				}
				// The scan is capped at count*2-1, the most children possible with a divider
				// between every pair. For example, 3 items give at most 5 children; any extra old
				// children are dropped.
				LinkedList<View> views = new LinkedList<View>(), divs = new LinkedList<View>();
				// re-use old views and dividers
				for (int i = 0, n = Math.min(getChildCount(), adapter.getCount() * 2 - 1); i < n; i++) {
					View v = getChildAt(i);
					if (v.getTag() == DIVIDER_TAG)
						divs.addLast(v);
					else
						views.addLast(v);
				}

				removeAllViews();
				BaseAdapter badapter = adapter instanceof BaseAdapter ? (BaseAdapter) adapter : null;

				boolean prevEnabled = false;
				for (int i = 0, n = adapter.getCount(); i < n; i++) {
					// An adapter that is not a BaseAdapter has every item treated as enabled.
					boolean enabled = badapter == null || badapter.isEnabled(i);
					// add divider if necessary
					if ((alwaysShowDivider && i > 0) || (prevEnabled && enabled))
						addView(divs.isEmpty() ? getDivider() : divs.removeFirst());
					// add view
					View v = views.isEmpty() ? null : views.removeFirst();
					// Old views are offered as convertView in their previous order; the adapter
					// may return a different view, and that view is the one added.
					View nv = adapter.getView(i, v, LinearListView.this);
					if (enabled) {
						nv.setOnFocusChangeListener(LinearListView.this);
						nv.setFocusable(true);
						nv.setClickable(true);
						setBackground(nv, true);
						nv.setOnClickListener(LinearListView.this);
						// Long clicks are wired only if a listener exists at rebuild time, which
						// is why setting one triggers a rebuild.
						if (onLongClickListener != null)
							nv.setOnLongClickListener(LinearListView.this);
						else {
							nv.setOnLongClickListener(null);
							nv.setLongClickable(false);
						}

					} else {
						// Reused views may carry listeners, focus or selection from an enabled
						// item, so all of it is cleared here.
						nv.setOnFocusChangeListener(null);
						nv.setOnClickListener(null);
						nv.setOnLongClickListener(null);
						nv.setSelected(false);
						nv.setFocusable(false);
						nv.setClickable(false);
						setBackground(nv, false);
						nv.setLongClickable(false);
					}
					addView(nv);
					prevEnabled = enabled;
				}
				break;
			}
		};

	};

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Dropping the pending message merges a burst of changes within 100 ms into one
			// rebuild.
			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(1, 100);
		}

		@Override
		public void onInvalidated() {
			// Invalidation is handled the same as a change: a delayed full rebuild.
			onChanged();
		}
	};

	protected View getDivider() {
		// This parent supplies layout params without attaching the view; the tag lets the next
		// rebuild recognise and reuse it.
		View v = inflater.inflate(R.layout.list_divider, this, false);
		v.setTag(DIVIDER_TAG);
		return v;
	}

}

/*
 * Lays out every item of an Adapter as a child of this vertical LinearLayout, with inflated
 * divider views between items, instead of using a scrolling list. Adapter change notifications go
 * through observer, which debounces them into one handler message that rebuilds all children and
 * reuses the old item and divider views. The listener setters trigger the same rebuild. Enabled
 * items get this view as their click, long-click and focus listener, and onClick and onLongClick
 * map the tapped child back to an adapter position by counting the non-divider children.
 */
package org.telvolor.widget;

import android.content.Context;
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

public class LiteListView extends LinearLayout implements
		View.OnFocusChangeListener, View.OnClickListener, View.OnLongClickListener {

	/**
	 * Identity marker set as the tag of every divider view, so rebuilds and click handling can
	 * tell dividers from item views by reference comparison.
	 */
	private static final Object DIVIDER_TAG = new Object();

	private LayoutInflater inflater;

	/**
	 * When true, a divider goes before every item but the first; otherwise dividers go only
	 * between two consecutive enabled items.
	 */
	public boolean alwaysShowDivider;

	private AdapterView.OnItemClickListener onClickListener;

	private AdapterView.OnItemLongClickListener onLongClickListener;

	private Adapter adapter;

	/**
	 * Message 1 rebuilds all children from the adapter, on the thread whose looper created this
	 * Handler.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (adapter != null && !adapter.isEmpty()) {
					// Collect the current children so they can be reused
					LinkedList<View> views = new LinkedList<>();
					LinkedList<View> divs = new LinkedList<>();

					// At most count*2-1 old children are kept, which is the number of items plus
					// dividers that count items can need; for 3 items that is 5.
					for (int i = 0, n = Math.min(getChildCount(),
							adapter.getCount() * 2 - 1); i < n; i++) {
						View v = getChildAt(i);
						if (v.getTag() == DIVIDER_TAG) {
							divs.addLast(v);
						} else {
							views.addLast(v);
						}
					}

					// All children are detached first; the collected views are added back below,
					// either as dividers or as convertView for getView.
					removeAllViews();

					// Adapters that are not a BaseAdapter are treated as having every item
					// enabled.
					BaseAdapter badapter = (adapter instanceof BaseAdapter) ? (BaseAdapter) adapter
							: null;

					boolean prev = false;
					for (int i = 0, n = adapter.getCount(); i < n; i++) {
						boolean enabled = badapter == null
								|| badapter.isEnabled(i);
						// Example without alwaysShowDivider and with enabled flags
						// [true,false,true,true]: prev&&enabled holds only at index 3, so one
						// divider is added, before the last item.
						if ((alwaysShowDivider && i > 0)
								|| (prev && enabled)) {
							View divider = divs.isEmpty() ? getDivider() : divs
									.removeFirst();
							addView(divider);
						}
						// Old item views are handed back to getView in their old order; the
						// adapter may return them or a new view.
						View v = views.isEmpty() ? null : views.removeFirst();
						View nv = adapter.getView(i, v, LiteListView.this);
						if (enabled) {
							nv.setOnFocusChangeListener(LiteListView.this);
							nv.setFocusable(true);
							nv.setClickable(true);
							setBackground(nv, true);
							nv.setOnClickListener(LiteListView.this);
							// Without an item long-click listener, long clicks are turned off so
							// the press is not consumed.
							if (onLongClickListener == null) {
								nv.setOnLongClickListener(null);
								nv.setLongClickable(false);
							} else {
								nv.setOnLongClickListener(LiteListView.this);
							}
						} else {
							// Disabled items lose all listeners and focusability, and their
							// selected state is cleared so a selection set earlier by focus cannot
							// linger.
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
						prev = enabled;
					}
				} else {
					removeAllViews();
				}
			}
		}
	};

	/**
	 * Both callbacks cancel any pending rebuild and queue a new one 100 ms later, so a burst of
	 * notifications leads to a single rebuild.
	 */
	private final DataSetObserver observer = new DataSetObserver() {

		@Override
		public void onInvalidated() {
			onChanged();
		}

		@Override
		public void onChanged() {
			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(1, 100);
		}
	};

	/**
	 * Only the selectable case changes the view. setBackgroundResource can replace the view's
	 * padding with the drawable's, so the four paddings are saved first and restored afterwards.
	 */
	private void setBackground(View v, boolean selectable) {
		if (selectable) {
			int l = v.getPaddingLeft();
			int r = v.getPaddingRight();
			int t = v.getPaddingTop();
			int b = v.getPaddingBottom();
			v.setBackgroundResource(R.drawable.btn_round_rect_indicator);
			v.setPadding(l, t, r, b);
		}
	}

	public LiteListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		inflater = LayoutInflater.from(context);
		setOrientation(VERTICAL);
	}

	public LiteListView(final Context context) {
		this(context, null);
	}

	/**
	 * Mirrors focus into the selected state, so a focused item shows as selected.
	 */
	@Override
	public void onFocusChange(final View v, final boolean hasFocus) {
		v.setSelected(hasFocus);
	}

	@Override
	public void onClick(final View view) {
		// Position is the index of the clicked view among the non-divider children: with children
		// item, divider, item, a click on the third child gives 1. If the view is not found,
		// position and id stay -1. The AdapterView argument passed to the listener is null.
		if (onClickListener != null) {
			int position = -1;
			long id = -1;
			for (int j = 0, i = 0, n = getChildCount(); i < n; i++) {
				View v = getChildAt(i);
				if (v.getTag() != DIVIDER_TAG) {
					if (v == view) {
						position = j;
						break;
					}
					j++;
				}
			}
			if (position >= 0 && adapter != null) {
				id = adapter.getItemId(position);
			}
			onClickListener.onItemClick(null, view, position, id);
		}
	}

	@Override
	public boolean onLongClick(final View view) {
		// Uses the same position lookup as onClick. Returns the listener's result, or false when
		// no listener is set so the long click is not consumed.
		if (onLongClickListener != null) {
			int position = -1;
			long id = -1;
			for (int j = 0, i = 0, n = getChildCount(); i < n; i++) {
				View v = getChildAt(i);
				if (v.getTag() != DIVIDER_TAG) {
					if (v == view) {
						position = j;
						break;
					}
					j++;
				}
			}
			if (position >= 0 && adapter != null) {
				id = adapter.getItemId(position);
			}
			return onLongClickListener.onItemLongClick(null, view, position, id);
		} else {
			return false;
		}
	}

	public Adapter getAdapter() {
		return adapter;
	}

	/**
	 * Moves observer from the old adapter to the new one, drops every child so no view from the
	 * old adapter gets reused, and schedules a rebuild. A null adapter leaves the view empty.
	 */
	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (this.adapter != null) {
			this.adapter.registerDataSetObserver(observer);
		}
		removeAllViews();
		observer.onChanged();
	}

	/**
	 * Triggers an immediate rebuild without cancelling a delayed one that is already queued.
	 */
	public void setOnItemClickListener(final AdapterView.OnItemClickListener onClickListener) {
		this.onClickListener = onClickListener;
		handler.sendEmptyMessage(1);
	}

	public void setOnItemLongClickListener(
			final AdapterView.OnItemLongClickListener onLongClickListener) {
		this.onLongClickListener = onLongClickListener;
		handler.sendEmptyMessage(1);
	}

	/**
	 * Inflates a fresh divider tagged with DIVIDER_TAG; it is called only when no old divider is
	 * left to reuse. An override must keep the tag so rebuilds and clicks still skip the view.
	 */
	protected View getDivider() {
		View v = inflater.inflate(R.layout.list_divider, this, false);
		v.setTag(DIVIDER_TAG);
		return v;
	}
}

/*
 * Lets the user swipe through items one screen at a time. The adapter supplies neighbours and
 * views. update and move keep the three item fields and the views array in step, with slots
 * PREVIOUS, CURRENT and NEXT laid out one width left of the visible area, on it, and one width
 * right of it. Touch handling turns a horizontal drag into offset, which onLayout adds to every
 * slot. On release, move either shifts the slots by one and fetches the new outer neighbour, or
 * only resets offset.
 */
package org.telvolor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.LinkedList;

/**
 * Full-screen pager over items of type T. It holds the views of the current item and of its two
 * neighbours, each as large as the flipper and placed side by side. A horizontal drag or fling
 * moves to a neighbour; a tap is reported to the adapter. Views that no longer show an item go
 * back to the adapter through recycleView and are offered again as convertView.
 */
public class Flipper<T> extends ViewGroup {

	private static final int PREVIOUS = 0;
	private static final int CURRENT = 1;
	private static final int NEXT = 2;

	private FlipperAdapter<T> adapter;
	private T currentItem;
	private T previousItem;
	private T nextItem;
	/**
	 * Views of the previous, current and next item; null where there is no item.
	 */
	private final View[] views = new View[3];
	/**
	 * Holds views taken out of a slot. fill offers the oldest one as convertView when its own slot
	 * is empty.
	 */
	private final LinkedList<View> scrap = new LinkedList<View>();

	/**
	 * Horizontal drag distance in pixels; every view is shifted by it.
	 */
	private int offset;
	private float downX;
	private float downY;
	private boolean dragging;
	private VelocityTracker velocityTracker;
	private final int touchSlop;
	private final int minFlingVelocity;

	public Flipper(Context context) {
		this(context, null);
	}

	public Flipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration config = ViewConfiguration.get(context);
		touchSlop = config.getScaledTouchSlop();
		// Four times the platform minimum, so a short drag counts as a fling only with a fast
		// flick.
		minFlingVelocity = config.getScaledMinimumFlingVelocity() * 4;
	}

	public void setAdapter(FlipperAdapter<T> adapter) {
		// While release runs, adapter is still the old one, so the views go back to it. The scrap
		// is then cleared so that no view made by the old adapter reaches the new one.
		for (int i = 0; i < views.length; i++) {
			release(i);
		}
		scrap.clear();
		this.adapter = adapter;
		update();
	}

	public void setCurrentItem(T item) {
		currentItem = item;
		offset = 0;
		update();
	}

	public T getCurrentItem() {
		return currentItem;
	}

	/**
	 * Asks the adapter again for the neighbours of the current item and for all three views,
	 * passing each existing view as convertView.
	 */
	public void update() {
		if (adapter == null) {
			return;
		}
		previousItem = currentItem == null ? null : adapter.getPreviousItem(currentItem);
		nextItem = currentItem == null ? null : adapter.getNextItem(currentItem);
		fill(PREVIOUS, previousItem);
		fill(CURRENT, currentItem);
		fill(NEXT, nextItem);
		requestLayout();
		invalidate();
	}

	/**
	 * Shows item in the given slot, or empties the slot for a null item.
	 */
	private void fill(int slot, T item) {
		if (item == null) {
			release(slot);
			return;
		}
		// A view already in the slot is reused first, otherwise one from scrap. The adapter may
		// return that view or a different one.
		View convertView = views[slot] != null ? views[slot] : scrap.poll();
		View view = adapter.getView(item, convertView);
		// A convertView the adapter did not use is taken off screen, passed to recycleView and
		// kept in scrap.
		if (convertView != null && convertView != view) {
			if (convertView.getParent() == this) {
				removeView(convertView);
			}
			adapter.recycleView(convertView);
			scrap.add(convertView);
		}
		// A reused view is already a child, so only a new one is added.
		if (view.getParent() != this) {
			addView(view);
		}
		views[slot] = view;
	}

	private void release(int slot) {
		View view = views[slot];
		if (view != null) {
			views[slot] = null;
			removeView(view);
			if (adapter != null) {
				adapter.recycleView(view);
			}
			scrap.add(view);
		}
	}

	/**
	 * Moves to the next item (direction 1) or the previous one (-1), if there is one; direction 0
	 * only puts the views back in place.
	 */
	private boolean move(int direction) {
		T from = currentItem;
		T to = direction > 0 ? nextItem : direction < 0 ? previousItem : null;
		// Reset before the early return, so the views snap back into their slots even when there
		// is no neighbour.
		offset = 0;
		if (to == null) {
			requestLayout();
			return false;
		}
		adapter.onMoving(from, to);
		if (direction > 0) {
			// The old previous view is released and the others shift one slot left. The view that
			// was on screen stays attached, and only the emptied NEXT slot asks the adapter for a
			// view.
			release(PREVIOUS);
			views[PREVIOUS] = views[CURRENT];
			views[CURRENT] = views[NEXT];
			views[NEXT] = null;
			previousItem = from;
			currentItem = to;
			nextItem = adapter.getNextItem(to);
			if (nextItem != null) {
				fill(NEXT, nextItem);
			}
		} else {
			release(NEXT);
			views[NEXT] = views[CURRENT];
			views[CURRENT] = views[PREVIOUS];
			views[PREVIOUS] = null;
			nextItem = from;
			currentItem = to;
			previousItem = adapter.getPreviousItem(to);
			if (previousItem != null) {
				fill(PREVIOUS, previousItem);
			}
		}
		requestLayout();
		invalidate();
		// Runs after slots and items are updated, so getCurrentItem already returns to.
		adapter.onMoved(from, to);
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0, n = getChildCount(); i < n; i++) {
			getChildAt(i).measure(childWidth, childHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < views.length; i++) {
			if (views[i] != null) {
				// The slot index minus CURRENT gives -1, 0 or 1 widths. With width 480 and offset
				// -100, PREVIOUS sits at -580, CURRENT at -100 and NEXT at 380.
				int left = (i - CURRENT) * width + offset;
				views[i].layout(left, 0, left + width, height);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true once dragging is set sends the rest of the gesture to onTouchEvent
		// instead of the child.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			// A mostly horizontal move past the slop takes the gesture from the children.
			if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				dragging = true;
			}
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (adapter == null) {
			return false;
		}
		// Created on the first event of a gesture and recycled on up or cancel.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE: {
			// Measured from where the finger went down, so offset follows the finger instead of
			// adding up steps.
			int dx = (int) (ev.getX() - downX);
			if (!dragging && Math.abs(dx) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				// No drag towards a side without an item.
				if (dx > 0 && previousItem == null || dx < 0 && nextItem == null) {
					dx = 0;
				}
				offset = dx;
				requestLayout();
			}
			break; }
		case MotionEvent.ACTION_UP:
			if (dragging) {
				velocityTracker.computeCurrentVelocity(1000);
				float vx = velocityTracker.getXVelocity();
				// A drag past a third of the width moves whatever its speed. A shorter drag moves
				// only with a fling in the same direction. With width 480, a drag to -170 moves to
				// the next item, while -100 also needs vx below -minFlingVelocity.
				int third = getWidth() / 3;
				if (offset < -third || offset < 0 && vx < -minFlingVelocity) {
					move(1);
				} else if (offset > third || offset > 0 && vx > minFlingVelocity) {
					move(-1);
				} else {
					move(0);
				}
			} else if (currentItem != null) {
				adapter.onTap(currentItem);
			}
			dragging = false;
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			move(0);
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		// Always consumes the event, so the later events of the gesture keep coming here.
		return true;
	}
}

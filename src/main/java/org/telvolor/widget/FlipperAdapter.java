package org.telvolor.widget;

import android.view.View;

/**
 * Supplies the items of a Flipper and the views that show them. Items are linked only through
 * their neighbours, so a null neighbour marks the first or last item.
 */
public interface FlipperAdapter<T> {

	/**
	 * @return the item after currentItem, or null when currentItem is the last one
	 */
	T getNextItem(T currentItem);

	/**
	 * @return the item before currentItem, or null when currentItem is the first one
	 */
	T getPreviousItem(T currentItem);

	/**
	 * @param convertView a view given back through recycleView earlier, or null
	 * @return the view that shows item
	 */
	View getView(T item, View convertView);

	/**
	 * Called after the flipper has moved from one item to a neighbour.
	 */
	void onMoved(T from, T to);

	/**
	 * Called when the flipper starts moving from one item to a neighbour.
	 */
	void onMoving(T from, T to);

	/**
	 * Called when the current item is tapped.
	 */
	void onTap(T item);

	/**
	 * Called for a view that no longer shows an item; it may come back as convertView.
	 */
	void recycleView(View view);
}

/*
 * Tracks when a Gallery is being touched, scrolled or flung and, once input has been quiet for a
 * delay that depends on the last event, calls end(), which resets every NetworkImageView child to
 * status NONE. begin() opens a motion period, calling the start() hook once, and restarts a single
 * timer on each event, so end() runs once after the last event's delay.
 */
package org.telvolor.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

public class ManagedGallery extends Gallery implements AdapterView.OnItemSelectedListener {

	/**
	 * Set by onFling and cleared by onDown; it picks the longer 800 ms delay for a selection
	 * change that follows a fling.
	 */
	private boolean fling;

	private boolean pending;

	private final Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (pending) {
				pending = false;
				end();
			}
		}
	};

	public ManagedGallery(Context context) {
		super(context);
	}

	public ManagedGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ManagedGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Returns pending, which is true from the first begin() until end() runs.
	 */
	public boolean isFling() {
		return pending;
	}

	protected void start() {

	}

	protected void end() {
		for (int i = 0, n = getChildCount(); i < n; i++) {
			View v = getChildAt(i);
			// Setting NONE makes the image view call require() on its image service instead of
			// only fetching from a store.
			if (v instanceof NetworkImageView) {
				((NetworkImageView) v).setStatus(NetworkImageView.NONE);
			}
		}
	}

	// Marks the gallery as moving and schedules end() after the given delay
	protected void begin(long mills) {
		if (!pending) {
			pending = true;
			start();
		}
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1, mills);
	}

	/**
	 * Example: a tap at t=0 schedules end() at 200 ms, and a scroll at 100 ms moves it to 500 ms.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		fling = false;
		begin(200);
		return super.onDown(e);
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view,
			int position, long id) {
		begin(fling ? 800 : 400);
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		fling = true;
		begin(800);
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		begin(400);
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public void onShowPress(MotionEvent e) {
		begin(600);
		super.onShowPress(e);
	}

}

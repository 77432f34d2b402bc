/*
 * A TextView whose marquee scrolling is started and stopped by hand, by invoking TextView's hidden
 * startMarquee and stopMarquee methods through reflection. The marquee flag is reported as the
 * selected state, and a handler carries out a delayed start when one is asked for. Both calls
 * return false if the reflective call throws.
 */
package org.telvolor.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import java.lang.reflect.Method;

public class MarqueeTextView extends TextView {

	private final static String LOG_TAG = "pebkit";

	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				goMarquee(0);
			} else {
				super.handleMessage(msg);
			}
		}

	};

	private boolean marquee;

	public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MarqueeTextView(Context context) {
		super(context);
	}

	/**
	 * Reports the marquee flag instead of the real selection, so TextView's own selected-state
	 * checks follow goMarquee and finishMarquee.
	 */
	@Override
	public boolean isSelected() {
		return marquee;
	}

	public boolean goMarquee() {
		return goMarquee(0);
	}

	/**
	 * A positive delay replaces any pending start with one after delay ms and returns true without
	 * trying reflection; zero or a negative delay starts right away.
	 */
	public boolean goMarquee(final long delay) {
		if (delay > 0) {
			mHandler.removeMessages(1);
			mHandler.sendEmptyMessageDelayed(1, delay);
			return true;
		} else {
			marquee = true;
			boolean result = true;
			try {
				// startMarquee is hidden in TextView, so call it via reflection
				Method method = TextView.class.getDeclaredMethod("startMarquee");
				method.setAccessible(true);
				method.invoke(this);
			} catch (Exception e) {
				Log.w(LOG_TAG, "MarqueeTextView not working", e);
				result = false;
			}
			return result;
		}
	}

	/**
	 * Also cancels a delayed start, so a goMarquee(delay) issued earlier cannot restart scrolling.
	 */
	public boolean finishMarquee() {
		mHandler.removeMessages(1);
		marquee = false;
		boolean result = true;
		try {
			Method method = TextView.class.getDeclaredMethod("stopMarquee");
			method.setAccessible(true);
			method.invoke(this);
		} catch (Exception e) {
			Log.w(LOG_TAG, "MarqueeTextView not working", e);
			result = false;
		}
		return result;
	}

}

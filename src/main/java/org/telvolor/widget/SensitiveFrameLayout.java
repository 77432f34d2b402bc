/*
 * In portrait, classifies its own size as either the normal layout or a soft-keyboard layout. It
 * compares the view's width/height ratio with two reference ratios derived once from the display
 * size, and picks whichever is nearer. Landscape always counts as normal. Each change of
 * classification is posted through a Handler, so the listener runs later on the handler's thread,
 * with the new and old values.
 */
package org.telvolor.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Creates a FrameLayout which accepts registered LayoutChangedListener.
 * Whenever there's any layout change in the screen or soft input method,
 * the listener will be notified.
 */
public class SensitiveFrameLayout extends FrameLayout {
	
	public static final int UNKNOWN = 0;
	public static final int NORMAL = 1;
	public static final int SOFT_KEYBOARD = 2;
	
	private static final int MSG_LAYOUT_CHANGED = 1;
	
	/**
	 * Changed only through setLayout, so each transition produces exactly one message.
	 */
	protected int layout = UNKNOWN; // UNKNOWN, NORMAL or SOFT_KEYBOARD
	
	private float normalWhRatio = 0;
	private float outWhRatio = 0;
	
	private LayoutChangedListener listener;
	
	/**
	 * The handler delivers the new layout in arg1 and the old one in arg2. The listener is read at
	 * delivery time, so a listener set after a change but before its delivery still receives it.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MSG_LAYOUT_CHANGED) {
				if (listener != null) listener.onLayoutChanged(
						SensitiveFrameLayout.this, msg.arg1, msg.arg2);
			}
			super.handleMessage(msg);
		}
	};

	public SensitiveFrameLayout(Context context) {
		super(context);
	}
	
	public SensitiveFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SensitiveFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public int getLayout() {
		return layout;
	}
	
	protected void setLayout(int layout) {
		// Setting the same value again sends nothing.
		if (layout != this.layout) {
			int oldLayout = this.layout;
			this.layout = layout;
			// Listener is notified asynchronously through the handler
			handler.sendMessage(handler.obtainMessage(MSG_LAYOUT_CHANGED, layout, oldLayout));
		}		
	}
	
	public void setLayoutChangedListener(LayoutChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int screenOrientation = getResources().getConfiguration().orientation;
		if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
			// The reference ratios are computed on the first portrait size change and then kept,
			// even across later rotations. For a 480x800 display, normal is 480/770 ≈ 0.623 and
			// out is 480/570 ≈ 0.842.
			if (normalWhRatio == 0) { // initialize at an early stage
				WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
				Display d = wm.getDefaultDisplay();
				normalWhRatio = (float) d.getWidth() / (d.getHeight() - 30);
				outWhRatio = (float) d.getWidth() / (d.getHeight() - 30 - 200);
			}
			// A zero width or height cannot be classified, and returning early avoids dividing by
			// a zero height.
			if (w == 0 || h == 0) {
				setLayout(UNKNOWN);
				return;
			}
			float cur = (float) w / h;
			// With the 480x800 ratios above, a 480x760 view has ratio 0.632 and is NORMAL, while a
			// 480x560 view has ratio 0.857 and is SOFT_KEYBOARD.
			setLayout(Math.abs(cur - normalWhRatio) < Math.abs(cur - outWhRatio) ?
					NORMAL : SOFT_KEYBOARD);
		} else {
			// Landscape is always treated as the normal layout.
			setLayout(NORMAL);
		}
	}

	public interface LayoutChangedListener {

		/**
		 * By the time this runs, the field has already been updated, so getLayout returns the same
		 * value as layout.
		 */
		void onLayoutChanged(SensitiveFrameLayout v, int layout, int oldLayout);
		
	}

}

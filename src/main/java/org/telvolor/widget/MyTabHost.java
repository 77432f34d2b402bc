/*
 * A TabHost that styles each tab indicator as it is added, with a shared background, a fixed
 * height, equal widths and a title size taken from resources. It also swaps the TabWidget's bottom
 * strip drawables in setup() through reflection.
 */
package org.telvolor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.telvolor.android.R;

public class MyTabHost extends TabHost {

	/**
	 * Both defaults are overwritten in the two-argument constructor, which both constructors run,
	 * by resource dimensions in pixels.
	 */
	private float textSize = 14;

	private int tabHeight = 40;

	public MyTabHost(final Context context, AttributeSet attrs) {
		super(context, attrs);
		textSize = context.getResources().getDimension(
				R.dimen.my_tab_text_size);
		tabHeight = context.getResources().getDimensionPixelSize(
				R.dimen.my_tab_height);
	}

	public MyTabHost(final Context context) {
		this(context, null);
	}

	@Override
	public void addTab(TabHost.TabSpec tabSpec) {
		super.addTab(tabSpec);
		// The indicator just added is the TabWidget's last child.
		View v = getTabWidget().getChildAt(getTabWidget().getChildCount() - 1);
		v.setBackgroundResource(R.drawable.tab_indicator);
		// Zero width with weight 1 splits the row equally: with three tabs, each gets a third.
		v.setLayoutParams(new LinearLayout.LayoutParams(0, tabHeight, 1));
		View tv = v.findViewById(android.R.id.title);
		// The size is set in pixels because getDimension already converted the resource value to
		// pixels.
		if (tv instanceof TextView) {
			((TextView) tv).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		v.requestLayout();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setup() {
		super.setup();
		TabWidget tw = getTabWidget();
		// Replace the strip drawables through the hidden TabWidget fields
		try {
			// A missing or inaccessible field leaves that strip's default drawable in place; the
			// left strip is handled the same way below.
			Field f = tw.getClass().getDeclaredField("mBottomRightStrip");
			f.setAccessible(true);
			f.set(tw, getContext().getResources().getDrawable(
					R.drawable.tab_bottom_right));
		} catch (NoSuchFieldException nsfe) {
		} catch (IllegalAccessException iae) {
		}

		try {
			Field f = tw.getClass().getDeclaredField("mBottomLeftStrip");
			f.setAccessible(true);
			f.set(tw, getContext().getResources().getDrawable(
					R.drawable.tab_bottom_left));
		} catch (NoSuchFieldException nsfe) {
		} catch (IllegalAccessException iae) {
		}
	}

}

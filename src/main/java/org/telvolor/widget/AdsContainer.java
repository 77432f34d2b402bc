/*
 * Shows a banner ad in a layout slot only when the shared "config" preferences turn ads on for
 * that slot. The slot name comes from a layout attribute. Whenever the view attaches or any
 * preference changes, update looks for that name in the comma-separated adSwitches list. It adds
 * the banner when ads become enabled and removes all children when they become disabled. The
 * enabled flag holds the current state, so repeated updates change nothing.
 */
package org.telvolor.widget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import org.telvolor.android.R;

public class AdsContainer extends FrameLayout
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	public static final boolean TEST_MODE =
		false;
	
	static String randomAdType = null;
	/**
	 * Static, so one keyword is picked once and then shared by every container in the process.
	 */
	static String adKeyword = null;

	private String layoutName;
	private SharedPreferences config;

	private static final String ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID";
	
	private boolean enabled;

	/**
	 * Leaves layoutName null, so update returns at once and a container built this way never shows
	 * an ad.
	 */
	public AdsContainer(Context context) {
		super(context);
		config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	public AdsContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AdsContainer);
		// The slot name is the first attribute of the AdsContainer styleable.
		layoutName = a.getString(0);
		a.recycle();

		config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	public AdsContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AdsContainer);
		layoutName = a.getString(0);
		a.recycle();

		config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	@Override
	protected void onAttachedToWindow() {
		// Registering before the first update means every later preference change also reaches
		// update; detach unregisters again.
		config.registerOnSharedPreferenceChangeListener(this);
		update();

		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		config.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		update();
	}
	
	public void update() {
		if (layoutName == null || layoutName.length() == 0) return;

		boolean isEnabled = false;
		
		String adtype = config.getString("adType", null);
		// Any of these three types enables the slot if its name is listed. For example, adSwitches
		// "main,detail" with slot "detail" turns ads on; any other or missing type keeps them off.
		if ("random".equals(adtype) || "admob".equals(adtype) || "adsense".equals(adtype)) {
			String adswitches = config.getString("adSwitches", "");
			if (adswitches != null) {
				StringTokenizer st = new StringTokenizer(adswitches, ",");
				boolean contains = false;
				for (;st.hasMoreTokens();) {
					if (st.nextToken().equals(layoutName)) {
						contains = true;
						break;
					}
				}
				if (contains) {
					isEnabled = true;
				}
			}
		}
		
		if (enabled != isEnabled) {
			if (isEnabled) {
				// If adKeywords is missing, the tokenizer throws; if it has no tokens, nextInt(0)
				// throws. Both are swallowed, which leaves the keyword null, so it falls back to
				// "pets".
				if (adKeyword == null)
					try {
						String adkeywords = config.getString("adKeywords", null);
						StringTokenizer st = new StringTokenizer(adkeywords, ",");
						List<String> list = new ArrayList<String>();
						for (;st.hasMoreTokens();) {
							list.add(st.nextToken());
						}
						adKeyword = list.get(new Random(System.currentTimeMillis()).nextInt(list.size()));
					} catch (Exception e) {}
				if (adKeyword == null || adKeyword.length() == 0)
					adKeyword = "pets";
				
				// The view's context must be an Activity or this cast throws; the banner is
				// inserted as the first child.
				com.google.ads.AdView view = new com.google.ads.AdView(
						(Activity) getContext(), AdSize.BANNER, ADMOB_PUBLISHER_ID);
				addView(view, 0);
				AdRequest adRequest = new AdRequest();
				view.loadAd(adRequest);
				enabled = true;
			} else {
				removeAllViews();
				enabled = false;
			}
		}
	}
}

/*
 * Stand-in for com.google.ads.AdView of the legacy AdMob SDK. No ad service is reached: the view
 * shows a plain grey box of the banner's size once an ad is requested.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {
    private final AdSize adSize;

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        this.adSize = adSize;
        setMinimumHeight((int) (adSize.height * activity.getResources().getDisplayMetrics().density));
    }

    public void loadAd(AdRequest request) {
        setBackgroundColor(Color.LTGRAY);
    }
}

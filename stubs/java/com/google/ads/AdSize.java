/*
 * Stand-in for com.google.ads.AdSize of the legacy AdMob SDK: the banner size only.
 */
package com.google.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

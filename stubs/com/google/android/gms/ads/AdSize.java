package com.google.android.gms.ads;

/** Stand-in for the ad service's banner size. */
public class AdSize {

    /**
     * Fixed height; real smart banners size to the screen.
     */
    public static final AdSize SMART_BANNER = new AdSize(50);

    final int height;

    AdSize(int height) {
        this.height = height;
    }
}

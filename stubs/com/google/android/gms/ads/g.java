package com.google.android.gms.ads;

/** Stand-in for the ad service's banner size. */
public class g {

    public static final g g = new g(50);

    final int height;

    g(int height) {
        this.height = height;
    }
}

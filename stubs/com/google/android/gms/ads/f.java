package com.google.android.gms.ads;

/** Stand-in for the ad service's request builder; its build hands back the request. */
public class f {

    public f a() {
        return this;
    }
}

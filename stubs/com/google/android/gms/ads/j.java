package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK type that com.google.android.gms.ads.b.d holds (that SDK is not served
 * here); d only stores and returns it.
 */
public class j {
}

package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's listener (that SDK is not served here): the two callbacks
 * MainActivity overrides.
 */
public abstract class AdListener {

    /** An ad has loaded. */
    public void a() {
    }

    /** The shown ad was closed. */
    public void b() {
    }
}

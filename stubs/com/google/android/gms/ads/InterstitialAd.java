package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the ads SDK's interstitial ad (that SDK is not served here), with the members
 * MainActivity calls. Nothing is fetched or displayed: a load reports "loaded" to the listener,
 * posted on the main looper, and a show is logged and reports "closed" at once.
 */
public class InterstitialAd {

    private static final String TAG = "InterstitialAd";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    /** Sets the ad unit id. */
    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Sets the listener told of loads and closes. */
    public void a(AdListener listener) {
        this.listener = listener;
    }

    /** Loads an ad: the listener hears "loaded" once the main looper runs. */
    public void a(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a();
                }
            }
        });
    }

    /** Shows the loaded ad; the stand-in only logs it, then the ad counts as closed. */
    public void a() {
        Log.i(TAG, "shown " + adUnitId);
        if (listener != null) {
            listener.b();
        }
    }
}

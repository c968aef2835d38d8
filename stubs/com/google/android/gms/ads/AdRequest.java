package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's ad request (that SDK is not served here); it carries nothing.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        /** Builds the request. */
        public AdRequest a() {
            return new AdRequest();
        }
    }
}

package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's AdListener, because no served play-services-ads holds
 * the v20 API: load callbacks the app overrides.
 */
public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError error) {
    }
}

package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the Google Mobile Ads SDK's OnInitializationCompleteListener, because no served
 * play-services-ads holds the v20 API: called by MobileAds.initialize.
 */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}

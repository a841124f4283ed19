package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback, because no served play-
 * services-ads holds the v20 API: callbacks the app overrides.
 */
public abstract class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }
}

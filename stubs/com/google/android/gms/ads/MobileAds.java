package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Stand-in for the Google Mobile Ads SDK's MobileAds, because no served play-services-ads holds
 * the v20 API: there is no ad service to start, so initialisation completes at once.
 */
public class MobileAds {

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Runs inside this call, whereas the real SDK calls back once initialisation finishes.
        listener.onInitializationComplete(new InitializationStatus());
    }
}

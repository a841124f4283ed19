/*
 * Ad listener that, when loading fails, logs the error message if verbose logging is on and then
 * releases the GoogleNativeExitAd held in exitAd.
 */
package com.zenrelix.voicerecorder.ads;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.zenrelix.voicerecorder.util.LogConfig;

class GoogleNativeExitAd$1 extends AdListener {
    GoogleNativeExitAd exitAd;


    @Override
    public void onAdFailedToLoad(LoadAdError adError) {

        if (LogConfig.verboseEnabled) {

            Log.d("GoogleNativeExitAd", "Failed to load ad: " + adError.getMessage());
        }

        exitAd.release();
    }



}

/*
 * Logs to the debug log, under the "ExitDialogActivity" tag, whether an ad loaded or failed to
 * load.
 */
package com.zenrelix.voicerecorder.ui.dialogs;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

class ExitDialogActivity$1 extends AdListener {
    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        Log.d("ExitDialogActivity", "Ad Failed to Loaded");
    }

    @Override
    public void onAdLoaded() {
        Log.d("ExitDialogActivity", "Ad Loaded");
    }
}

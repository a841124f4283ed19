/*
 * Keeps one lazily created instance that holds a native ad and a loading flag. release clears the
 * flag, destroys and drops any held ad, and resets the list ads load time to zero.
 */
package com.zenrelix.voicerecorder.ads;

import com.google.android.gms.ads.nativead.NativeAd;

public class GoogleNativeExitAd {

    private static GoogleNativeExitAd instance = null;

    private boolean loading = false;
    private NativeAd nativeAd = null;

    private GoogleNativeExitAd() {

    }

    public static GoogleNativeExitAd getInstance() {

        if(instance == null) {

            instance = new GoogleNativeExitAd();
        }

        return instance;
    }

    public void release() {

        loading = false;


        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }

        NativeAdsTimeout.setListAdsLoadTime(0L);
    }
}

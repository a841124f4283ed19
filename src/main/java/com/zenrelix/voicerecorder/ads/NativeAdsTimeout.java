/*
 * Records when list ads, the page ad and the native ad were last loaded, in milliseconds held in
 * static fields, and reports each as expired if it was never set or was loaded ten minutes or more
 * ago.
 */
package com.zenrelix.voicerecorder.ads;

import java.util.Calendar;

public class NativeAdsTimeout {
    /**
     * A value of 0 means never loaded, which counts as expired.
     */
    private static long listAdsLoadTime = 0;
    private static long pageAdLoadTime = 0;
    private static long nativeAdLoadTime = 0;

    public static boolean isListAdsExpired() {
        if (listAdsLoadTime == 0) {
            return true;
        }

        long now = Calendar.getInstance().getTimeInMillis();
        long diff = now - listAdsLoadTime;
        // 600000 ms is 10 minutes. A load at time t is still fresh at t+599999 and expired at
        // t+600000.
        if (diff >= 600000L) {
            return true;
        }

        return false;
    }

    public static boolean isPageAdExpired() {
        if (pageAdLoadTime == 0) {
            return true;
        }

        long now = Calendar.getInstance().getTimeInMillis();
        long diff = now - pageAdLoadTime;
        if (diff >= 600000L) {
            return true;
        }

        return false;
    }

    public static boolean isNativeAdExpired() {
        if (nativeAdLoadTime == 0) {
            return true;
        }

        long now = Calendar.getInstance().getTimeInMillis();
        long diff = now - nativeAdLoadTime;
        if (diff >= 600000L) {
            return true;
        }

        return false;
    }

    public static void setListAdsLoadTime(long listAdsLoadTime) {
        NativeAdsTimeout.listAdsLoadTime = listAdsLoadTime;
    }

    public static void setPageAdLoadTime(long pageAdLoadTime) {
        NativeAdsTimeout.pageAdLoadTime = pageAdLoadTime;
    }

    public static void setNativeAdLoadTime(long nativeAdLoadTime) {
        NativeAdsTimeout.nativeAdLoadTime = nativeAdLoadTime;
    }
}

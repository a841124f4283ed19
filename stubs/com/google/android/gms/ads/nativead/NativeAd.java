package com.google.android.gms.ads.nativead;

import android.net.Uri;

/**
 * Stand-in for the Google Mobile Ads SDK's NativeAd, because no served play-services-ads holds the
 * v20 API: the assets of a native ad; none is ever loaded here.
 */
public abstract class NativeAd {

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    public abstract static class Image {
        public abstract Uri getUri();
    }

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract Image getIcon();

    public abstract void destroy();
}

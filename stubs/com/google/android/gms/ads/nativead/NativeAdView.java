package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google Mobile Ads SDK's NativeAdView, because no served play-services-ads holds
 * the v20 API: the layout root that holds a native ad's views.
 */
public class NativeAdView extends FrameLayout {

    private NativeAd nativeAd;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd nativeAd) {
        // Only stored here, whereas the real view registers the ad's clicks and impressions.
        this.nativeAd = nativeAd;
    }
}

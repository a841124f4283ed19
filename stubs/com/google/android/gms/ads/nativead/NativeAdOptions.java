package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoOptions;

/**
 * Stand-in for the Google Mobile Ads SDK's NativeAdOptions, because no served play-services-ads
 * holds the v20 API: options for ads that never load.
 */
public class NativeAdOptions {

    public static class Builder {
        public Builder setVideoOptions(VideoOptions options) {
            return this;
        }

        public Builder setReturnUrlsForImageAssets(boolean returnUrls) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}

package com.calldorado.ads.adsapi.models;

import android.content.Context;

import com.calldorado.base.listeners.OnAdLoaderFinishedListener;
import com.calldorado.base.loaders.AdLoader;
import com.calldorado.base.models.AdProfileModel;

/**
 * Stand-in for the Calldorado ads SDK's loader factory, because the SDK is not served: every
 * profile gets the stand-in loader, which never fills.
 */
public class AdLoaderFactory {

    public static AdLoader getAdLoader(Context context, AdProfileModel profile, OnAdLoaderFinishedListener listener) {
        return new AdLoader(profile, listener);
    }
}

package com.calldorado.base.loaders;

import android.view.ViewGroup;

import com.calldorado.base.listeners.OnAdLoaderFinishedListener;
import com.calldorado.base.models.AdProfileModel;
import com.calldorado.base.models.CalldoradoAdsError;

/**
 * Stand-in for the Calldorado ads SDK's ad loader, because the SDK and its ad networks are not
 * served: every load ends with no fill, so there is never an ad view or an ad to show.
 */
public class AdLoader {

    private final AdProfileModel adProfileModel;
    private final OnAdLoaderFinishedListener listener;

    public AdLoader(AdProfileModel adProfileModel, OnAdLoaderFinishedListener listener) {
        this.adProfileModel = adProfileModel;
        this.listener = listener;
    }

    public void loadAd() {
        listener.onAdLoaderFailed(this, new CalldoradoAdsError("no fill: " + getProviderName()));
    }

    public void onTimeout() {
    }

    public AdProfileModel getAdProfileModel() {
        return adProfileModel;
    }

    public AdProfileModel d() {
        return adProfileModel;
    }

    public String getAdKey() {
        return adProfileModel.adUnit;
    }

    public String getProviderName() {
        return adProfileModel.provider;
    }

    /** The filled ad's view; none, as nothing fills. */
    public ViewGroup e() {
        return null;
    }

    /** The filled ad, which m() shows. */
    public AdLoader a() {
        return this;
    }

    /** Shows the filled ad; there is none. */
    public void m() {
    }
}

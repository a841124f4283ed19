package com.calldorado.base.listeners;

import com.calldorado.base.loaders.AdLoader;
import com.calldorado.base.models.CalldoradoAdsError;

/**
 * Stand-in for the Calldorado ads SDK's loader callbacks (the SDK is not served), as Waterfall
 * implements them.
 */
public interface OnAdLoaderFinishedListener {

    void onAdLoaderSuccess(AdLoader adLoader, String details);

    void onAdLoaderFailed(AdLoader adLoader, CalldoradoAdsError error);

    void onAdLoaderInitialized(AdLoader adLoader, String provider, long initTimeMs);

    void onAdLoaderReward(AdLoader adLoader, int reward, String label);

    void onAdLoaderRevenue(AdLoader adLoader, double revenue, String placementId);
}

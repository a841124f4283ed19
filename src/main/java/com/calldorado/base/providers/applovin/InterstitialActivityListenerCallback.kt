/*
 * Receives interstitial display and click events; the click event carries its loader.
 */
package com.calldorado.base.providers.applovin

interface InterstitialActivityListenerCallback {
    fun notifyDisplayed()
    fun notifyClicked(appLovinInterstitialBiddingLoader: AppLovinInterstitialBiddingLoader)
}

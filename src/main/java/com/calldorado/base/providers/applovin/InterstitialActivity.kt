/*
 * Wraps an AppLovin MAX interstitial so that a bidding loader can load it, show it and hear the
 * outcome. load stores the caller's context, listener, profile and loader, then starts the SDK
 * load with this object as the listener, and the SDK calls back into the overrides. Load results
 * go to the OnAdLoaderFinishedListener, while display and click events go to the
 * InterstitialActivityListenerCallback given to the constructor. load must run before show or any
 * callback, since those read the lateinit fields it sets.
 */
package com.calldorado.base.providers.applovin

import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.calldorado.base.listeners.OnAdLoaderFinishedListener
import com.calldorado.base.logging.CLog
import com.calldorado.base.models.AdProfileModel
import com.calldorado.base.models.CalldoradoAdsError

class InterstitialActivity(
    private val listenerCallback: InterstitialActivityListenerCallback
) : Activity(), MaxAdListener {
    private lateinit var interstitialAd: MaxInterstitialAd
    private var bidPrice: Double = 0.0

    private lateinit var mObjAdProfileModel: AdProfileModel
    private lateinit var mObjLoaderListener: OnAdLoaderFinishedListener
    private lateinit var context: Context
    private lateinit var mObjAppLovinInterstitialBiddingLoader: AppLovinInterstitialBiddingLoader
    private var loadedAd: MaxAd? = null
    private val logTag: String = "7.0_AppLovinInterstitialBiddingLoader"


    /**
     * The context must be an Activity because it is cast for the SDK constructor; any other
     * Context throws ClassCastException before the load starts.
     */
    fun load(
        context: Context,
        loaderListener: OnAdLoaderFinishedListener,
        adProfileModel: AdProfileModel,
        objAppLovinInterstitialBiddingLoader: AppLovinInterstitialBiddingLoader
    ) {
        this.mObjAdProfileModel = adProfileModel
        this.mObjLoaderListener = loaderListener
        this.context = context
        this.mObjAppLovinInterstitialBiddingLoader = objAppLovinInterstitialBiddingLoader

        interstitialAd = MaxInterstitialAd(mObjAdProfileModel.adUnit, context as Activity)
        interstitialAd.setListener(this)
        interstitialAd.loadAd()
    }


    /**
     * Any exception is logged instead of propagated, such as the
     * UninitializedPropertyAccessException thrown when load was never called.
     */
    fun show() {

        try {
            interstitialAd.showAd()
        } catch (e: Exception) {
            CLog.log(logTag, e.message.toString())
        }
    }

    override fun onAdLoaded(maxAd: MaxAd) {

        try {
            loadedAd = maxAd
            mObjLoaderListener.onLoadSuccess(mObjAppLovinInterstitialBiddingLoader, "no details on interstitials")

            bidPrice = 0.0
        } catch (e: Exception) {
            CLog.log(logTag, e.message.toString())

        }

    }

    override fun onAdDisplayed(maxAd: MaxAd) {
        listenerCallback.notifyDisplayed()
    }


    override fun onAdHidden(maxAd: MaxAd) {
    }


    override fun onAdClicked(maxAd: MaxAd) {
        listenerCallback.notifyClicked(mObjAppLovinInterstitialBiddingLoader)
    }


    /**
     * Reports a fixed code 1 with the profile's ad unit; the SDK's adUnitId and MaxError are not
     * passed on.
     */
    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {

        mObjLoaderListener.onLoadFailed(
            mObjAppLovinInterstitialBiddingLoader, CalldoradoAdsError(
                1,
                "onAdLoadFailed Error",
                "applovin",
                "applovin",
                mObjAdProfileModel.adUnit
            )
        )
    }


    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
    }

}

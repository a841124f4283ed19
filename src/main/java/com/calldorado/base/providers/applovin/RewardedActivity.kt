/*
 * Wraps an AppLovin MAX rewarded ad so that a bidding loader can load it, show it and learn the
 * outcome. load stores its context, listener, profile and loader, fetches the SDK ad for the
 * profile's ad unit, registers this object and starts loading. Load success, load failure and
 * earned rewards go to the OnAdLoaderFinishedListener, while display and click events go to the
 * BiddingActivityListenerCallback given to the constructor. load must run first, because show and
 * every callback read fields that it sets.
 */
package com.calldorado.base.providers.applovin

import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.calldorado.base.listeners.OnAdLoaderFinishedListener
import com.calldorado.base.logging.CLog
import com.calldorado.base.models.AdProfileModel
import com.calldorado.base.models.CalldoradoAdsError

class RewardedActivity(
    private val listenerCallback: BiddingActivityListenerCallback
) : Activity(), MaxRewardedAdListener {
    private lateinit var rewardedAd: MaxRewardedAd
    private var bidPrice: Double = 0.0

    private lateinit var mObjAdProfileModel: AdProfileModel
    private lateinit var mObjLoaderListener: OnAdLoaderFinishedListener
    private lateinit var context: Context
    private lateinit var mObjAppLovinRewardedBiddingLoader: AppLovinRewardedBiddingLoader
    private var loadedAd: MaxAd? = null
    private val logTag: String = "7.0_AppLovinRewardedBiddingLoader"


    /**
     * Throws ClassCastException unless context is an Activity, which the SDK lookup needs.
     */
    fun load(
        context: Context,
        loaderListener: OnAdLoaderFinishedListener,
        adProfileModel: AdProfileModel,
        objAppLovinRewardedBiddingLoader: AppLovinRewardedBiddingLoader
    ) {
        this.mObjAdProfileModel = adProfileModel
        this.mObjLoaderListener = loaderListener
        this.context = context
        this.mObjAppLovinRewardedBiddingLoader = objAppLovinRewardedBiddingLoader

        rewardedAd = MaxRewardedAd.getInstance(mObjAdProfileModel.adUnit, context as Activity)
        rewardedAd.setListener(this)
        rewardedAd.loadAd()
    }


    /**
     * Exceptions are only logged, including an uninitialized rewardedAd when load has not run.
     */
    fun show() {

        try {
            rewardedAd.showAd()
        } catch (e: Exception) {
            CLog.log(logTag, e.message.toString())
        }
    }

    /**
     * Passes this loader to onLoadSuccess; an exception thrown by the listener is caught and
     * logged.
     */
    override fun onAdLoaded(maxAd: MaxAd) {
        try {
            loadedAd = maxAd
            mObjLoaderListener.onLoadSuccess(mObjAppLovinRewardedBiddingLoader, "no details on rewardeds")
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
        listenerCallback.notifyClicked(mObjAppLovinRewardedBiddingLoader)
    }

    /**
     * Forwards the reward's amount and label, for example 10 and "coins"; a null reward sends
     * nothing.
     */
    override fun onUserRewarded(maxAd: MaxAd?, maxReward: MaxReward?) {
        if (maxReward != null) {
            mObjLoaderListener.onRewarded(mObjAppLovinRewardedBiddingLoader, maxReward.amount, maxReward.label)
        }
    }

    /**
     * Sends a fixed code 1 and the profile's ad unit, ignoring adUnitId and error.
     */
    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {

        mObjLoaderListener.onLoadFailed(
            mObjAppLovinRewardedBiddingLoader, CalldoradoAdsError(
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

    override fun onRewardedVideoStarted(ad: MaxAd?) {
    }

    override fun onRewardedVideoCompleted(ad: MaxAd?) {
    }
}

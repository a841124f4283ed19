/*
 * Implemented by AppLovinRewardedBiddingLoader to forward RewardedActivity dismissal and readiness
 * to its ad listener.
 */
package com.calldorado.base.providers.applovin

interface BiddingActivityListenerCallback {
    fun onActivityDismissed()
    fun onAdReady(appLovinRewardedBiddingLoader: AppLovinRewardedBiddingLoader)
}

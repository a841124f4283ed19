/*
 * Loads a standard AdView banner for one ad profile, handing its ad events to a DfpAdListener
 * built for this loader. loadAd creates the view immediately, starts size, listener, unit and
 * request setup on the main dispatcher, and stores the view in adView; destroy sets the destroyed
 * flag and destroys the last stored view on the main dispatcher.
 */
package com.calldorado.ads.dfp

import android.content.Context

import com.calldorado.base.AdsUtils
import com.calldorado.base.listeners.OnAdLoaderFinishedListener
import com.calldorado.base.loaders.BannerLoader
import com.calldorado.base.models.AdProfileModel
import com.calldorado.base.models.CalldoradoAdsError
import com.google.android.gms.ads.AdView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DFPBiddingBannerLoader(
    context: Context,
    listener: OnAdLoaderFinishedListener,
    adProfileModel: AdProfileModel
) : BannerLoader(context, listener, adProfileModel) {
    private var destroyed = false

    private var adView: AdView? = null

    /**
     * Fixed unit used instead of the profile's adUnit when AdsUtils.isTestMode() is true.
     */
    private val adUnitId = "/6499/example/banner"

    override fun destroy() {
        destroyed = true

        CoroutineScope(Dispatchers.Main).launch{
            adView?.destroy()
        }
    }

    override fun isDestroyed(): Boolean {
        return destroyed
    }

    override fun loadAd() {
        destroyed = false
        val view = AdView(context)
        try {
            val adUnit = if (AdsUtils.isTestMode()) adUnitId else adProfileModel.adUnit

            CoroutineScope(Dispatchers.Main).launch {
                view.setAdSize(getAdSize(adProfileModel))
                view.adListener = DfpAdListener(view.context, this@DFPBiddingBannerLoader)
                view.adUnitId = adUnit
                view.loadAd(createAdRequest(view.context, adProfileModel))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            loaderListener.onAdLoaderFailed(
                null,
                CalldoradoAdsError(null, e.message, null, "dfp", adProfileModel.adUnit)
            )
        }
        // Assigned after the launch and also after a failure report from the catch, so getAdView
        // returns the new view even before its request has started.
        adView = view
    }

    override fun supportsRefresh(): Boolean {
        return false
    }

    override fun getAdView(): AdView? {
        return adView
    }



}

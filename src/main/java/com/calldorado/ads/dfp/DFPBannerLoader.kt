/*
 * Loads a single Ad Manager banner for one ad profile and reports the outcome through the
 * listeners inherited from BannerLoader. loadAd creates a fresh AdManagerAdView on the main
 * dispatcher, sets its unit, sizes and the shared mAdListener, then requests an ad, and the Google
 * callbacks in mAdListener report load results, clicks, closes and impressions. A destroyed flag,
 * set by destroy and cleared by loadAd, is checked by the click, open, load and failure callbacks
 * so that their results after destroy are dropped.
 */
package com.calldorado.ads.dfp

import android.content.Context
import android.view.ViewGroup

import com.calldorado.base.AdsUtils
import com.calldorado.base.listeners.OnAdLoaderFinishedListener
import com.calldorado.base.loaders.BannerLoader
import com.calldorado.base.logging.CLog
import com.calldorado.base.models.AdProfileModel
import com.calldorado.base.models.CalldoradoAdsError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DFPBannerLoader(
    context: Context,
    adProfileModel: AdProfileModel,
    listener: OnAdLoaderFinishedListener
) : BannerLoader(context, listener, adProfileModel) {
    /**
     * Replaced on every loadAd and null until the first load's main-thread block has run, so
     * getAdView and onAdLoaded can both see null.
     */
    var adManagerView: AdManagerAdView? = null
    private var destroyed = false
    override fun destroy() {
        CLog.d(tag, "destroy")
        // The flag is set synchronously before the main-thread destroy, so callbacks that run in
        // between already see it.
        destroyed = true
        CoroutineScope(Dispatchers.Main).launch {
            adManagerView?.destroy()
        }
    }

    override fun isDestroyed(): Boolean {
        return destroyed
    }

    override fun loadAd() {
        CLog.d(tag, "loadAd")
        // Clearing the flag lets a destroyed loader be reused, and callbacks from the new request
        // are reported again.
        destroyed = false

        try {
            // View creation and the request run later on the main dispatcher, so loadAd returns
            // before adManagerView is set.
            CoroutineScope(Dispatchers.Main).launch {
                adManagerView = AdManagerAdView(context)
                // When AdsUtils.isTestMode() is true the fixed unit string replaces the profile's
                // adUnit.
                adManagerView?.adUnitId = if (AdsUtils.isTestMode()) "/6499/example/banner" else adProfileModel.adUnit
                adManagerView?.setAdSizes(getAdSize(adProfileModel))
                adManagerView?.setAdListener(mAdListener)
                val adRequest = AdManagerAdRequest.Builder().build()
                adManagerView?.loadAd(adRequest)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            loaderListener.onAdLoaderFailed(
                this,
                CalldoradoAdsError(null, e.message, null, "dfp", adProfileModel.adUnit)
            )
        }
    }

    override fun supportsRefresh(): Boolean {
        return false
    }

    override fun getAdView(): ViewGroup? {
        CLog.d(tag, "getAdView")
        return adManagerView
    }

    /**
     * Forwards the Google ad events to the loader listeners.
     */
    private val mAdListener: AdListener = object : AdListener() {
        // Held by the listener object, which is created once per loader, so it is never reset by a
        // later loadAd and at most one click is forwarded per loader.
        private var clicked = false
        /*
         * Called when an ad is clicked: only the first click is passed on
         */
        override fun onAdClicked() {
            CLog.d(tag, "onAdClicked")
            if (destroyed) {
                return
            }
            // If bannerListener is null nothing is forwarded and clicked stays false, so a later
            // click can still be reported.
            if (bannerListener != null && !clicked) {
                clicked = true
                bannerListener?.onAdClicked(this@DFPBannerLoader)
            }
        }

        override fun onAdClosed() {
            CLog.d(tag, "onAdClosed")
            // There is no destroyed check here, so closes are forwarded even after destroy.
            if (bannerListener != null) {
                bannerListener?.onAdClosed()
            }
        }

        /*
         * Called when an ad request failed: Lets the ad loader finish with fail
         */
        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            try {
                CLog.d(tag, "onAdFailedToLoad")
                if (destroyed) {
                    return
                }
                // The message is built as code###message###responseInfo, for example code 3 with
                // message "No fill" gives "3###No fill###" followed by the response info's string
                // form, or "null" when there is none.
                var error = ""
                error += loadAdError.code.toString() + "###"
                error += loadAdError.message + "###"
                error += loadAdError.responseInfo
                listener.onAdLoaderFailed(
                    this@DFPBannerLoader,
                    CalldoradoAdsError(
                        loadAdError.code, error, loadAdError.domain,
                        "dfp", adProfileModel.adUnit
                    )
                )
            } catch (e: Exception) {
                // Any exception while building or reporting the error becomes a second failure
                // report with code 1, unless the loader was destroyed.
                if (destroyed) {
                    return
                }
                listener.onAdLoaderFailed(
                    this@DFPBannerLoader,
                    CalldoradoAdsError(
                        1, "onAdLoaderFailed Exception " + e.message, "dfp",
                        "dfp", adProfileModel.adUnit
                    )
                )
            }
        }

        /** Called when an impression is recorded for the ad.  */
        override fun onAdImpression() {
            try {
                CLog.d(tag, "onAdImpression")
                // Impressions are forwarded regardless of destroyed, and exceptions from the
                // listener are printed and swallowed.
                bannerListener?.onAdImpression()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /*
         * Called when an ad is loaded
         *
         */
        override fun onAdLoaded() {
            CLog.d(tag, "onAdLoaded")
            if (destroyed) {
                return
            }
            // Success needs the view created in loadAd; if the reference is null here the load is
            // reported as a failure with code 1 instead.
            if (adManagerView != null) {
                listener.onAdLoaderFinished(this@DFPBannerLoader, "")
            } else {
                listener.onAdLoaderFailed(
                    this@DFPBannerLoader, CalldoradoAdsError(
                        1,
                        "onAdLoaded had dfpAdView = null", "dfp", "dfp", adProfileModel.adUnit
                    )
                )
            }
        }

        /*
         * Called when an ad opens an overlay: counted as a click if none was reported yet
         */
        override fun onAdOpened() {
            CLog.d(tag, "onAdOpened")
            if (destroyed) {
                return
            }
            // An opened overlay counts as a click only when no click was forwarded yet;
            // onAdClicked then applies its own destroyed and null-listener checks.
            if (!clicked) {
                onAdClicked()
            }
        }
    }

    companion object
}

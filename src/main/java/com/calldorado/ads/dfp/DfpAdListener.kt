/*
 * Bridges Google Ads AdListener events to an AdLoader's two listeners. Load success and failure go
 * to loader.loaderListener, while clicks and impressions go to loader.listener. Most callbacks
 * return early once the loader is destroyed, and all of them catch exceptions and only print the
 * stack trace. isClosed is shared state that decides whether an open event counts as a click.
 */
package com.calldorado.ads.dfp

import android.content.Context
import com.calldorado.base.loaders.AdLoader
import com.calldorado.base.logging.CLog
import com.calldorado.base.models.CalldoradoAdsError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

class DfpAdListener(private var context: Context, private var loader: AdLoader) : AdListener() {
    /**
     * Set by onAdClosed and cleared by onAdImpression; onAdOpened reads it.
     */
    private var isClosed = false
    override fun onAdClicked() {
        CLog.v("7.0_DfpAdListener", "onAdClicked")
        try {
            if (loader.isDestroyed()) {
                return
            }
            loader.listener?.interstitialClickListener(loader)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onAdClosed() {
        CLog.v("7.0_DfpAdListener", "onAdClosed")
        isClosed = true
    }

    /**
     * Logs each adapter's class name and error message, then reports only the code, message and
     * domain; the response info itself is not forwarded.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) {
        CLog.v("7.0_DfpAdListener", "onAdFailedToLoad")
        try {
            if (loader.isDestroyed()) {
                return
            }
            val responseInfo = adError.responseInfo
            if (responseInfo != null) {
                val adapterResponses = responseInfo.adapterResponses
                if (adapterResponses != null) {
                    for (adapters in adapterResponses) {
                        CLog.v(
                            "7.0_DfpAdListener", "onAdFailedToLoad: Adapter = "
                                    + adapters.adapterClassName
                                    + ", error = "
                                    + adapters.adError?.message
                        )
                    }
                }
            }
            loader.loaderListener.onAdLoaderFailed(
                loader,
                CalldoradoAdsError(
                    adError.code,
                    adError.message,
                    adError.domain,
                    "dfp",
                    loader.adProfileModel.adUnit
                )
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onAdImpression() {
        CLog.v("7.0_DfpAdListener", "onAdImpression")
        try {
            // Unlike the other callbacks, this one has no isDestroyed check; it clears isClosed so
            // a following open counts as a click.
            isClosed = false
            loader.listener?.impressionListener()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onAdLoaded() {
        CLog.v("7.0_DfpAdListener", "onAdLoaded")
        try {
            if (loader.isDestroyed()) {
                return
            }
            // Banners report an empty details string.
            loader.loaderListener.onAdLoaderLoaded(loader, "")
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onAdOpened() {
        CLog.v("7.0_DfpAdListener", "onAdOpened")
        try {
            if (loader.isDestroyed()) {
                return
            }
            // For example, impression then open is reported as a click, while close then open with
            // no new impression is not.
            if (!isClosed) {
                onAdClicked()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    companion object
}

/*
 * Loads one AppLovin MAX ad view in MREC format, sized 300x250 dp, and reports the outcome to an
 * OnAdLoaderFinishedListener. loadAd first checks whether the SDK is initialized. If it is not,
 * loadAd starts initialization in a main-dispatcher coroutine. Depending on
 * adProfileModel.waitForInit, it then either loads once initialization completes or reports a
 * failure at once. performTheLoadAd builds the view, attaches revenue and lifecycle listeners, and
 * starts the load; the callbacks then report success, failure, clicks and revenue. A shared
 * destroyed flag, set by destroy and cleared by loadAd, silences performTheLoadAd and every
 * reporting callback.
 */
package com.calldorado.base.providers

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.calldorado.base.listeners.OnAdLoaderFinishedListener
import com.calldorado.base.loaders.BannerLoader
import com.calldorado.base.logging.CLog
import com.calldorado.base.models.AdProfileModel
import com.calldorado.base.models.CalldoradoAdsError
import com.calldorado.base.providers.applovin.describeAd
import com.calldorado.base.providers.applovin.describeError
import com.calldorado.base.providers.applovin.initializeAppLovin
import com.calldorado.base.providers.applovin.isInitialized
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One instance holds at most one MaxAdView at a time, and each call to performTheLoadAd replaces
 * it.
 */
class AppLovinBannerBiddingLoader(context: Context, loaderFinishedListener: OnAdLoaderFinishedListener, adProfileModel: AdProfileModel) : BannerLoader(context, loaderFinishedListener, adProfileModel) {

    private val tag: String = "7.0_AppLovinBannerBiddingLoader"

    /**
     * Stays null until the coroutine launched by performTheLoadAd runs, so getAdView can return
     * null right after loadAd.
     */
    private var adView: MaxAdView? = null
    /**
     * Read by performTheLoadAd and the reporting callbacks, which return early when it is true.
     */
    private var destroyed = false

    override fun destroy() {
        try {
            // The flag is set before the view is torn down so that callbacks arriving during or
            // after teardown are dropped; exceptions thrown by the SDK's destroy are printed and
            // swallowed.
            destroyed = true
            adView?.destroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getTag(): String {
        return tag
    }

    override fun isDestroyed(): Boolean {
        return destroyed
    }

    override fun loadAd() {
        // Clearing the flag lets a loader that was destroyed earlier be loaded again.
        destroyed = false

        if (!context.isInitialized()) {
            CLog.debug(tag, "applovin is not yet initialized")

            // This coroutine only starts later, so the waitForInit branch below runs before
            // initialization finishes; with waitForInit false, the failure is reported before
            // onProviderInitialized.
            CoroutineScope(Dispatchers.Main).launch {
                CLog.debug(tag, "trying to initialize applovin")
                val startTime = System.currentTimeMillis()
                // The lambda runs once initialization completes; the reported duration is the
                // difference of wall-clock times, for example a start of 1000 ms and completion at
                // 1450 ms gives 450.
                context.initializeAppLovin(adProfileModel.adRetry) {
                    CLog.debug(tag, "applovin is now initialized")
                    val completeTime = System.currentTimeMillis()
                    // performTheLoadAd only launches a coroutine, so onProviderInitialized is
                    // reported before the view is actually built.
                    if (adProfileModel.waitForInit) {
                        performTheLoadAd()
                    }
                    loaderFinishedListener.onProviderInitialized(this@AppLovinBannerBiddingLoader, "applovin", completeTime - startTime)
                }
            }
            // Without waiting for init the load is reported as failed right away
            if (!adProfileModel.waitForInit) {
                CLog.debug(tag, "returning onAdLoaderFailed")
                // The failure uses code 1 and a message whose parts are separated by ###; the init
                // coroutine keeps running and still calls onProviderInitialized later.
                loaderFinishedListener.onAdLoaderFailed(
                        this@AppLovinBannerBiddingLoader,
                        CalldoradoAdsError(
                                1,
                                "1###not initialized###isAppLovinInitialized returned false",
                                "applovin",
                                "applovin",
                                adProfileModel.adUnit
                        )
                )
            } else {
                // Nothing is reported here; the result comes from the listeners attached in
                // performTheLoadAd after init.
                CLog.debug(tag, "just wait for init")
            }
        } else {
            performTheLoadAd()
        }
    }

    override fun isPreloaded(): Boolean {
        return false
    }

    /**
     * Before the load coroutine has run this is null; afterwards it is the view carrying the
     * 300x250 dp layout params.
     */
    override fun getAdView(): ViewGroup? {
        CLog.debug(tag, "getAdView()")
        return adView
    }

    fun performTheLoadAd() {
        // The flag is checked only before launching, so later checks inside the callbacks still
        // matter.
        if (destroyed) {
            return
        }

        CoroutineScope(Dispatchers.Main).launch {
            try {
                CLog.debug(tag, "performing the loadAd attempt")
                // Each attempt builds a fresh view for the profile's ad unit, so listeners are
                // attached anew every time.
                adView = MaxAdView(
                        adProfileModel.adUnit,
                        MaxAdFormat.MREC,
                        context
                )
                // Negative revenue is clamped, for example -1.0 becomes 0.0 while 0.42 passes
                // through. The details string is the network name and placement joined by one
                // space.
                adView!!.setRevenueListener { ad ->

                    CLog.debug(tag, "onAdRevenuePaid")
                    if (destroyed) {
                        return@setRevenueListener
                    }

                    if (ad != null) {
                        val revenue = if (ad.revenue < 0) {
                            0.0
                        } else {
                            ad.revenue
                        }

                        val networkDetails = ad.networkName + " " + ad.networkPlacement
                        loaderFinishedListener.onAdRevenuePaid(this@AppLovinBannerBiddingLoader, revenue, networkDetails)
                    }
                }

                adView!!.setListener(object : MaxAdViewAdListener {
                    override fun onAdLoaded(maxAd: MaxAd) {
                        try {
                            CLog.debug(tag, "onAdLoaded")
                            if (destroyed) {
                                return
                            }

                            // The success report carries the text from describeAd for the loaded
                            // ad.
                            loaderFinishedListener.onAdLoaderSuccess(
                                this@AppLovinBannerBiddingLoader,
                                describeAd(
                                    maxAd
                                )
                            )
                            // Auto refresh is switched off after reporting so the view keeps this
                            // ad instead of loading new ones on its own.
                            adView!!.stopAutoRefresh()
                        } catch (e: Exception) {
                            CLog.debug(tag, "onAdLoaded Exception: " + e.message)
                        }
                    }

                    // The expand, collapse, display and hide events are only logged and never
                    // reach the listeners.
                    override fun onAdExpanded(maxAd: MaxAd) {
                        CLog.debug(tag, "onAdExpanded")
                    }

                    override fun onAdLoadFailed(
                        adUnitId: String?,
                        error: MaxError?
                    ) {
                        CLog.debug(tag, "onAdLoadFailed")

                        if (destroyed) {
                            return
                        }

                        try {
                            // The description is taken from the MaxError before the name error is
                            // rebound to the Int code below. A null error gives code 0.
                            val strError = error.describeError()
                            val error = error?.code ?: 0
                            CLog.debug(tag, "$error $strError")

                            loaderFinishedListener.onAdLoaderFailed(
                                this@AppLovinBannerBiddingLoader,
                                CalldoradoAdsError(
                                    error,
                                    strError,
                                    "applovin",
                                    "applovin",
                                    adProfileModel.adUnit
                                )
                            )
                            adView!!.stopAutoRefresh()
                        } catch (e: java.lang.Exception) {
                            // Any exception while reporting falls back to code 1 carrying the
                            // exception message, and auto refresh is still stopped.
                            loaderFinishedListener.onAdLoaderFailed(
                                this@AppLovinBannerBiddingLoader,
                                CalldoradoAdsError(
                                    1,
                                    "onAdLoaderFailed Exception " + e.message,
                                    "applovin",
                                    "applovin",
                                    adProfileModel.adUnit
                                )
                            )
                            adView!!.stopAutoRefresh()
                        }
                    }

                    override fun onAdClicked(maxAd: MaxAd) {
                        CLog.debug(tag, "onAdClicked")

                        if (destroyed) {
                            return
                        }

                        // Clicks go to the nullable listener field rather than to
                        // loaderFinishedListener.
                        listener?.onAdClicked(this@AppLovinBannerBiddingLoader)
                    }

                    override fun onAdCollapsed(maxAd: MaxAd) {
                        CLog.debug(tag, "onAdCollapsed")
                    }

                    override fun onAdDisplayed(maxAd: MaxAd?) {
                        CLog.debug(tag, "onAdDisplayed")
                    }

                    override fun onAdHidden(maxAd: MaxAd?) {
                        CLog.debug(tag, "onAdHidden")
                    }

                    override fun onAdDisplayFailed(
                        maxAd: MaxAd?,
                        error: MaxError?
                    ) {
                        CLog.debug(tag, "onAdDisplayFailed")

                        if (destroyed) {
                            return
                        }

                        try {
                            val strError = error.describeError()
                            val error = error?.code ?: 0
                            CLog.debug(tag, "$error $strError")

                            // A display failure is reported through the same onAdLoaderFailed path
                            // as a load failure, with the same code mapping and refresh stop.
                            loaderFinishedListener.onAdLoaderFailed(
                                this@AppLovinBannerBiddingLoader,
                                CalldoradoAdsError(
                                    error,
                                    strError,
                                    "applovin",
                                    "applovin",
                                    adProfileModel.adUnit
                                )
                            )
                            adView!!.stopAutoRefresh()
                        } catch (e: java.lang.Exception) {
                            // This fallback mirrors the one for load failures, differing only in
                            // the message prefix.
                            loaderFinishedListener.onAdLoaderFailed(
                                this@AppLovinBannerBiddingLoader,
                                CalldoradoAdsError(
                                    1,
                                    "onAdDisplayFailed Exception " + e.message,
                                    "applovin",
                                    "applovin",
                                    adProfileModel.adUnit
                                )
                            )
                            adView!!.stopAutoRefresh()
                        }
                    }
                })
                // The 300x250 dp size is converted to pixels for the device, for example about
                // 600x500 px at a density of 2.0.
                val width = AppLovinSdkUtils.dpToPx(context, 300)
                val height = AppLovinSdkUtils.dpToPx(context, 250)

                adView!!.layoutParams = FrameLayout.LayoutParams(width, height)
                // Load the ad
                adView!!.loadAd()
            } catch (e: Exception) {
                // An exception while building or loading is only logged, so no success or failure
                // is reported to loaderFinishedListener in that case.
                CLog.debug(tag, "loadAd Exception " + e.message)
            }
        }
    }
}

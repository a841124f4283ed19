/*
 * Loads and shows an AppLovin full-screen ad through InterstitialActivity, making sure the
 * AppLovin SDK is initialized first. loadAd checks the SDK; if it is ready it calls
 * performTheAdLoad at once. Otherwise it starts initializeAppLovin on the main thread. With
 * waitForInit set, the load runs in the init callback. Without it, the loader listener gets a
 * failure right away and initialization only completes in the background. showAd later shows
 * whichever InterstitialActivity the last load created.
 */
package com.calldorado.base.providers.applovin

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import com.calldorado.base.listeners.OnAdLoaderFinishedListener
import com.calldorado.base.loaders.BannerLoader
import com.calldorado.base.logging.CLog
import com.calldorado.base.models.AdProfileModel
import com.calldorado.base.models.CalldoradoAdsError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppLovinInterstitialBiddingLoader(
    context: Context,
    loaderListener: OnAdLoaderFinishedListener,
    adProfileModel: AdProfileModel
) : BannerLoader(context, loaderListener, adProfileModel) {

    private val tag = "7.0_AppLovinInterstitialBiddingLoader"

    private val container: ViewGroup = FrameLayout(context)
    /**
     * Assigned only inside performTheAdLoad's coroutine and replaced on every load, so showAd
     * always works on the most recent instance.
     */
    private lateinit var mObjInterstitialActivity: InterstitialActivity

    /**
     * Set by destroy and cleared by loadAd. performTheAdLoad checks it, so a load that would
     * arrive later through the init callback is skipped once the loader is destroyed.
     */
    private var destroyed = false
    private var statusText = ""

    override fun getAdView(): ViewGroup? {
        return null
    }

    override fun destroy() {
        try {
            destroyed = true
        } catch (ex: Exception) {
            CLog.log(
                getLogTag(),
                "destroy Exception: ${ex.message}"
            )
        }
    }

    override fun loadAd() {
        destroyed = false

        CLog.log(getLogTag(), "loadAd")

        // isInitialized2 also returns false when the SDK check throws, so that case takes the
        // initialization path too.
        if (!isInitialized2(getContext()!!)) {
            CLog.log(getLogTag(), "applovin is not yet initialized")

            // Initialization is started on the main thread; the ad load follows in the callback
            CoroutineScope(Dispatchers.Main).launch {
                CLog.log(getLogTag(), "trying to initialize applovin")
                val bTime = System.currentTimeMillis()
                // If the SDK is already initialized by the time this runs, initializeAppLovin
                // invokes the callback immediately and the reported time is near zero. Otherwise,
                // for example, bTime 1000 and aTime 1350 give 350 ms for onProviderInitialized.
                initializeAppLovin(getContext()!!, getAdProfileModel()!!.adRetry) {
                    CLog.log(getLogTag(), "applovin is now initialized")

                    val aTime = System.currentTimeMillis()
                    // Only the waitForInit mode loads here. Without it the failure below has
                    // already been reported, and this callback just reports the init time.
                    if (getAdProfileModel()!!.waitForInit) {
                        performTheAdLoad()
                    }
                    getLoaderListener()!!.onProviderInitialized(
                        this@AppLovinInterstitialBiddingLoader,
                        "applovin",
                        aTime - bTime
                    )
                }
            }

            // Runs right after launching the coroutine, without waiting for initialization. The
            // listener hears about the failure (code 1) before onProviderInitialized.
            if (!getAdProfileModel()!!.waitForInit) {
                CLog.log(getLogTag(), "returning onAdLoaderFailed")
                getLoaderListener()!!.onAdLoaderFailed(
                    this,
                    CalldoradoAdsError(
                        1,
                        "1###not initialized###isAppLovinInitialized returned false",
                        "applovin",
                        "applovin",
                        getAdProfileModel()!!.adUnit
                    )
                )
            } else {
                CLog.log(getLogTag(), "just wait for init")
            }
        } else {
            performTheAdLoad()
        }
    }

    fun performTheAdLoad() {
        if (!destroyed) {
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    CLog.log(
                        getLogTag(),
                        "performing the loadAd attempt"
                    )


                    // The callback forwards display and click notifications to the loader's
                    // listener. The safe call means nothing happens when no listener is set.
                    mObjInterstitialActivity = InterstitialActivity(object : InterstitialActivityListenerCallback {
                        override fun notifyDisplayed() {
                            listener?.impressionListener()
                        }

                        override fun notifyClicked(appLovinInterstitialBiddingLoader: AppLovinInterstitialBiddingLoader) {
                            listener?.interstitialClickListener(appLovinInterstitialBiddingLoader)
                        }

                    })
                    mObjInterstitialActivity.load(
                        getContext()!!,
                        getLoaderListener()!!,
                        getAdProfileModel()!!,
                        this@AppLovinInterstitialBiddingLoader
                    )

                } catch (ex: Exception) {
                    // Exceptions from creating or loading are only logged. No failure is reported
                    // to the loader listener from here.
                    CLog.log(
                        getLogTag(),
                        "loadAd Exception ${ex.message}"
                    )
                }
            }
        }
    }

    override fun showAd(): Boolean {

        return try {
            // Before any load has assigned the lateinit field, reading it throws
            // UninitializedPropertyAccessException, which the catch turns into false.
            mObjInterstitialActivity.show()
            true
        } catch (ex: Exception) {
            false
        }
    }


    override fun getLogTag(): String {
        return tag
    }

    override fun isDestroyed(): Boolean {
        return destroyed
    }
}

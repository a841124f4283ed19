/*
 * Loads and shows an AppLovin ad through RewardedActivity once the AppLovin SDK is initialized.
 * loadAd either loads right away or first runs initializeAppLovin in a main-thread coroutine. The
 * waitForInit flag of the ad profile decides whether the load waits for that callback or whether a
 * failure is reported immediately. RewardedActivity reports dismissal and readiness through a
 * BiddingActivityListenerCallback, which this loader forwards to its ad listener. showAd then
 * shows the last created RewardedActivity.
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

class AppLovinRewardedBiddingLoader(
    context: Context,
    loaderListener: OnAdLoaderFinishedListener,
    adProfileModel: AdProfileModel
) : BannerLoader(context, loaderListener, adProfileModel) {

    private val tag = "7.0_AppLovinRewardedBiddingLoader"

    private val container: ViewGroup = FrameLayout(context)
    /**
     * Replaced on every performTheAdLoad run and read only by showAd.
     */
    private lateinit var mObjRewardedActivity: RewardedActivity

    /**
     * Cleared at the start of loadAd and set by destroy. It stops performTheAdLoad from starting a
     * load, including one triggered later by the init callback.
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

        // Any exception in the SDK check counts as not initialized, so the loader tries to
        // initialize.
        if (!isInitialized2(getContext()!!)) {
            CLog.log(getLogTag(), "applovin is not yet initialized")

            // Initialization is started on the main thread; the ad load follows in the callback
            CoroutineScope(Dispatchers.Main).launch {
                CLog.log(getLogTag(), "trying to initialize applovin")
                val bTime = System.currentTimeMillis()
                // When the SDK is found initialized inside initializeAppLovin, this block runs
                // synchronously and the elapsed time is about zero. Otherwise, for example, 2000
                // to 2600 ms reports 600.
                initializeAppLovin(getContext()!!, getAdProfileModel()!!.adRetry) {
                    CLog.log(getLogTag(), "applovin is now initialized")

                    val aTime = System.currentTimeMillis()
                    // In the non-waiting mode no ad is loaded after init, because the failure
                    // below has already been delivered for this attempt.
                    if (getAdProfileModel()!!.waitForInit) {
                        performTheAdLoad()
                    }
                    getLoaderListener()!!.onProviderInitialized(
                        this@AppLovinRewardedBiddingLoader,
                        "applovin",
                        aTime - bTime
                    )
                }
            }

            // Evaluated immediately after the coroutine is launched, so the failure does not
            // depend on how initialization ends.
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


                    // Dismissal and readiness go to getAdListener(). When it returns null, they
                    // are dropped.
                    mObjRewardedActivity = RewardedActivity(object : BiddingActivityListenerCallback {
                        override fun onActivityDismissed() {
                            getAdListener()?.onAdDismissed()
                        }

                        override fun onAdReady(appLovinRewardedBiddingLoader: AppLovinRewardedBiddingLoader) {
                            getAdListener()?.onAdReady(appLovinRewardedBiddingLoader)
                        }

                    })
                    mObjRewardedActivity.load(
                        getContext()!!,
                        getLoaderListener()!!,
                        getAdProfileModel()!!,
                        this@AppLovinRewardedBiddingLoader
                    )

                } catch (ex: Exception) {
                    // A failure here is only logged. The loader listener is not told through
                    // onAdLoaderFailed.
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
            // Returns false if called before any load assigned the lateinit field, since the
            // resulting exception is caught.
            mObjRewardedActivity.show()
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

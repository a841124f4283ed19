/*
 * Loads a Google Ad Manager interstitial for the profile's ad unit and reports the result to the
 * loader listener, then shows it full screen over an Activity. loadAd starts the request on the
 * main dispatcher. When the ad arrives, the load callback keeps it only if the loader has not been
 * destroyed and the context is an Activity; otherwise it reports a failure. Each loaded ad gets
 * the shared fullScreenContentCallback, which passes dismiss, impression and click events to
 * listener and show failures to loaderListener. Callers are expected to run loadAd, wait for
 * onAdLoaderLoaded, then call show; destroy only sets a flag that the load callback checks.
 */
package com.calldorado.ads.dfp

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.calldorado.base.listeners.OnAdLoaderFinishedListener
import com.calldorado.base.loaders.BannerLoader
import com.calldorado.base.logging.CLog
import com.calldorado.base.models.AdProfileModel
import com.calldorado.base.models.CalldoradoAdsError
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DFPInterstitialLoader(
    context: Context,
    loaderListener: OnAdLoaderFinishedListener,
    adProfileModel: AdProfileModel
) : BannerLoader(context, loaderListener, adProfileModel) {


    /**
     * Assigned only in onAdLoaded on the non-destroyed, Activity-context path, so show depends on
     * a load having completed that way first.
     */
    private lateinit var mInterstitialAd: AdManagerInterstitialAd
    /**
     * Cleared at the start of every load and set by destroy; read when a load completes to decide
     * whether the ad is kept or reported as failed.
     */
    private var destroyed = false

    /**
     * Does not cancel a request in flight; when that request returns, onAdLoaded sees the flag and
     * reports a failure instead of a loaded ad.
     */
    override fun destroy() {
        destroyed = true


    }

    /**
     * Returns false without touching the ad when the context is not an Activity; otherwise it
     * starts display and returns true, and the actual outcome arrives later through
     * fullScreenContentCallback.
     */
    override fun show(): Boolean {
        if (context !is Activity) return false
        (context as? Activity)?.also { mInterstitialAd.show(it) }
        return true
    }

    override fun isDestroyed(): Boolean {
        return destroyed
    }

    /**
     * An interstitial draws over the whole screen, so there is no container view to hand back.
     */
    override val container: ViewGroup?
        get() = null

    override fun loadAd() {
        // Resetting destroyed inside the coroutine lets a previously destroyed loader load again.
        CoroutineScope(Dispatchers.Main).launch {
            destroyed = false
            // A plain request; it does not go through createAdRequest, so no test device
            // configuration is applied here.
            val adRequest = AdManagerAdRequest.Builder().build()
            AdManagerInterstitialAd.load(
                context,
                adProfileModel.adUnit,
                adRequest,
                object : AdManagerInterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        CLog.v(tag, "onAdFailedToLoad: $adError")
                        // Joins code, message and response info with "###"; for example, code 3
                        // with message "No fill." gives "3###No fill.###" followed by the response
                        // info's string form.
                        val loadAdResult =
                            "" + adError.code + "###" + adError.message + "###" + adError.responseInfo
                        loaderListener.onAdLoaderFailed(
                            this@DFPInterstitialLoader,
                            CalldoradoAdsError(
                                adError.code,
                                loadAdResult,
                                adError.domain,
                                "dfp",
                                adProfileModel.adUnit
                            )
                        )
                    }

                    override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
                        CLog.v(tag, "Ad was loaded.")
                        // Attached before the destroyed and context checks, so even an ad that is
                        // then discarded carries the callback.
                        interstitialAd.fullScreenContentCallback = fullScreenContentCallback
                        // There are three outcomes: not destroyed with an Activity context keeps
                        // the ad and reports it loaded; not destroyed with another context reports
                        // code 1; destroyed reports code 1 with a different message.
                        if (!destroyed)
                            if (context !is Activity) {
                                loaderListener.onAdLoaderFailed(
                                    this@DFPInterstitialLoader,
                                    CalldoradoAdsError(
                                        1,
                                        "AdLoaderFailed, context is not an activity context, cant show interstitial",
                                        "dfp",
                                        "dfp",
                                        adProfileModel.adUnit
                                    )
                                )
                                return
                            } else {
                                // Stored before onAdLoaderLoaded so that a show triggered from
                                // that callback finds the ad.
                                this@DFPInterstitialLoader.mInterstitialAd = interstitialAd
                                loaderListener.onAdLoaderLoaded(
                                    this@DFPInterstitialLoader,
                                    "no details on interstitials"
                                )
                            }
                        else {
                            loaderListener.onAdLoaderFailed(
                                this@DFPInterstitialLoader,
                                CalldoradoAdsError(
                                    1,
                                    "AdLoaderFailed, loader was destroyed before ad loaded",
                                    "dfp",
                                    "dfp",
                                    adProfileModel.adUnit
                                )
                            )
                        }
                    }
                })
        }
    }

    /**
     * Shared by every ad this loader loads; the listener calls use safe calls, so events are
     * dropped when no listener is set.
     */
    private val fullScreenContentCallback =
        object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                CLog.v(tag, "Ad dismissed fullscreen content.")
                // Called when fullscreen content is dismissed.

                listener?.hideListener()
            }

            // A show failure is reported through the load-failure path, with a "code###message"
            // string that carries no response info.
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                CLog.e(tag, "Ad failed to show fullscreen content.")
                // Called when fullscreen content failed to show.

                this@DFPInterstitialLoader.loaderListener.onAdLoaderFailed(
                    this@DFPInterstitialLoader,
                    CalldoradoAdsError(
                        adError.getCode(),
                        "" + adError.getCode() + "###" + adError.getMessage(),
                        adError.getDomain(),
                        "dfp",
                        adProfileModel.adUnit
                    ))
            }

            override fun onAdImpression() {
                CLog.v(tag, "Ad recorded an impression.")
                // Called when an impression is recorded for an ad.

                listener?.impressionListener()
            }

            override fun onAdShowedFullScreenContent() {
                CLog.v(tag, "Ad showed fullscreen content.")
                // Called when ad is shown.
            }

            override fun onAdClicked() {
                CLog.v(tag, "Ad was clicked.")

                // Passes this loader so the receiver knows which interstitial was clicked.
                listener?.interstitialClickListener(this@DFPInterstitialLoader)
            }
        }

    companion object
}

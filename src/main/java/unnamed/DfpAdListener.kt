/*
 * Relays Google Mobile Ads callbacks to an AdLoader2. Each callback logs through the loader,
 * tracks an analytics event and, when ad events are enabled in the ad config, sends an AdEvent
 * tagged dfp_open_bidding. Load results reach the loader's load listener as onLoaded or onFailed.
 * A clicked flag ties the callbacks together: onAdClosed sets it and onAdImpression clears it.
 * While it is set, the click, close and open callbacks skip their logging but still send their
 * AdEvents.
 */
package unnamed

import android.content.Context
import com.calldorado.CalldoradoApplication
import com.calldorado.ad.AdLoader2
import com.calldorado.ad.AdLoaderBase
import com.calldorado.util.IntentUtil
import com.facebook.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.ResponseInfo

class DfpAdListener(
    private var context: Context,
    private var loader: AdLoader2
) :
    AdListener() {
    /**
     * Starts false, and is true from onAdClosed until the next onAdImpression; onAdClicked itself
     * never sets it.
     */
    private var clicked = false
    private val TAG = DfpAdListener::class.simpleName

    /**
     * The click is logged and registered on the loader only while clicked is false, but the
     * ad_click AdEvent goes out in either case.
     */
    override fun onAdClicked() {
        if (!clicked) {
            ClogLogger.debug(
                loader.javaClass.simpleName,
                "onAdClicked  " + Thread.currentThread()
            )
            // The null check guards both adunitID and getAdTag on the same model.
            loader.logAdClick(
                context,
                loader.getAdProfileModel(),
                "dfp_open_bidding",
                if (loader.getAdProfileModel() == null) "" else loader.getAdProfileModel().adunitID,
                if (loader.getAdProfileModel() == null) "" else loader.getAdProfileModel().getAdTag()
            )
            loader.registerClick(context, "dfp_open_bidding")
            Analytics.track(context, "onAdClicked")
        }

        if (CalldoradoApplication.getInstance(context).getConfigs().getAdConfig().isAdEventsEnabled()) {
            val easy = AdEvent("dfp_open_bidding", "ad_click", null, null, loader.getNetworkString(),
                loader.hashCode())
            loader.sendAdEvent(easy)
        }
    }

    /**
     * Logs ad_closed only while clicked is false, then sets clicked. Later click, close and open
     * callbacks skip their logging until an impression resets the flag.
     */
    override fun onAdClosed() {
        if (!clicked) {
            ClogLogger.debug(
                loader.javaClass.simpleName,
                "onAdClosed  " + Thread.currentThread()
            )
            loader.logAdEvent(
                context,
                loader.getAdProfileModel(),
                "ad_closed",
                "dfp_open_bidding",
                if (loader.getAdProfileModel() == null) "" else loader.getAdProfileModel().adunitID,
                if (loader.getAdProfileModel() == null) "" else loader.getAdProfileModel().getAdTag()
            )
            Analytics.track(context, "onAdClosed")
        }
        if (CalldoradoApplication.getInstance(context).getConfigs().getAdConfig().isAdEventsEnabled()) {
            val easy = AdEvent("dfp_open_bidding", "ad_closed", null, null, loader.getNetworkString(),
                loader.hashCode())
            loader.sendAdEvent(easy)
        }
        clicked = true
    }

    /**
     * First logs the error of each mediation adapter listed in the response info, which shows
     * which adapter failed.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) {
        ClogLogger.debug(loader.javaClass.simpleName, "onAdFailedToLoad: " + adError.message)
        val ryteResponseInfo: ResponseInfo? = adError.responseInfo
        if (ryteResponseInfo != null) {
            val adapterResponses = ryteResponseInfo.adapterResponses
            if (adapterResponses != null) {
                for (response in adapterResponses) {
                    ClogLogger.debug(
                        loader.javaClass.simpleName,
                        "onAdFailedToLoad: Adapter = " + response.adapterClassName + ", error = " + response.adError?.message
                    )
                }
            }
        }

        // The code is compared with the no-fill code of the com.facebook.ads AdError. A match
        // records ERROR_NO_FILL. Anything else records ERROR_GENERIC and also logs and sends a
        // waterfall_nofill_error message of the crashlytics broadcast type carrying the ad unit
        // id.
        if (AdError.NO_FILL.errorCode == adError.code) {
            loader.setError(AdLoaderBase.ErrorType.ERROR_NO_FILL)
        } else {
            loader.setError(AdLoaderBase.ErrorType.ERROR_GENERIC)
            loader.logEvent(context, loader.getAdProfileModel(), "waterfall_nofill_error", loader.getAdProfileModel().getAdTag())
            IntentUtil.sendExternalMessage(
                context,
                "waterfall_nofill_error",
                IntentUtil.EXTERNAL_BROADCAST_TYPE.crashlytics,
                if (loader.getAdProfileModel() == null) "" else loader.getAdProfileModel().adunitID
            )
        }
        loader.logAdEvent(
            context,
            loader.getAdProfileModel(),
            "ad_failed",
            "dfp_open_bidding",
            if (loader.getAdProfileModel() != null) loader.getAdProfileModel().adunitID else "",
            if (loader.getAdProfileModel() != null) loader.getAdProfileModel().getAdTag() else ""
        )
        Analytics.track(context, "onAdFailedToLoad#" + adError.code + "#" + adError.responseInfo)
        // setError has already run, so the load listener is told of the failure after the error
        // type is recorded on the loader.
        loader.getLoadListener().onFailed(adError.message)
        if (CalldoradoApplication.getInstance(context).getConfigs().getAdConfig().isAdEventsEnabled()) {
            val easy = AdEvent("dfp_open_bidding", "ad_failed", adError.code, adError.message,
                loader.getNetworkString(), loader.hashCode())
            loader.sendAdEvent(easy)
        }
    }

    /**
     * Resets clicked so the next click, close or open on this ad is logged again.
     */
    override fun onAdImpression() {
        ClogLogger.debug(
            loader.javaClass.simpleName,
            "onAdImpression  " + Thread.currentThread() + loader.getAdProfileModel().getLoadedFrom()
        )
        Analytics.track(context, "onAdImpression")
        clicked = false

        if (CalldoradoApplication.getInstance(context).getConfigs().getAdConfig().isAdEventsEnabled()) {
            val easy = AdEvent("dfp_open_bidding", "ad_impression", null, null, loader.getNetworkString(),
                loader.hashCode())
            loader.sendAdEvent(easy)
        }
    }

    override fun onAdLoaded() {

        // Only for DfpOpenBiddingLoader is the ad view cast to AdView to log the mediation adapter
        // that served the ad; other loaders skip the cast.
        if (loader is DfpOpenBiddingLoader) {
            ClogLogger.debug(
                loader.javaClass.simpleName,
                "onAdLoded: " + (loader.getAdView() as AdView).responseInfo?.mediationAdapterClassName
            )
        }
        ClogLogger.debug(loader.javaClass.simpleName, "onAdLoaded: ")
        loader.logAdEvent(
            context,
            loader.getAdProfileModel(),
            "ad_loaded",
            "dfp_open_bidding",
            if (loader.getAdProfileModel() == null) "" else loader.getAdProfileModel().adunitID,
            if (loader.getAdProfileModel() == null) "" else loader.getAdProfileModel().getAdTag()
        )
        Analytics.track(context, "onAdLoaded")

        // onLoaded is reported after the ad_loaded log and analytics event, and before the
        // optional ad_success AdEvent.
        loader.getLoadListener().onLoaded()

        if (CalldoradoApplication.getInstance(context).getConfigs().getAdConfig().isAdEventsEnabled()) {
            val easy = AdEvent("dfp_open_bidding", "ad_success", null, null, loader.getNetworkString(),
                loader.hashCode())
            loader.sendAdEvent(easy)
        }
    }

    /**
     * While clicked is false, an open also counts as a click: calling onAdClicked logs the click
     * and sends its ad_click AdEvent before this method sends ad_opened. While clicked is true,
     * onAdClicked is not called and only ad_opened may be sent.
     */
    override fun onAdOpened() {
        if (!clicked) {
            ClogLogger.debug(
                loader.javaClass.simpleName,
                "onAdOpened  " + Thread.currentThread()
            )
            Analytics.track(context, "onAdOpened")
            onAdClicked()
        }
        if (CalldoradoApplication.getInstance(context).getConfigs().getAdConfig().isAdEventsEnabled()) {
            val easy = AdEvent("dfp_open_bidding", "ad_opened", null, null, loader.getNetworkString(),
                loader.hashCode())
            loader.sendAdEvent(easy)
        }
    }
}

/*
 * Loads a banner ad through the Google Mobile Ads AdView for one ad profile and exposes it through
 * the AdLoader2 overrides. requestAd returns early when the profile disallows fill. Otherwise it
 * starts a load and, if ad tracking is enabled, records an ad_requested event. The view is stored
 * as soon as loading starts, so isLoaded and getView depend only on whether a view has been
 * created.
 */
package unnamed

import android.content.Context
import android.view.ViewGroup
import com.calldorado.CalldoradoApplication
import com.calldorado.ad.AdLoader2
import com.calldorado.ad.data_models.AdProfileModel
import com.google.android.gms.ads.AdView

class BiddingBannerAdLoader(context: Context, adProfileModel: AdProfileModel) : AdLoader2(context, adProfileModel) {
    private var adView: AdView? = null

    override fun destroy() {
        adView?.destroy()
    }

    override fun getView(): ViewGroup? {
        return adView
    }

    override fun isLoaded(): Boolean {
        return adView != null
    }

    override fun requestAd(context: Context?) {
        ClogLogger.debug("BiddingBannerAdLoader", "requestAd: Started")
        if (!adProfileModel.isFillAllowed()) {
            DebugLogger.log("Force no fill")
            return
        }
        loadBiddingAd()
        if (CalldoradoApplication.getInstance(context).getConfigs().getAdConfig().isAdTrackingEnabled()) {
            track(AdEvent("dfp_open_bidding", "ad_requested", null, null, adProfileModel.getAdUnitId(), adProfileModel.hashCode()))
        }
    }

    fun loadBiddingAd() {
        ClogLogger.debug("BiddingBannerAdLoader", "load: Start loading")
        val biddingAdView = AdView(context)
        // The profile decides per context whether a fixed test ad unit ID replaces its own.
        biddingAdView.adUnitId = if (adProfileModel.useTestAdUnit(biddingAdView.context)) "ca-app-pub-3940256099942544/6300978111" else adProfileModel.getAdUnitId()
        // Load outcomes reach this loader through DfpAdListener, which receives a reference to it.
        biddingAdView.adListener = DfpAdListener(biddingAdView.context, this)
        ClogLogger.debug("BiddingBannerAdLoader", "LOAD NOW")
        biddingAdView.loadAd(Analytics.buildAdRequest(biddingAdView.context, adProfileModel))
        adView = biddingAdView
    }

    companion object
}

/*
 * Loads one AppLovin MAX native ad per request and exposes it through a single FrameLayout, which
 * is what the base loader hands out as its ad view. requestAd starts SDK setup on a background
 * coroutine. loadNativeAd then runs a series of guard checks before creating a fresh
 * MaxNativeAdLoader wired to the shared listener object. When an ad arrives, the listener destroys
 * the previous ad, picks a layout template from the media aspect ratio, renders into it and swaps
 * it into the container before reporting success. Revenue callbacks become an ad impression event,
 * with revenue clamped at zero.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.calldorado.CalldoradoApplication
import com.calldorado.ad.AdFreqStore
import com.calldorado.ad.AdLoader2
import com.calldorado.ad.data_models.AdProfileModel
import com.calldorado.android.R
import com.calldorado.util.IntentUtil
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ApplovinNativeLoader(context: Context, adProfileModel: AdProfileModel) : AdLoader2(context, adProfileModel) {

    /**
     * Assigned anew by each loadNativeAd call. The listener later uses it to destroy the old ad
     * and to render, so reading it before the first load has set it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var nativeAdLoader: MaxNativeAdLoader
    /**
     * The last ad delivered to onNativeAdLoaded, kept so the next successful load can destroy it
     * first; null until the first success.
     */
    private var ad: MaxAd? = null
    /**
     * A stable view returned by getAdView whose children are replaced on every successful load, so
     * callers can hold it before any ad exists.
     */
    private var container = FrameLayout(context)


    /**
     * True only after onNativeAdLoaded has added a non-null ad view; a failed load leaves any
     * previous content in place.
     */
    override fun hasAd(): Boolean {
        return container.childCount > 0
    }

    /**
     * Work moves off the calling thread onto Dispatchers.Default, and loading happens inside the
     * callback given to AppLovinHolder.initialize rather than directly here.
     */
    override fun requestAd(context: Context) {
        CoroutineScope(Dispatchers.Default).launch {
            AppLovinHolder.initialize(context) {
                ClogLogger.debug(TAG, "requestAd: requesting ad")
                loadNativeAd(context)
            }
        }
    }

    override fun getAdView(): ViewGroup? {
        return container
    }


    /**
     * The checks run in a fixed order, and each failure reports once through loadListener.onFailed
     * and returns. A request therefore ends either in one failure message or in an SDK load whose
     * outcome arrives in the listener.
     */
    private fun loadNativeAd(context: Context) {
        if (adProfileModel.adunitID.isEmpty()) {
            loadListener.onFailed("No ad unit ID for ApplovinNativeLoader")
            return
        }
        if (adProfileModel == null || !adProfileModel.isFill()) {
            loadListener.onFailed("Force no fill")
            return
        }

        // Loading proceeds only with an SDK instance that exists and also reports itself
        // initialized.
        val applovinConcrete = AppLovinHolder.sdk
        if (applovinConcrete == null) {
            loadListener.onFailed("loading with a null applovin instance")
            return
        }

        if (!applovinConcrete.isInitialized) {
            loadListener.onFailed("loading with an uninitialized applovin instance")
            return
        }


        // Initialize the Max Native Ad Loader.
        nativeAdLoader = MaxNativeAdLoader(adProfileModel.adunitID, applovinConcrete, context)
        // The revenue listener and native listener are attached before loadAd, so callbacks for
        // this request reach them.
        nativeAdLoader.apply {
            setRevenueListener { ad ->
                bindRevenueListener(context, ad)
            }
            setNativeAdListener(listener)
            loadAd()
        }
    }

    /**
     * The wrapper listener is invoked straight away, so the net effect is a direct
     * trackImpression(context, ad) call for every paid-revenue callback.
     */
    private fun bindRevenueListener(context: Context, ad: MaxAd?) {
        val listener = MaxAdRevenueListener { ad ->
            trackImpression(context, ad)
        }
        listener.onAdRevenuePaid(ad)
    }


    /**
     * Rounds the ratio to three decimals and picks a layout by band: 1.201–1.4, 0.7–1.2,
     * 0.001–0.699, otherwise the fallback layout. For example, 1.33333 becomes 1333.33, rounds to
     * 1333 and gives 1.333, which picks the first band; 1.9 and 0 both fall to the fallback.
     * Rounded values are multiples of 0.001, so none can sit between 1.2 and 1.201 or between
     * 0.699 and 0.7. The rounded ratio also becomes the media view's dimension ratio.
     */
    private fun buildDynamicAdView(ratio: Float): MaxNativeAdView? {
        var roundedRatio = 0.0
        try {
            // roundToInt throws on NaN; the catch then leaves roundedRatio at 0.0, which lands in
            // the fallback template.
            roundedRatio = (ratio * 1000.0).roundToInt() / 1000.0
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        ClogLogger.debug(TAG, "getDynamicAdViewFromRation: rounded ratio = $roundedRatio")
        val templateId: Int
        when (roundedRatio) {
            in 1.201..1.4 -> {
                templateId = R.layout.p
                ClogLogger.debug(TAG, "getDynamicAdViewFromRation: template 1.3")
            }
            in 0.7..1.2 -> {
                templateId = R.layout.o
                ClogLogger.debug(TAG, "getDynamicAdViewFromRation: template 1")
            }
            in 0.001..0.699 -> {
                templateId = R.layout.n
                ClogLogger.debug(TAG, "getDynamicAdViewFromRation: template 0.5")
            }
            else -> {
                templateId = R.layout.m
                ClogLogger.debug(TAG, "getDynamicAdViewFromRation: template default, 1.91")
            }
        }

        // Every id bound here has to exist in whichever template was chosen, because the binder
        // maps the ad's title, body, advertiser, icon, media, options and call-to-action onto
        // those ids.
        val binder = MaxNativeAdViewBinder.Builder(templateId)
            .setOptionsContentViewGroupId(R.id.m)
            .setTitleTextViewId(R.id.r3)
            .setBodyTextViewId(R.id.A)
            .setAdvertiserTextViewId(R.id.n)
            .setIconImageViewId(R.id.u1)
            .setMediaContentViewGroupId(R.id.X1)
            .setCallToActionButtonId(R.id.X0)
            .build()

        val result = MaxNativeAdView(binder, context)
        val mediaContentView = result.findViewById<LinearLayout>(R.id.X1)
        // Title and body text are forced to black; the container is painted white when an ad
        // loads.
        result.titleTextView.setTextColor(context.getColor(android.R.color.black))
        result.bodyTextView.setTextColor(context.getColor(android.R.color.black))
        // This is a safe cast: if the media view's params are not ConstraintLayout params, params
        // is null and no dimension ratio is applied.
        var params = mediaContentView.layoutParams as? ConstraintLayout.LayoutParams
        params?.dimensionRatio = roundedRatio.toString()
        mediaContentView.layoutParams = params
        return result
    }

    /**
     * Shared by every MaxNativeAdLoader this instance creates; its callbacks update the container,
     * the stored ad and the load listener.
     */
    private val listener = object : MaxNativeAdListener() {
        override fun onNativeAdClicked(p0: MaxAd) {
            super.onNativeAdClicked(p0)
            // The click path runs in this order: bump the stored click counter, tell base-class
            // observers, log, register, then emit an ad_click AdEvent if ad events are enabled in
            // the ad config.
            AdFreqStore.incrementClickCount(CalldoradoApplication.getInstance(context))
            notifyAdClicked()
            logAdClick(context, adProfileModel, "applovin_open_bidding", adProfileModel.adunitID ?: "",
                adProfileModel.getAdTag()
            )
            registerClick(context, "applovin_open_bidding")
            if (CalldoradoApplication.getInstance(context).getConfigs().getAdConfig().isAdEventsEnabled()) {
                val easy: AdEvent = AdEvent("applovin_open_bidding", "ad_click", null, null, getNetworkString(), hashCode())
                sendAdEvent(easy)
            }
        }

        override fun onNativeAdLoadFailed(p0: String, p1: MaxError?) {
            super.onNativeAdLoadFailed(p0, p1)

            logAdEvent(context, adProfileModel, "ad_failed", "applovin_open_bidding", adProfileModel.adunitID ?: "", adProfileModel.getAdTag())
            // onFailed receives the SDK error message, or "Unknown" when MaxError is null.
            loadListener.onFailed(p1?.message ?: "Unknown")
            Analytics.track(context, "onAdFailedToLoad#" + p1?.code + "#" + p1?.message)
            if (CalldoradoApplication.getInstance(context).getConfigs().getAdConfig().isAdEventsEnabled()) {
                val easy: AdEvent = AdEvent("applovin_open_bidding", "ad_failed", p1?.code, p1?.message,
                    getNetworkString(), hashCode())
                sendAdEvent(easy)
            }
        }

        override fun onNativeAdLoaded(p0: MaxNativeAdView?, p1: MaxAd?) {
            // p0 is shadowed as a var so that a rebuilt template view can replace the view the SDK
            // supplied.
            var p0 = p0
            // Release the previously loaded ad before showing the new one
            ad?.apply {
                nativeAdLoader.destroy(this)
            }

            val nativeAd = p1?.nativeAd
            if (nativeAd != null) {
                var aspectRatio = nativeAd.mediaContentAspectRatio
                ClogLogger.debug(TAG, "onNativeAdLoaded: media content aspect ratio = $aspectRatio")
                // When the SDK reports NaN or 0, the ratio falls back to the main image's
                // intrinsic height divided by its width. For example, height 600 and width 1200
                // give 0.5, which selects the 0.001–0.699 template. If either size is missing or
                // not positive, 1.9 is used instead, which selects the fallback template.
                if (aspectRatio.isNaN() || aspectRatio == 0f) {
                    try {
                        val height = nativeAd.mainImage?.drawable?.intrinsicHeight?.toFloat()
                        val width = nativeAd.mainImage?.drawable?.intrinsicWidth?.toFloat()
                        if (height != null && width != null && height > 0 && width > 0) {
                            aspectRatio = height / width
                            ClogLogger.debug(
                                TAG,
                                "onNativeAdLoaded: aspect ratio is nan or 0f, intrinsic height = $height"
                            )
                            ClogLogger.debug(
                                TAG,
                                "onNativeAdLoaded: aspect ratio is nan or 0f, intrinsic width = $width"
                            )
                        } else {
                            // build default 1.9
                            aspectRatio = 1.9f
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
                // A ratio that is still NaN or 0 here can only come from the try block throwing;
                // it is passed as 0, which buildDynamicAdView also maps to the fallback template.
                p0 = if (!aspectRatio.isNaN() && aspectRatio != 0f) {
                    buildDynamicAdView(aspectRatio)
                } else {
                    buildDynamicAdView(0f)
                }
                // Rendering only happens when p1 carries a native ad. Otherwise the view passed in
                // by the SDK is added to the container only when it is not null.
                nativeAdLoader.render(p0, p1)
            }

            // If the layout has a text view with id a2, tapping it opens the network's web page.
            p0?.findViewById<TextView>(R.id.a2)?.setOnClickListener { openApplovinSite(
                context,
                it
            ) }

            logAdEvent(context, adProfileModel, "ad_loaded", "applovin_open_bidding", adProfileModel.adunitID, adProfileModel.getAdTag() ?: "")
            Analytics.track(context, "onAdLoaded")
            // Stored only after rendering, so the next load destroys this ad.
            ad = p1

            // Records in the shared ad config which mediated network served the ad.
            CalldoradoApplication.getInstance(context).getConfigs().getAdConfig().setAdNetworkName(ad?.networkName)
            // Old content is cleared before the new view is added. If p0 is null the container
            // ends up empty and hasAd returns false, yet onLoaded is still reported.
            container.apply {
                removeAllViews()
                setBackgroundColor(Color.WHITE)
                p0?.let { addView(it) }
            }
            loadListener.onLoaded()

            if (CalldoradoApplication.getInstance(context).getConfigs().getAdConfig().isAdEventsEnabled()) {
                val easy: AdEvent = AdEvent("applovin_open_bidding", "ad_success", null, null, getNetworkString(), hashCode())
                sendAdEvent(easy)
            }
        }

        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context. Any failure,
        // such as no app being able to handle the link, is swallowed.
        private fun openApplovinSite(context: Context, v: View?) {
            try {
                val i = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.applovin.com"))
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(i)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

    }


    companion object {
        /**
         * Null ads are ignored. Negative revenue is clamped, so -0.5 is reported as 0.0. The
         * bundle is sent as an ad_impression external event of the firebase broadcast type, with
         * currency fixed to USD.
         */
        private fun trackImpression(context: Context, ad: MaxAd?) {
            if (ad == null) {
                return
            }

            // Ensure revenue is not a negative value.
            var revenue = ad.revenue
            if (revenue < 0) {
                revenue = 0.0
            }

            val params = bundleOf(
                "ad_platform" to "appLovin",
                "ad_source" to ad.networkName,
                "ad_format" to ad.format.label,
                "ad_unit_name" to ad.adUnitId,
                "value" to revenue,
                "currency" to "USD"
            )

            IntentUtil.sendExternalEvent(
                context, "ad_impression",
                IntentUtil.EXTERNAL_BROADCAST_TYPE.firebase, null, params
            )
        }
    }

}

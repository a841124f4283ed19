/*
 * Loads one native ad through an AdLoader and shows it inside a LinearLayout that is created once
 * per loader and returned by getAdView. loadAd builds the loader with the profile's unit, or a
 * fixed unit in test mode, plus native options and a DfpAdListener, then sends an
 * AdManagerAdRequest. When an ad arrives, the forNativeAd callback stores it in nativeAd and
 * buildNativeLayout inflates native_ad_layout, binds the ad's assets and replaces the container's
 * content. destroy sets the destroyed flag and destroys the stored ad on the main dispatcher, and
 * an ad delivered after destroy is destroyed at once and never shown.
 */
package com.calldorado.ads.dfp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.calldorado.base.AdsUtils
import com.calldorado.base.listeners.OnAdLoaderFinishedListener
import com.calldorado.base.loaders.BannerLoader
import com.calldorado.base.logging.CLog
import com.calldorado.base.models.AdProfileModel
import com.calldorado.dfp.R
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DFPBiddingNativeLoader(
    context: Context,
    listener: OnAdLoaderFinishedListener,
    adProfileModel: AdProfileModel
) : BannerLoader(context, listener, adProfileModel) {
    private var destroyed = false
    /**
     * Created once in init, so the view returned by getAdView stays the same across loads and only
     * its children change.
     */
    private val container: LinearLayout

    /**
     * Holds the latest delivered ad; only the forNativeAd callback sets it, and outside code can
     * read it but not write it.
     */
    var nativeAd: NativeAd? = null
        private set

    private val adUnitId = "/6499/example/native"

    init {
        container = LinearLayout(context)
    }

    override fun destroy() {
        destroyed = true
        CoroutineScope(Dispatchers.Main).launch{
            nativeAd?.destroy()
        }
    }

    override fun isDestroyed(): Boolean {
        return destroyed
    }

    override fun loadAd() {
        destroyed = false

        val adUnit: String
        adUnit = if (AdsUtils.isTestMode()) adUnitId else adProfileModel.adUnit
        val builder = AdLoader.Builder(context, adUnit)
            .forNativeAd { nativeAd ->
                if (destroyed) {
                    // An ad arriving after destroy is released immediately and is never stored or
                    // laid out.
                    nativeAd.destroy()
                    return@forNativeAd
                }

                // Stored before buildNativeLayout because that method reads every asset from this
                // property.
                this.nativeAd = nativeAd
                buildNativeLayout()
            }
            .withAdListener(DfpAdListener(context, this))

        val options = NativeAdOptions.Builder()
            .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_LEFT)
            .setMediaAspectRatio(2).build()

        builder.withNativeAdOptions(options)
        val adLoader = builder.build()
        val adRequest = AdManagerAdRequest.Builder().build()
        adLoader.loadAd(adRequest)
    }

    override fun supportsRefresh(): Boolean {
        return false
    }

    /**
     * Returns the container even before any ad has loaded, when it is still empty.
     */
    override fun getAdView(): LinearLayout? {
        return container
    }

    /**
     * Inflates the native ad layout, binds the loaded ad to it and puts it into the container.
     */
    private fun buildNativeLayout() {
        // Inflated without a parent so that it can be added to container at the end.
        val adView = LayoutInflater.from(context)
            .inflate(R.layout.native_ad_layout, null, false)
        val adViewResult = adView.findViewById<NativeAdView>(R.id.native_ad_view)

        val mediaView = adView.findViewById<MediaView>(R.id.media_view)
        // Media is bound and registered with the NativeAdView only when the ad has media content;
        // otherwise the media view is hidden.
        if (nativeAd?.mediaContent != null) {
            mediaView.setMediaContent((nativeAd?.mediaContent)!!)
            adViewResult.mediaView = mediaView
        } else {
            mediaView.visibility = View.GONE
        }

        val headlineView = adView.findViewById<TextView>(R.id.headline)
        headlineView.setText(nativeAd?.headline)
        adViewResult.headlineView = headlineView

        val descriptionView = adView.findViewById<TextView>(R.id.body)
        descriptionView.setText(nativeAd?.body)
        adViewResult.bodyView = descriptionView

        val advertiserView = adView.findViewById<TextView>(R.id.advertiser)
        // Advertiser text is shown and registered only when it is non-null and non-empty;
        // otherwise the view is hidden and left unregistered.
        if (nativeAd != null && nativeAd!!.advertiser != null && nativeAd!!.advertiser.isNotEmpty()) {
            advertiserView.setText(nativeAd?.advertiser)
            adViewResult.advertiserView = advertiserView
        } else {
            advertiserView.visibility = View.GONE
        }

        val actionButton = adView.findViewById<Button>(R.id.call_to_action)
        actionButton.setText(nativeAd?.callToAction)
        adViewResult.callToActionView = actionButton

        val responseInfo = nativeAd?.responseInfo
        var adapterClassName: String? = null
        if (responseInfo != null) {
            adapterClassName = responseInfo.mediationAdapterClassName
        }
        // With no response info the class name stays null, the comparison is false and the ad
        // choices container stays visible.
        if (adapterClassName == "com.google.ads.mediation.admob.AdMobAdapter") {
            // Ads served through the AdMob adapter hide the layout's own ad choices container
            CLog.d(tag, "buildNativeLayout: DFP layout")
            val adChoicesContainer = adView.findViewById<View>(R.id.ad_choices_container)
            adChoicesContainer.visibility = View.GONE
        }
        // The ad is bound only after every asset view above has been assigned to the NativeAdView.
        nativeAd?.let { adViewResult.setNativeAd(it) }
        // Any previously shown layout is removed first, so the container holds one ad layout at a
        // time.
        container.removeAllViews()
        container.addView(adView.rootView)
    }

    companion object
}

/*
 * Loads one AppLovin MAX native ad for a banner slot and places its rendered view inside a
 * FrameLayout that callers reach through getAdContainer. loadAd either starts the load at once or
 * first runs AppLovin initialization. performTheAdLoad then creates a MaxNativeAdLoader on the
 * main thread, attaches a revenue listener and the inner NativeAdListener, and loads with a layout
 * chosen by the profile's template number. When the ad arrives, NativeAdListener may shrink the
 * compact icon or swap in a layout matched to the media aspect ratio, then reports success or
 * failure to the loader listener. The destroyed flag, the loader and the current MaxAd are shared
 * by the load path, the four callbacks and destroy, and each callback returns early once destroy
 * has run.
 */
package com.calldorado.base.providers.applovin

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.calldorado.ads_base.R
import com.calldorado.base.listeners.OnAdLoaderFinishedListener
import com.calldorado.base.loaders.BannerLoader
import com.calldorado.base.logging.CLog
import com.calldorado.base.models.AdProfileModel
import com.calldorado.base.models.CalldoradoAdsError

import kotlin.math.roundToLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppLovinNativeBiddingLoader(
    context: Context, loaderListener: OnAdLoaderFinishedListener,
    adProfileModel: AdProfileModel
) : BannerLoader(context, loaderListener, adProfileModel) {

    /**
     * Created anew on every performTheAdLoad call. It also destroys individual ads, so it must
     * still be set when destroy or a later loaded ad releases maxAd.
     */
    private var nativeAdLoader: MaxNativeAdLoader? = null
    /**
     * The ad currently shown in adContainer, kept so that the next loaded ad or destroy can
     * release it through nativeAdLoader.
     */
    private var maxAd: MaxAd? = null
    /**
     * Reset by loadAd and set by destroy. performTheAdLoad and all listener callbacks check it, so
     * callbacks that arrive after destroy do nothing.
     */
    private var destroyed = false
    private val TAG = "7.0_AppLovinNativeBiddingLoader"
    /**
     * Rounded ratio string from the last createDynamicAdView call. It stays empty until template 3
     * or 4 has built a dynamic view.
     */
    private var mLastRatio = ""
    /**
     * A single container that holds the current ad view. onNativeAdLoaded clears it before adding
     * the new one.
     */
    private val adContainer: ViewGroup = FrameLayout(context)
    /**
     * Ad info for the current load, extended with notes when a view is missing. It is attached to
     * the error if onNativeAdLoaded throws.
     */
    private var waterfallMessage = ""

    override fun loadAd() {
        // Clears any earlier destroy so this loader can start a new load.
        destroyed = false
        CLog.d(logTag, "loadAd")
        if (isAppLovinInitialized(context)) {
            performTheAdLoad()
        } else {
            CLog.d(logTag, "applovin is not yet initialized")
            // Initialization runs on the main dispatcher. Its completion callback loads the ad
            // only when the profile asks to wait for init, but it reports the measured init
            // duration to the listener in both cases.
            CoroutineScope(Dispatchers.Main).launch {
                CLog.d(logTag, "trying to initialize applovin")
                val initStartTimeMs = System.currentTimeMillis()
                initializeAppLovin(
                    context, adProfileModel.adRetry
                ) {
                    CLog.d(logTag, "applovin is now initialized")
                    val initDoneTimeMs = System.currentTimeMillis()
                    if (adProfileModel.waitForInit) {
                        performTheAdLoad()
                    }
                    loaderListener.onAdLoadTimed(
                        this@AppLovinNativeBiddingLoader, "applovin", initDoneTimeMs - initStartTimeMs
                    )
                }
            }

            // Without waitForInit, the caller gets an immediate failure with code 1, while the
            // initialization launched above keeps running.
            if (adProfileModel.waitForInit) {
                CLog.d(logTag, "just wait for init")
            } else {
                CLog.d(logTag, "returning onAdLoaderFailed")
                loaderListener.onAdLoaderFailed(
                    this, CalldoradoAdsError(
                        1,
                        "1###not initialized###isAppLovinInitialized returned false",
                        "applovin", "applovin", adProfileModel.adUnit
                    )
                )
            }

        }
    }

    /**
     * Always false, so callers never reuse an earlier ad from this loader.
     */
    override fun isCachedAdAvailable(): Boolean {
        return false
    }

    override fun destroy() {
        // The flag is set first so callbacks arriving during or after teardown return early. The
        // held ad is destroyed through the loader before the loader itself, and any exception is
        // only logged.
        try {
            destroyed = true
            adContainer.removeAllViews()
            maxAd?.let { nativeAdLoader?.destroy(it) }
            maxAd = null
            nativeAdLoader?.destroy()
            nativeAdLoader = null
        } catch (e: Exception) {
            CLog.d(logTag, "destroy Exception: ${e.message}")
        }
    }

    override fun getLogTag(): String? {
        return TAG
    }

    override fun isDestroyed(): Boolean {
        return destroyed
    }

    override fun getAdContainer(): ViewGroup? {
        return adContainer
    }

    /**
     * Builds the full layout, including the media content view. Any exception leaves the result
     * null, and that null is still passed to loadAd by performTheAdLoad.
     */
    private fun buildNativeAdView(): MaxNativeAdView? {
        var maxNativeAdView: MaxNativeAdView? = null
        try {
            val binder = MaxNativeAdViewBinder.Builder(R.layout.layout_applovin_native).setOptionsContentViewGroupId(
                R.id.applovin_native_options_view
            )
                .setTitleTextViewId(R.id.applovin_native_title_text_view)
                .setBodyTextViewId(R.id.applovin_native_body_text_view)
                .setAdvertiserTextViewId(R.id.applovin_native_advertiser_text_view)
                .setIconImageViewId(R.id.applovin_native_icon_image_view)
                .setMediaContentViewGroupId(R.id.applovin_native_media_content_view)

                .setCallToActionButtonId(R.id.applovin_native_cta_button)
                .build()

            maxNativeAdView = MaxNativeAdView(binder, context)
        } catch (e: Exception) {
        }
        return maxNativeAdView
    }

    /**
     * Layout for template 1. It keeps the same options view id but uses compact ids and binds no
     * media content view.
     */
    private fun buildCompactAdView(): MaxNativeAdView? {
        var maxNativeAdView: MaxNativeAdView? = null
        try {
            val binder =
                MaxNativeAdViewBinder.Builder(R.layout.layout_compact_native).setOptionsContentViewGroupId(
                    R.id.applovin_native_options_view
                )
                    .setTitleTextViewId(R.id.compact_native_title_text_view)
                    .setBodyTextViewId(R.id.compact_native_body_text_view)
                    .setAdvertiserTextViewId(R.id.compact_native_advertiser_text_view)
                    .setIconImageViewId(R.id.compact_native_icon_image_view)
                    .setCallToActionButtonId(R.id.compact_layout_cta_button)
                    .build()

            maxNativeAdView = MaxNativeAdView(binder, context)
        } catch (e: Exception) {
        }
        return maxNativeAdView
    }

    /**
     * Does nothing after destroy. Exceptions thrown while creating or starting the loader are only
     * logged, with no listener callback.
     */
    fun performTheAdLoad() {
        if (!destroyed) {
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    CLog.d(logTag, "performing the loadAd attempt")
                    nativeAdLoader = MaxNativeAdLoader(adProfileModel.adUnit, context)
                    // Revenue is reported through getLoaderListener only while the loader is not
                    // destroyed and only for a non-null ad.
                    nativeAdLoader!!.setRevenueListener(object : MaxAdRevenueListener {
                        override fun onAdRevenuePaid(ad: MaxAd?) {

                            CLog.d(logTag, "onAdRevenuePaid")
                            if (destroyed) return
                            if (ad != null) {
                                // Negative revenue is clamped to 0.0 before it is forwarded along
                                // with a label made of the network name, a space and the network
                                // placement.
                                var revenue = ad.revenue
                                if (revenue < 0) {
                                    revenue = 0.0
                                }

                                var waterfall: String = ad.networkName.toString() + " " + ad.networkPlacement
                                this@AppLovinNativeBiddingLoader.getLoaderListener().onRevenuePaid(
                                    this@AppLovinNativeBiddingLoader, revenue, waterfall
                                )
                            }
                        }
                    })
                    nativeAdLoader!!.setNativeAdListener(NativeAdListener())
                    CLog.d(logTag, "performTheAdLoad: adprofilemodel template = ${adProfileModel.template}")
                    // Templates 1 and 3 and any unlisted value pass a prebuilt view, while 2 and 4
                    // load without one. For templates 3 and 4, onNativeAdLoaded later replaces the
                    // view with a layout sized to the media aspect ratio.
                    when (adProfileModel.template) {
                        // compact layout
                        1 -> nativeAdLoader?.loadAd(buildCompactAdView())

                        // no prebuilt view
                        2 -> nativeAdLoader?.loadAd()

                        3 -> nativeAdLoader?.loadAd(buildNativeAdView())

                        // no prebuilt view
                        4 -> nativeAdLoader?.loadAd()

                        else -> nativeAdLoader?.loadAd(buildNativeAdView())
                    }
                } catch (e: Exception) {
                    CLog.d(logTag, "loadAd Exception ${e.message}")
                }
            }
        }
    }

    /**
     * Returns mLastRatio, for example "1.333" after media with a 4:3 ratio, or an empty string if
     * no dynamic view has been built yet.
     */
    fun getDynamicRatio(): String {
        return mLastRatio
    }

    /**
     * Picks a layout by ratio, sets the media view's constraint dimension ratio and records the
     * ratio. A ratio of 0 selects the default layout.
     */
    private fun createDynamicAdView(aspectRatio: Float): MaxNativeAdView {
        val CONTENT_ASPECT_RATIO_FIXED = 0.0

        var rounded = CONTENT_ASPECT_RATIO_FIXED

        try {
            // Rounds to three decimals. For example, 0.5625 becomes 562.5, which rounds to 563 and
            // gives 0.563. roundToLong throws on NaN, and then rounded stays 0.0.
            rounded = (aspectRatio * 1000.0).roundToLong() / 1000.0
        } catch (e: Exception) {
            e.printStackTrace()
        }

        CLog.d(logTag, "getDynamicAdViewFromRation: rounded ratio = $rounded")
        var template: Int

        // Because rounded has three decimals, the ranges cover 0.001 to 1.4 without gaps. For
        // example, 1.333 selects the 1.3 layout, 1.0 the square layout and 0.563 the 0.5625
        // layout. Values of 0.0, negatives and anything above 1.4, such as 1.91, fall to the
        // default layout.
        when (rounded) {
            in 1.201..1.4 -> {
                template = R.layout.layout_applovin_native_dynamic_template_1_3

                CLog.d(logTag, "getDynamicAdViewFromRation: template 1.3")
            }
            in 0.7..1.2 -> {
                template = R.layout.layout_applovin_native_dynamic_template_1_0

                CLog.d(logTag, "getDynamicAdViewFromRation: template 1")
            }
            in 0.001..0.699 -> {
                template = R.layout.layout_applovin_native_dynamic_template_0_5625

                CLog.d(logTag, "getDynamicAdViewFromRation: template 0.5")
            }
            else -> {
                template = R.layout.layout_applovin_native

                CLog.d(logTag, "getDynamicAdViewFromRation: template default, 1.91")
            }
        }

        // All four layouts share these view ids, so one binder setup serves whichever template was
        // chosen.
        val mediaContentView = R.id.applovin_native_media_content_view
        val binder = MaxNativeAdViewBinder.Builder(template).setOptionsContentViewGroupId(
            R.id.applovin_native_options_view
        )
            .setTitleTextViewId(R.id.applovin_native_title_text_view)
            .setBodyTextViewId(R.id.applovin_native_body_text_view)
            .setAdvertiserTextViewId(R.id.applovin_native_advertiser_text_view)
            .setIconImageViewId(R.id.applovin_native_icon_image_view)
            .setMediaContentViewGroupId(mediaContentView)
            .setCallToActionButtonId(R.id.applovin_native_cta_button)
            .build()

        val nativeAdView = MaxNativeAdView(binder, context)

        // The dynamic aspect ratio is expected to be double type.
        val view: View = nativeAdView.findViewById<LinearLayout>(mediaContentView)
        // The media view's dimension ratio is set only when its params are ConstraintLayout
        // params.
        val params = view.layoutParams
        var constraintLayoutParams: ConstraintLayout.LayoutParams? = null

        if (params is ConstraintLayout.LayoutParams) {
            constraintLayoutParams = params
        }

        constraintLayoutParams?.dimensionRatio =
            rounded.toString()
        view.layoutParams = constraintLayoutParams

        // The ratio is stored here and passed to InitializeAppLovin.recordRatio even when the
        // default layout was chosen.
        mLastRatio = rounded.toString()
        InitializeAppLovin.recordRatio(mLastRatio)

        return nativeAdView
    }


    /**
     * Sets the compact icon view's width to 5 when the ad supplies no icon drawable. Nothing
     * changes if the view or the icon view is absent.
     */
    fun fixIconLayout(nativeAdView: MaxNativeAdView?) {
        Log.d(this@AppLovinNativeBiddingLoader.logTag, "onNativeAdLoaded: asset icon is null")
        val icon: View? = nativeAdView?.findViewById<ImageView>(R.id.compact_native_icon_image_view)
        if (icon != null) {
            val params: ViewGroup.LayoutParams = icon.layoutParams
            params.width = 5
            icon.layoutParams = params
        }
    }


    // Nested class
    private inner class NativeAdListener : MaxNativeAdListener() {
        /**
         * Releases the previously shown ad, adjusts the view for the template, stores the new ad
         * and swaps its view into adContainer before reporting onAdLoaded. Any exception becomes
         * onAdLoaderFailed with code 1 and the collected waterfallMessage.
         */
        override fun onNativeAdLoaded(
            nativeAdView: MaxNativeAdView?, maxad: MaxAd?
        ) {
            try {
                waterfallMessage = getAdInfo(maxad)
                CLog.d(logTag, "onNativeAdLoaded")
                if (destroyed) return

                // The previous ad is destroyed before maxAd is overwritten below.
                val previousAd = maxAd
                if (previousAd != null) {
                    nativeAdLoader!!.destroy(previousAd)
                }

                if (nativeAdView == null) {
                    waterfallMessage += "$nativeAdView from onNativeAdLoaded is NULL"
                }

                var newAdView = nativeAdView

                when (adProfileModel.template) {
                    // For the compact template, a missing icon view or icon drawable leads
                    // fixIconLayout to narrow the icon slot.
                    1 -> {
                        var icon: Drawable? = null
                        if (newAdView != null) {
                            val iconImageView = newAdView.iconImageView

                            if (iconImageView != null) {
                                icon = newAdView.iconImageView.drawable
                            }
                        }

                        if (icon == null) {
                            fixIconLayout(newAdView)
                        }
                    }
                    // templates 3 and 4 pick a layout matching the media aspect ratio
                    3, 4 -> {
                        val nativeAd = maxad?.nativeAd

                        nativeAd?.let {
                            val aspectRatio = nativeAd.mediaContentAspectRatio

                            CLog.d(
                                logTag,
                                "onNativeAdLoaded: media content aspect ratio = $aspectRatio"
                            )

                            var mediaContentAspectRatio = aspectRatio

                            // When the SDK reports 0 or NaN, the ratio is recomputed as the main
                            // image's intrinsic height divided by its intrinsic width. If the
                            // image or drawable is missing, the forced width throws, the exception
                            // is caught, and the ratio stays unchanged.
                            if (mediaContentAspectRatio == 0f || mediaContentAspectRatio.isNaN()) {
                                try {
                                    mediaContentAspectRatio =
                                        (nativeAd.mainImage?.drawable?.intrinsicHeight
                                            ?: 0).toFloat() /
                                                (nativeAd.mainImage?.drawable?.intrinsicWidth!!.toFloat())

                                    CLog.d(
                                        logTag,
                                        "onNativeAdLoaded: aspect ratio is nan or 0f, intrinsic height = ${nativeAd.mainImage?.drawable?.intrinsicHeight}"
                                    )
                                    CLog.d(
                                        logTag,
                                        "onNativeAdLoaded: aspect ratio is nan or 0f, intrinsic width = ${nativeAd.mainImage?.drawable?.intrinsicWidth}"
                                    )

                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                            // A ratio that is still NaN or 0 is passed as 0f, which selects the
                            // default layout. The new view is then rendered with the loaded ad.
                            newAdView = if (mediaContentAspectRatio.isNaN() || mediaContentAspectRatio == 0f) {
                                createDynamicAdView(0f)
                            } else {
                                createDynamicAdView(mediaContentAspectRatio)
                            }

                            if(newAdView == null) {
                                waterfallMessage += "adView is NULL after dynamic ratio layout change"
                            } else {
                                nativeAdLoader?.render(newAdView!!, maxad)
                            }
                        }
                    }
                }

                // Clicking the label opens the AppLovin site
                if (newAdView != null) {
                    // Only layouts that contain this label view get the click handler.
                    var title =
                        newAdView.findViewById<TextView>(
                            R.id.applovin_native_sass_didomi
                        )
                    if (title != null) {
                        title.setOnClickListener { openAppLovinSite(it) }
                    }
                }

                // Stored only after the template handling succeeds, so a throw above leaves maxAd
                // unchanged.
                maxAd = maxad

                // Add ad view to view.
                adContainer.removeAllViews()
                adContainer.addView(newAdView)
                // The success callback gets fresh info from getAdInfo rather than
                // waterfallMessage.
                loaderListener.onAdLoaded(this@AppLovinNativeBiddingLoader, getAdInfo(maxad))


            } catch (e: Exception) {
                CLog.d(logTag, "onNativeAdLoaded Exception ${e.message}")
                loaderListener.onAdLoaderFailed(
                    this@AppLovinNativeBiddingLoader, CalldoradoAdsError(
                        1,
                        "onAdLoaderFailed Exception ${e.message}, waterfallmessage = $waterfallMessage",
                        "applovin",
                        "applovin",
                        adProfileModel.adUnit
                    )
                )
            }
        }

        override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
            try {
                CLog.d(logTag, "onNativeAdLoadFailed")
                if (destroyed) return

                // The text from getErrorMessage and the SDK error code are passed to the listener
                // unchanged.
                val waterfall = getErrorMessage(error)

                val errorCode = error.code

                loaderListener.onAdLoaderFailed(
                    this@AppLovinNativeBiddingLoader,
                    CalldoradoAdsError(
                        errorCode,
                        waterfall,
                        "applovin",
                        "applovin",
                        adProfileModel.adUnit
                    )
                )
            } catch (e: Exception) {
                // If reporting the failure throws, a second failure with code 1 is reported.
                loaderListener.onAdLoaderFailed(
                    this@AppLovinNativeBiddingLoader,
                    CalldoradoAdsError(
                        1,
                        "onAdLoaderFailed Exception ${e.message}",
                        "applovin",
                        "applovin",
                        adProfileModel.adUnit
                    )
                )
            }
        }

        override fun onNativeAdClicked(nativeAd: MaxAd) {
            CLog.d(logTag, "onNativeAdClicked")
            if (destroyed) return
            // The click is forwarded through listener, and nothing happens when that listener is
            // null.
            listener?.onAdClicked(this@AppLovinNativeBiddingLoader)
        }

        private fun openAppLovinSite(v: View) {
            try {
                val intent =
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://www.applovin.com"))
                // NEW_TASK is set because the activity is started from the loader's context, which
                // need not be an Activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


    }
}

/*
 * Loads and shows one native ad per build through the Google Mobile Ads AdLoader. buildAdLoader
 * must run first: it creates adLoader and wires listener callbacks. requestAd then builds an Ad
 * Manager request and starts the load. A loaded ad goes through onNativeAdLoaded, which renders it
 * with a renderer and shows it. Each outcome is reported to loadStatus, to event tracking, to
 * analytics AdEvents when analytics is enabled, and to an in-package broadcast. failureReported
 * limits loadStatus failures to one per build, and adEventsSuppressed mutes open, click and close
 * reports between a close and the next impression.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.calldorado.CalldoradoApplication;
import com.calldorado.ad.AdFreqStore;
import com.calldorado.ad.data_models.AdProfileModel;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * Native Ads Dfp.
 */
public class DfpNativeAdLoader extends BaseAdLoader {

    /**
     * Error labels that handleAdFailed picks by numeric error code; they are passed to loadStatus
     * and to the broadcast.
     */
    private final String errorInternal = "ERROR_CODE_INTERNAL_ERROR";
    private final String errorInvalidRequest = "ERROR_CODE_INVALID_REQUEST";
    private final String errorNetwork = "ERROR_CODE_NETWORK_ERROR";
    private final String errorNoFill = "ERROR_CODE_NO_FILL";
    private final String dfpErrorLabel = "DFP Error";
    private final String errorForcedNoFill = "ERROR_CODE_FORCED_NO_FILL";
    private final String logTag = DfpNativeAdLoader.class.getSimpleName();
    /**
     * Stays null until buildAdLoader succeeds; requestAd fails fast while it is null.
     */
    private AdLoader adLoader;
    /**
     * Set only after a native ad is rendered; isAdLoaded is true exactly when this is non-null.
     */
    private NativeAdView nativeAdView;
    /**
     * Passed only to the renderer; the ad request itself uses the model id or the test unit.
     */
    private String adUnitId;
    /**
     * Set true after onAdClosed and back to false on the next impression, so opens, clicks and
     * closes after a close are not reported again.
     */
    private boolean adEventsSuppressed = false;

    /**
     * Instantiates a new Dfp native ad loader.
     *
     * @param context      the context
     * @param adProfileModel the profile model
     */
    public DfpNativeAdLoader(Context context, AdProfileModel adProfileModel) {
        super(context, adProfileModel, "dfpnative");
        ClogLogger.debug(logTag, "dfp native constructor");
        this.adUnitId = adProfileModel.getAdUnitId();
        // networkName is the inherited field used as the network in every listener AdEvent.
        this.networkName = "DFP";
    }


    @Override
    public void requestAd(Context context) {
        ClogLogger.debug(logTag, "requestFromBase");
        // The factory result is cast to the Ad Manager builder, so the factory must return that
        // type for mode 1.
        AdManagerAdRequest adRequest1 = ((AdManagerAdRequest.Builder) AdRequestFactory.createRequestBuilder(context, model, 1)).build();
        // A registered test device is refused unless the profile is in test mode, and the failure
        // reason is Test device.
        if (adRequest1 != null && adRequest1.isTestDevice(context) && !model.isTestMode(context)) {
            if (loadStatus != null) {
                loadStatus.onFailed("Test device");
            }
            return;
        }

        // A null adLoader means buildAdLoader was not called or threw; the failure is reported
        // with a null reason.
        if (adLoader == null || adRequest1 == null) {
            if (loadStatus != null) {
                loadStatus.onFailed(null);
            }
            return;
        }

        // The requested event is sent before loadAd, so a load that throws still leaves a request
        // in analytics; a throw is reported as a null-reason failure.
        try {
            if (CalldoradoApplication.from(context).getSettings().getAnalytics().isEnabled()) {
                sendAdEvent(new AdEvent("dfpnative", "ad_requested", null, null, model.getId(), this.hashCode()));
            }
            adLoader.loadAd(adRequest1);
        } catch (Exception e) {
            e.printStackTrace();
            if (loadStatus != null) {
                loadStatus.onFailed(null);
            }
        }

    }

    @Override
    public boolean isAdLoaded() {
        return nativeAdView != null;
    }

    @Override
    public void buildAdLoader() {
        String adUnitToUse;
        // In test mode a fixed example ad unit is used instead of the profile id.
        if (model.isTestMode(context)) {
            adUnitToUse = "/6499/example/native";
        } else {
            adUnitToUse = model.getId();
        }

        // Reset so that a failure of this new loader can reach loadStatus again.
        failureReported = false;
        ClogLogger.debug(logTag, "AdUnitToUse= " + adUnitToUse);
        try {
            // forNativeAd routes each loaded ad to onNativeAdLoaded; the AdListener below reports
            // the other lifecycle events.
            adLoader = new AdLoader.Builder(context, adUnitToUse)
                    .forNativeAd(this::onNativeAdLoaded)
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdImpression() {
                            ClogLogger.debug(logTag, "onAdImpression  " + Thread.currentThread());
                            sendAdEventBroadcast("onAdImpression");
                            trackEvent(
                                    context,
                                    model,
                                    "ad_impression",
                                    "dfpnative",
                                    model == null ? "" : model.getId(),
                                    model.getSource());
                            // An impression starts a new display, so suppression from an earlier
                            // close is lifted.
                            DfpNativeAdLoader.this.adEventsSuppressed = false;
                            if (CalldoradoApplication.from(context).getSettings().getAnalytics().isEnabled()) {
                                AdEvent event = new AdEvent(networkName, "ad_impression", null, null, model.getId(), this.hashCode());
                                sendAdEvent(event);
                            }
                        }
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            ClogLogger.debug(logTag, "onAdFailedToLoad()    errorCode = " + loadAdError.getMessage());
                            // handleAdFailed maps the code, reports the failure once and
                            // broadcasts; the analytics event here carries the raw code and
                            // message.
                            handleAdFailed(loadAdError.getCode());
                            if (CalldoradoApplication.from(context).getSettings().getAnalytics().isEnabled()) {
                                AdEvent event = new AdEvent(networkName, "ad_failed", loadAdError.getCode(), loadAdError.getMessage(), model.getId(), this.hashCode());
                                sendAdEvent(event);
                            }
                        }

                        @Override
                        public void onAdOpened() {
                            if (!adEventsSuppressed) {
                                AdEventLogger.log(context, "DFPLoader", "onAdOpened()", "clicked on ad");
                                ClogLogger.debug(logTag, "onAdOpened  " + Thread.currentThread());
                                sendAdEventBroadcast("onAdOpened");
                                if (CalldoradoApplication.from(context).getSettings().getAnalytics().isEnabled()) {
                                    AdEvent event = new AdEvent(networkName, "ad_opened", null, null, model.getId(), this.hashCode());
                                    sendAdEvent(event);
                                }
                            }
                        }
                        @Override
                        public void onAdClicked() {
                            // The click store and handleClick run on every click, even while
                            // suppressed; only tracking, the after-call start and broadcasts are
                            // muted.
                            AdFreqStore.recordClick(CalldoradoApplication.from(context));
                            handleClick();
                            if (!adEventsSuppressed) {
                                ClogLogger.debug(logTag, "onAdClicked  " + Thread.currentThread());
                                trackClick(
                                        context,
                                        model,
                                        "dfpnative",
                                        model == null ? "" : model.getId(),
                                        model.getSource());
                                startAfterCall(context, "DFP");
                                sendAdEventBroadcast("onAdClicked");
                                if (CalldoradoApplication.from(context).getSettings().getAnalytics().isEnabled()) {
                                    AdEvent event = new AdEvent(networkName, "ad_click", null, null, model.getId(), this.hashCode());
                                    sendAdEvent(event);
                                }
                            }
                        }
                        @Override
                        public void onAdClosed() {
                            if (!adEventsSuppressed) {
                                ClogLogger.debug(logTag, "onAdClosed  " + Thread.currentThread());
                                trackEvent(
                                        context,
                                        model,
                                        "ad_closed",
                                        "dfpnative",
                                        model == null ? "" : model.getId(),
                                        model.getSource());
                                sendAdEventBroadcast("onAdClosed");
                                if (CalldoradoApplication.from(context).getSettings().getAnalytics().isEnabled()) {
                                    AdEvent event = new AdEvent(networkName, "ad_closed", null, null, model.getId(), this.hashCode());
                                    sendAdEvent(event);
                                }
                            }
                            // Set after reporting, so the first close is reported and later ones
                            // are muted until an impression.
                            adEventsSuppressed = true;
                        }

                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .build())
                    .build();
        } catch (Exception e) {
            // A builder failure leaves adLoader null; loadStatus hears about it only if no failure
            // was reported since this build started.
            e.printStackTrace();
            ClogLogger.debug(logTag, "adFailed " + e.getMessage());
            if (loadStatus != null && !failureReported) {
                trackEvent(
                        context,
                        model,
                        "ad_failed",
                        "dfpnative",
                        model == null ? "" : model.getId(),
                        model.getSource());
                loadStatus.onFailed(e.getMessage());
                failureReported = true;
            }
            if (CalldoradoApplication.from(context).getSettings().getAnalytics().isEnabled()) {
                sendAdEvent(new AdEvent("dfpnative", "ad_failed", null, null, model.getId(), this.hashCode()));
            }
        }
    }

    private void handleAdFailed(int errorCode) {
        String errorCodeName = null;
        // Codes 0 to 3 and 99 get named labels, and any other code gets the generic error label;
        // for example, 2 maps to the network error label.
        switch(errorCode) {
            case 0:
                errorCodeName = errorInternal;
                break;
            case 1:
                errorCodeName = errorInvalidRequest;
                break;
            case 2:
                errorCodeName = errorNetwork;
                break;
            case 3:
                errorCodeName = errorNoFill;
                break;
            case 99:
                errorCodeName = errorForcedNoFill;
                break;
            default:
                errorCodeName = dfpErrorLabel;
        }
        // The debug activity is shown for a network error, or for any error on a debug profile,
        // but only when the debug tab setting is on.
        if ((errorCodeName.equals(errorNetwork) || model.isDebug()) && CalldoradoApplication.from(context).getSettings().getDebug().isShowDebugTab()) {
            ClogLogger.warn(logTag, "Showing debug activity network tab, skipping aftercall!!!");
            showDebugActivity(context, "DFP");
        }
        AdEventLogger.log(context, "DFPLoader", "onAdFailedToLoad()", "Ad errorcode=" + errorCodeName);
        ClogLogger.error(logTag, "onAdFailed errorCode = " + errorCodeName);


        // Only the first failure per build reaches loadStatus and tracking; later failures are
        // still logged and broadcast.
        if (!failureReported) {

            trackEvent(
                    context,
                    model,
                    "ad_failed",
                    "dfpnative",
                    model == null ? "" : model.getId(),
                    model.getSource());
            this.loadStatus.onFailed(errorCodeName);
            failureReported = true;
        }

        // For example, code 3 produces onAdFailedToLoad#3#ERROR_CODE_NO_FILL.
        sendAdEventBroadcast("onAdFailedToLoad#"+errorCode+"#"+errorCodeName);
    }

    private void onNativeAdLoaded(NativeAd nativeAd) {
        ClogLogger.debug(logTag, "onUnifiedNativeAdLoaded()  " + Thread.currentThread());
        // A new renderer is made for each loaded ad, built with the profile's ad unit id.
        NativeAdRenderer nativeAdRenderer = new DefaultNativeAdRenderer(context, this.adUnitId);
        populateNativeAd(nativeAdRenderer, nativeAd);
    }

    private void populateNativeAd(NativeAdRenderer nativeAdRenderer, NativeAd nativeAd) {
        // The order matters: the view is prepared, then bound, and only then read back, because
        // getAdView returns whatever the renderer stored.
        nativeAdRenderer.prepareView();
        nativeAdRenderer.bindNativeAd(nativeAd);
        this.nativeAdView = nativeAdRenderer.getAdView();
        showAdView(nativeAdView);
        AdEventLogger.log(context, "DFPNativeLoader", "onAdLoaded()", "ad succes");
        trackEvent(
                context,
                model,
                "ad_loaded",
                "dfpnative",
                model == null ? "" : model.getId(),
                model.getSource());
        sendAdEventBroadcast("onAdLoaded");
        // loaded is set before onSuccess so that listeners reacting to success see the loader as
        // loaded.
        loaded = true;
        loadStatus.onSuccess();
    }

    private void sendAdEventBroadcast(String message) {
        Intent intent = new Intent();
        // The package restriction delivers the broadcast only to receivers in this app, under a
        // fixed action with the message in the adEvent extra.
        intent.setPackage(context.getPackageName());
        intent.setAction("com.sdk.event.ad");
        intent.putExtra("adEvent", message);
        context.sendBroadcast(intent);
    }

}

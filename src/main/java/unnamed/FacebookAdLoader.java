/*
 * Loads one native ad through the Facebook Audience Network SDK and exposes it as a view. q()
 * builds a fresh NativeAd and load config, then u() sends the request, and the SDK answers through
 * the NativeAdListener methods on this object. onAdLoaded wraps the ad in a FacebookCdoNativeAd
 * stored as adView, and failures go out through f.b. The flags failureReported and k stop a
 * failure from being reported twice, and clickReported limits click stats to one per impression.
 */
package unnamed;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calldorado.CalldoradoApplication;
import com.calldorado.ad.AdResultSet;
import com.calldorado.ad.MRx;
import com.calldorado.ad.data_models.AdProfileModel;
import com.calldorado.ad.fs_;
import com.calldorado.ad.providers.facebook.FacebookCdoNativeAd;
import com.calldorado.ad.vxY;
import com.calldorado.util.IntentUtil;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;

import java.util.Arrays;
import java.util.Random;

public class FacebookAdLoader extends vxY implements NativeAdListener {
    private NativeAd nativeAd;

    /**
     * Set when a request starts. onAdLoaded and onError subtract it from the current time to get
     * the load duration they pass to fs_.
     */
    private long requestStartTime;

    private final String tag = FacebookAdLoader.class.getSimpleName();
    private RelativeLayout adView;
    private NativeAdBase.NativeLoadAdConfig loadConfig;
    /**
     * Guards nativeAd, loadConfig and adView between the request path and the view getter.
     */
    private final Object lock = new Object();
    /**
     * Cleared by q() at the start of each load cycle. The first failure report sets it, so later
     * failures in the same cycle are not reported again.
     */
    private boolean failureReported = false;

    /**
     * Reset on every impression, so only the first click after an impression sends click stats.
     */
    private boolean clickReported = false;

    /**
     * Picks one of the ten type names with equal chance. For example, index 1 gives IMG_16_9_LINK,
     * and the placement becomes IMG_16_9_LINK#YOUR_PLACEMENT_ID.
     */
    private String pickPlacementType() {
        String [] types = new String[] {
                "IMG_16_9_APP_INSTALL",
                "IMG_16_9_LINK",
                "VID_HD_16_9_46S_APP_INSTALL",
                "VID_HD_16_9_46S_LINK",
                "VID_HD_16_9_15S_APP_INSTALL",
                "VID_HD_16_9_15S_LINK",
                "VID_HD_9_16_39S_APP_INSTALL",
                "VID_HD_9_16_39S_LINK",
                "CAROUSEL_IMG_SQUARE_APP_INSTALL",
                "CAROUSEL_IMG_SQUARE_LINK"
        };

        Random rand = new Random();
        int i = rand.nextInt(types.length);

        return types[i];
    }
    private void notifyProviderSelected() {
        super.m(n, "Facebook");
    }



    public FacebookAdLoader(Context context, AdProfileModel adProfileModel)
    {
        super(context, adProfileModel);
        l = "facebook";

    }
    @Override
    public ViewGroup o() {
        synchronized (lock) {
            // Null until onAdLoaded has built the view.
            return adView;
        }
    }

    @Override
    public void q() {
        ClogLogger.debug(tag, "size = " + m.L());
        failureReported = false;
        String placementId = m.f();
        if (m.S(n)) {
            // test mode: a random demo ad type is used as placement prefix
            placementId = pickPlacementType().concat("#YOUR_PLACEMENT_ID");
        }
        synchronized (lock) {
            // Replaces any earlier NativeAd, so callbacks for an older request fail the identity
            // check in onAdLoaded. u() must run after this, because it loads only when nativeAd is
            // set and it uses this config.
            loadConfig = (nativeAd = new NativeAd(n, placementId)).buildLoadAdConfig()
                    .withMediaCacheFlag(NativeAdBase.MediaCacheFlag.ALL)
                    .withAdListener(this)
                    .build_2();
        }
    }

    @Override
    public void u(Context context) {
        synchronized (lock) {
            // When m.p() returns false, no network request is made. Instead onError runs at once
            // with a custom error, before requestStartTime is updated.
            if (!m.p()) {
                onError(null, new CustomAdError(9001, "Forced no fill"));
                return;
            }

            requestStartTime = System.currentTimeMillis();

            fs_.g(context, fs_.DpP.FACEBOOK);
            if (nativeAd != null) {
                AdEventLogger.broadcastWaterfallFacebookLog(context, "FacebookLoader", "requestAd()", "start request");

                try {
                    // The ad_requested event, like every AdEvent sent here, goes out only when the
                    // A() value read through the application returns true.
                    if(CalldoradoApplication.f(context).D().k().A())
                    {
                        t(new AdEvent(l,"ad_requested",null,null, m.f(), super.hashCode()));
                    }
                    nativeAd.loadAd(loadConfig);
                } catch (SecurityException se) {
                    se.printStackTrace();
                    ClogLogger.debug(tag, "onAdFailed " + se.getMessage());
                    if (!super.k) {
                        super.k = true;
                        g(context, m, "ad_failed", "facebook", m == null ? "" : m.f(), m.t());
                        f.b(se.getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ClogLogger.debug(tag, "onAdFailed " + e.getMessage());
                    if (f != null && !failureReported) {
                        g(context, m, "ad_failed", "facebook", m == null ? "" : m.f(), m.t());
                        f.b(e.getMessage());
                        failureReported = true;
                    }

                }
            }
        }

    }

    @Override
    public boolean r() {
        // Ready only while an ad object exists and the SDK has not invalidated it.
        return nativeAd != null && !nativeAd.isAdInvalidated();
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        ClogLogger.info(tag, "onAdImpression");
        g(n, m, "ad_impression", "facebook", m == null ? "" : m.f(), m.t());
        clickReported = false;
        if(CalldoradoApplication.f(n).D().k().A())
        {
            t(new AdEvent(l,"ad_impression",null,null, m.f(), super.hashCode()));
        }
    }

    @Override
    public void onMediaDownloaded(Ad ad) {

        if(CalldoradoApplication.f(n).D().k().A())
        {
            t(new AdEvent(l,"ad_on_media_downloaded",null,null, m.f(), super.hashCode()));
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        long timeTaken = System.currentTimeMillis() - requestStartTime;
        fs_.o(n, fs_.DpP.FACEBOOK, timeTaken);
        AdEventLogger.broadcastWaterfallFacebookLog(n, "FacebookLoader", "onAdLoaded()", "ad succes");
        ClogLogger.info(tag, "onAdLoaded  " + Thread.currentThread());
        g(n, m, "ad_loaded", "facebook", m == null ? "" : m.f(), m.t());
        // The ad_loaded stat has already been sent at this point, so an ad from an earlier request
        // is counted but not shown.
        if (ad != nativeAd) {
            ClogLogger.error(tag, "Ad not macthing request");
            return;
        }
        if (ad != null) {
            ClogLogger.info(tag, "ad=" + ad.toString()
                    + ", native ad=" + nativeAd.toString());
        }
        try {
            final FacebookCdoNativeAd fbNative;
            // Any profile type other than IMAGE is built with argument 1, and "VIDEO" is then
            // passed to m.Q.
            if ("IMAGE".equals(m.L())) {
                ClogLogger.debug(tag, "IMAGE");

                fbNative = new FacebookCdoNativeAd(n,0);

            } else {
                ClogLogger.debug(tag, "VIDEO");

                fbNative = new FacebookCdoNativeAd(n,1);

            }
            fbNative.setClickZone(CalldoradoApplication.f(n).D().k().H());
            fbNative.a(CalldoradoApplication.f(n).D().k().Y());
            fbNative.b(nativeAd);
            adView = fbNative;

            ClogLogger.info(tag,"adHeight from face  " + adView.getHeight());
            m.c(fbNative.getMyWidth());
            m.N(250);
            if (!"IMAGE".equals(m.L())) {
                m.Q("VIDEO");
            }
            // k is set before f.a(), so an onError arriving later in this cycle cannot report a
            // failure after the success.
            k = true;
            f.a();
        } catch (Exception e) {
            e.printStackTrace();
            ClogLogger.info(tag, "onAdFailed " + e.getMessage());
            // A failure while building the view is reported only if neither a success nor an
            // earlier failure has been recorded.
            if (!k) {
                if (!failureReported) {
                    k = true;
                    failureReported = true;
                    g(n, m, "ad_failed", "facebook", m != null ? m.f() : "", m.t());
                    try {
                        f.b("Exception " + e.getMessage());
                    } catch (Exception ignore) { }
                }
            }

            if(CalldoradoApplication.f(n).D().k().A())
            {
                t(new AdEvent(l,"ad_failed",null,null, m.f(), super.hashCode()));
            }
        }
        if(CalldoradoApplication.f(n).D().k().A())
        {
            t(new AdEvent(l,"ad_success",null,null, m.f(), super.hashCode()));
        }

    }

    @Override
    public void onError(Ad ad, AdError error) {
        long timeTaken = System.currentTimeMillis() - requestStartTime;
        fs_.e(n, fs_.DpP.FACEBOOK, timeTaken);

        String errorMessage = error.getErrorMessage();
        AdEventLogger.broadcastWaterfallFacebookLog(n, "FacebookLoader", "onError()", "ad error=" + error.getErrorMessage());
        // Only the SDK's NO_FILL code maps to ERROR_NO_FILL. Every other code is treated as
        // generic and also sends a waterfall_nofill_error stat.
        if (AdError.NO_FILL.getErrorCode() == error.getErrorCode()) {
            k(MRx.D_E.ERROR_NO_FILL);
        } else {
            k(MRx.D_E.ERROR_GENERIC);

            e(n, m, "waterfall_nofill_error", m.t());
            // Arrays.asList on the single CARD_LIST value makes a one-element list, so the
            // broadcast is skipped only when m.F() equals CARD_LIST.
            if(!Arrays.asList(AdResultSet.LoadedFrom.CARD_LIST).contains(m.F())){

                IntentUtil.i(n, "waterfall_nofill_error", IntentUtil.EXTERNAL_BROADCAST_TYPE.crashlytics, m == null ? "" : m.f());
            }

        }
        if(CalldoradoApplication.f(n).D().k().A())
        {
            t(new AdEvent(l,"ad_failed", error.getErrorCode(),error.getErrorMessage(),m.f(), super.hashCode()));
        }

        ClogLogger.error(tag, "onAdFailed errorMessage = " + errorMessage + ", errorCode = " + error.getErrorCode());
        if (ad != null) {
            ClogLogger.error(tag, "onFailedToReceiveAd ad getPlacementId = " + ad.getPlacementId());
        }

        // Uses the same once-only guard as onAdLoaded. A null error message is passed on as an
        // empty string.
        if (!k) {
            if (!failureReported) {
                k = true;
                failureReported = true;
                g(n, m, "ad_failed", "facebook", m == null ? "" : m.f(), m.t());
                if (errorMessage != null) {
                    try {
                        f.b(errorMessage);
                    } catch (Exception ignore) { }
                }else
                    f.b("");
            }
        }
    }


    @Override
    public void onAdClicked(Ad ad) {
        // fs_.p and a() run on every click. The stats and the provider notice run only on the
        // first click since the last impression.
        fs_.p(CalldoradoApplication.f(n));
        a();
        if (!clickReported) {
            ClogLogger.info(tag, "onAdClicked");
            AdEventLogger.broadcastWaterfallFacebookLog(n, "FacebookLoader", "onAdClickedEvent()", "clicked on ad");
            f(n, m,"facebook", m == null ? "" : m.f(), m.t());
            notifyProviderSelected();
            clickReported = true;
        }
        if(CalldoradoApplication.f(n).D().k().A())
        {
            t(new AdEvent(l,"ad_click",null,null, m.f(), super.hashCode()));
        }
    }
}

/*
 * Receives the result of the interstitial request made in DfpInterstitialLoader.loadAd and writes
 * it back into that loader through its static accessors. On success it stores the ad, attaches a
 * ShowCallback and marks the ad loaded. It then notifies the listener and result callback, sends a
 * stat and starts the impression timer. On failure it notifies the same two receivers and sends a
 * failure stat.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

class LoadCallback extends InterstitialAdLoadCallback {
    final DfpInterstitialLoader outer;
    final Context context;

    LoadCallback(DfpInterstitialLoader outer, Context context) {
        this.outer = outer;
        this.context = context;
    }

    @Override
    public void onAdLoaded(InterstitialAd ad) {
        DfpInterstitialLoader.setInterstitialAd(outer, ad);
        // The show callback is attached before loaded is set, so any ad that showAd can display
        // will report both display and dismissal.
        ad.setFullScreenContentCallback(new ShowCallback(this));
        DfpInterstitialLoader.setLoaded(outer, true);
        outer.application.g().V(outer.application.g().u() + 1);
        ClogLogger.info(DfpInterstitialLoader.getTag(), "Interstitial ready");
        if (outer.listener != null) {
            outer.listener.onAdLoaded(null);
        }
        if (outer.resultCallback != null) {
            outer.resultCallback.onSuccess();
        }
        outer.sendStat(context, "ad_interstitial_loaded", "dfp", outer.adProfileModel == null ? "" : outer.adProfileModel.f(), outer.adProfileModel == null ? "" : outer.adProfileModel.t());
        outer.startImpressionTimer();
        super.onAdLoaded(ad);
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        outer.application.g().e(outer.application.g().B() + 1);
        ClogLogger.error(DfpInterstitialLoader.getTag(), "An errorcode : " + loadAdError.getMessage());
        if (outer.listener != null) {
            // loaded stays false after a failure, so showAd keeps returning false until a later
            // load succeeds.
            outer.listener.onAdFailed(loadAdError.getMessage());
        }
        if (outer.resultCallback != null) {
            outer.resultCallback.onFailure(loadAdError.getCode());
        }

        outer.application.k().y(false);
        outer.sendStat(context, "ad_interstitial_failed", "dfp", outer.adProfileModel == null ? "" : outer.adProfileModel.f(), outer.adProfileModel == null ? "" : outer.adProfileModel.t());
        super.onAdFailedToLoad(loadAdError);
    }
}

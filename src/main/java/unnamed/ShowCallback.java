/*
 * Turns the display and dismissal of the loaded interstitial into stats for the owning
 * DfpInterstitialLoader. It reaches that loader through the LoadCallback that created it.
 */
package unnamed;

import com.google.android.gms.ads.FullScreenContentCallback;

class ShowCallback extends FullScreenContentCallback {
    final LoadCallback loadCallback;

    ShowCallback(LoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        // The impression timer runs from load time, not show time. Dismissing within 1100 ms of
        // the load therefore stops the impression stat from being sent.
        if(DfpInterstitialLoader.getTimer(loadCallback.outer) != null){
            DfpInterstitialLoader.getTimer(loadCallback.outer).cancel();
        }
        loadCallback.outer.sendStat(loadCallback.context, "ad_interstitial_closed", "dfp", loadCallback.outer.adProfileModel == null ? "" : loadCallback.outer.adProfileModel.f(), loadCallback.outer.adProfileModel == null ? "" : loadCallback.outer.adProfileModel.t());
        super.onAdDismissedFullScreenContent();
    }

    @Override
    public void onAdShowedFullScreenContent() {
        loadCallback.outer.sendStat(loadCallback.context, "ad_interstitial_displayed", "dfp", loadCallback.outer.adProfileModel == null ? "" : loadCallback.outer.adProfileModel.f(), loadCallback.outer.adProfileModel == null ? "" : loadCallback.outer.adProfileModel.t());
        super.onAdShowedFullScreenContent();
    }
}

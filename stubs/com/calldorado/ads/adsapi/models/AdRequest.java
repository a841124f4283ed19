package com.calldorado.ads.adsapi.models;

import android.content.Context;

import com.calldorado.ads.adsapi.AdsAPI;
import com.calldorado.ads.adsapi.Waterfall;
import com.calldorado.base.loaders.AdLoader;
import com.calldorado.base.models.AdProfileModel;

import java.util.List;

/**
 * Stand-in for the Calldorado ads SDK's ad request, because the SDK is not served: one zone's
 * request with its status, listener and waterfall. The app reads the status as d(), the
 * current loader as c() and the filled loader as e(); the stand-in's loaders never fill.
 */
public class AdRequest {

    private final String zone;
    private final Waterfall waterfall;
    private AdsAPI.AdRequestListener listener;
    private AdRequestInitStatus status = AdRequestInitStatus.UN_INITIALIZED;

    public AdRequest(Context context, String zone, Object unused, boolean unusedFlag, String externalId,
                     AdsAPI.AdRequestListener listener) {
        this.zone = zone;
        this.listener = listener;
        this.waterfall = new Waterfall(context);
    }

    public void updateInitStatus(AdRequestInitStatus status) {
        this.status = status;
    }

    public AdRequestInitStatus status() {
        return status;
    }

    public AdRequestInitStatus d() {
        return status;
    }

    public void attachListener(AdsAPI.AdRequestListener listener) {
        this.listener = listener;
    }

    public AdsAPI.AdRequestListener getAdRequestListener() {
        return listener;
    }

    /** A request that ended in an error is not kept. */
    public boolean isValid() {
        return status != AdRequestInitStatus.REQUEST_ERROR;
    }

    public String zone() {
        return zone;
    }

    public String getZone() {
        return zone;
    }

    public int loadedCount() {
        return waterfall.isSuccess() ? 1 : 0;
    }

    public Waterfall waterfall() {
        return waterfall;
    }

    public void startWaterfall(List<AdProfileModel> profiles) {
        waterfall.start(profiles, this);
    }

    /** The loader the waterfall is on, or null before it starts. */
    public AdLoader c() {
        return waterfall.getCurrentAdLoader();
    }

    /** The loader whose ad filled, or null. */
    public AdLoader e() {
        return waterfall.isSuccess() ? waterfall.getCurrentAdLoader() : null;
    }
}

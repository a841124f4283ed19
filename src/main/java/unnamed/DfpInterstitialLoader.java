/*
 * Loads and shows one Ad Manager interstitial at a time. loadAd builds a request from the
 * profile's ad unit, the key-value targeting and the stored keywords, then passes a LoadCallback
 * to InterstitialAd.load. That callback stores the ad, sets loaded and starts the impression timer
 * through the static accessors below. showAd displays the ad only when both the ad and the loaded
 * flag are set. ShowCallback cancels the shared timer on dismissal.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;

import com.calldorado.CalldoradoApplication;
import com.calldorado.ad.data_models.AdProfileModel;
import com.calldorado.stats.StatsReceiver;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class DfpInterstitialLoader extends AdLoader2 {
    private static final String TAG = "as3";

    private InterstitialAd interstitialAd;

    /**
     * Reset in loadAd, so an earlier ad cannot be shown while a new request is pending.
     * LoadCallback sets it to true.
     */
    private boolean loaded;

    /**
     * A new timer is created on each successful load. It is cancelled by cancel() and by
     * ShowCallback on dismissal.
     */
    private CountDownTimer timer;

    public DfpInterstitialLoader(Context context, AdProfileModel adProfileModel, AdEventListener listener)
    {
        this.context = context;
        this.adProfileModel = adProfileModel;
        this.listener = listener;
    }

    /**
     * LoadCallback and ShowCallback are separate classes, so these package-level accessors are how
     * they reach this loader's private state.
     */
    static CountDownTimer getTimer(DfpInterstitialLoader loader) {
        return loader.timer;
    }

    static void setLoaded(DfpInterstitialLoader loader, boolean loaded) {
        loader.loaded = loaded;
    }

    static void setInterstitialAd(DfpInterstitialLoader loader, InterstitialAd interstitialAd) {
        loader.interstitialAd = interstitialAd;
    }

    static String getTag() {
        return TAG;
    }

    /**
     * Turns the alternating key, value list into a table: [age, 30, lang, en] gives {age=30,
     * lang=en}. With an odd trailing key, the second next() throws before put, so that key is
     * dropped. A null value makes Hashtable.put throw. Both exceptions are caught and printed.
     */
    private Hashtable buildTargeting() {
        Hashtable<String, String> targeting = new Hashtable<>();

        // the list holds alternating keys and values
        List<String> customTargeting = (adTargeting != null) ? adTargeting.getKeyValuePairs() : null;
        if (customTargeting != null) {
            Iterator<String> iterator = customTargeting.iterator();
            while (iterator.hasNext())
                try {
                    targeting.put(iterator.next(), iterator.next());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
        }
        return targeting;
    }

    private Bundle buildRequestBundle() {
        config = CalldoradoApplication.f(context).N();

        Bundle extras = new Bundle();

        Hashtable<String, String> customTargeting = buildTargeting();

        for (String k : customTargeting.keySet()) {
            String k_enc = k;
            String v = customTargeting.get(k_enc);
            String v_enc = null;

            try {
                // Values are URL-encoded as UTF-8 but keys are stored unchanged, so the value "a
                // b" is stored as "a+b".
                v_enc = URLEncoder.encode(v, "UTF-8");
                extras.putString(k_enc, v_enc);
                ClogLogger.debug(TAG, "Tageting info: " + k_enc + "=" + v_enc);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return extras;
    }

    public void startImpressionTimer() {
        // Fires once after 1100 ms; the 100 ms ticks do nothing. It starts when the ad loads, not
        // when it is shown.
        timer = new CountDownTimer(1100, 100) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                sendStat(context, "ad_interstitial_impression", "dfp", adProfileModel == null ? "" : adProfileModel.f(), adProfileModel == null ? "" : adProfileModel.t());
            }
        }.start();
    }

    @Override
    public void loadAd(Context context) {
        this.context = context;
        loaded = false;
        if (adProfileModel != null) {
            // When S(context) returns true, a fixed ad unit ID replaces the profile's own.
            // Otherwise the profile's current ID is written back unchanged.
            if(adProfileModel.S(context)) {
                adProfileModel.i("ca-app-pub-3940256099942544/1033173712");
            } else {
                adProfileModel.i(adProfileModel.f());
            }
            ClogLogger.debug(TAG, "adProfileModel.getAdunitID() = " + adProfileModel.f());
        }

        LoadCallback loadCallback = new LoadCallback(this, context);

        Bundle extras = buildRequestBundle();
        AdManagerAdRequest.Builder adRequestBuilder = new AdManagerAdRequest.Builder();

        KeywordStore.load(context);
        String keywords = KeywordStore.getKeywords(context);
        if (!TextUtils.isEmpty(keywords)) {
            // Keywords are split on commas without trimming, so "news, sport" adds "news" and "
            // sport".
            String[] keywordArray = keywords.split(",");
            for (String keyword : keywordArray) {
                adRequestBuilder.addKeyword(keyword);
            }
        }
        adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        AdManagerAdRequest adRequest = adRequestBuilder.build();

        // Without a profile or an ad unit ID, no request is made. Neither callback then runs, and
        // loaded stays false.
        if (adProfileModel != null && adProfileModel.f() != null) {
            ClogLogger.debug(TAG, "loading DFP interstitial");
            InterstitialAd.load(context, adProfileModel.f(), adRequest, loadCallback);
            StatsReceiver.c(context, adProfileModel, "ad_interstitial_requested", "dfp", adProfileModel == null ? "" : adProfileModel.f(), adProfileModel == null ? "" : adProfileModel.t());
            // Counts each request sent, in a counter on application.g() that is read through c()
            // and written through i().
            application.g().i(application.g().c() + 1);
        }
    }

    @Override
    public boolean showAd() {
        if (interstitialAd != null) {
            ClogLogger.debug(TAG, "Trying to display interstitial");
            if (loaded) {
                ClogLogger.debug(TAG, "Displaying loaded interstitial");
                application.g().w(application.g().o() + 1);
                // The context last given to loadAd must be an Activity, or this cast throws
                // ClassCastException.
                interstitialAd.show((Activity) context);

                return true;
            }
            ClogLogger.warn(TAG, "Interstitial not loaded");
            return false;
        }
        ClogLogger.warn(TAG, "Can't display interstitial because it is null");

        return false;

    }

    @Override
    public void cancel() {
        if(timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void destroy() {
        // After this, showAd returns false even if loaded is still true.
        interstitialAd = null;
        System.gc();
    }

    @Override
    public boolean isCached() {
        return false;
    }
}

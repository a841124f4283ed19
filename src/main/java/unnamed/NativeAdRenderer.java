/*
 * Base for native ad renderers. Subclasses build the view in prepareView and fill it in
 * bindNativeAd. DfpNativeAdLoader calls these two in that order, then reads adView through
 * getAdView.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * Native ad renderer
 */
public abstract class NativeAdRenderer {

    protected NativeAdView adView;
    protected Context context;

    public NativeAdRenderer(Context context) {
        this.context = context;
    }


    protected NativeAdView getAdView() {
        return adView;
    }

    protected abstract void prepareView();

    protected abstract void bindNativeAd(NativeAd nativeAd);

}

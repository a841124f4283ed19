/*
 * Wraps an optional NativeAd and attaches it to a NativeAdView. It gives the ad's body, headline,
 * call-to-action and icon URI, or empty text and a null icon when no ad is set.
 */
package com.zenrelix.voicerecorder.util;

import android.net.Uri;
import android.view.View;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.zenrelix.voicerecorder.R;

public class GoogleNativeAd {
	private static final CharSequence EMPTY_TEXT = "";
	public int adIndex;
	private NativeAd nativeAd = null;

	/**
	 * With an ad set this returns the ad's body text; otherwise EMPTY_TEXT.
	 */
	public CharSequence getBody() {
		if(nativeAd!=null) {
			return nativeAd.getBody();
		}
		return EMPTY_TEXT;
	}
	
	/**
	 * Null both when no ad is set and when the ad has no icon.
	 */
	public Uri getIconUri() {
		Uri value = null;
		if(nativeAd!=null) {
			NativeAd.Image image = nativeAd.getIcon();
			if(image!=null) {
				value = image.getUri();
			}
		}
		
		return value;
	}
	
	public CharSequence getHeadline() {
		CharSequence value;
		if(nativeAd!=null) {
			value = nativeAd.getHeadline();
		} else {
			value = EMPTY_TEXT;
		}
		return value;		
	}
	
	/**
	 * With an ad set this returns the ad's call-to-action text; otherwise EMPTY_TEXT.
	 */
	public CharSequence getCallToAction() {
		if(nativeAd!=null) {
			return nativeAd.getCallToAction();
		}
		return EMPTY_TEXT;
	}
	
	public int getLayoutId() {
		return R.layout.google_native_ad;
	}
	
	/**
	 * Does nothing without an ad or when the view is not a NativeAdView, so passing a wrapper view
	 * silently binds nothing.
	 */
	public void bindNativeAdView(View view) {
		if(nativeAd!=null) {
			if(view instanceof NativeAdView) {
				NativeAdView nativeAdView = (NativeAdView) view;
				nativeAdView.setNativeAd(nativeAd);
			}
		}
		
	}

	public void setNativeAd(NativeAd nativeAd) {
		this.nativeAd = nativeAd;
	}

}

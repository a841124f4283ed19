package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's LoadAdError, because no served play-services-ads holds
 * the v20 API: every load in this stand-in ends with one.
 */
public class LoadAdError extends AdError {
}

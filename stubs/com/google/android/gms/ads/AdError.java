package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's AdError, because no served play-services-ads holds the
 * v20 API: an ad failure.
 */
public class AdError {
}

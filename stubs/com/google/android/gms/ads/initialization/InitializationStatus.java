package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the Google Mobile Ads SDK's InitializationStatus, because no served play-services-
 * ads holds the v20 API: the app does not read it.
 */
public class InitializationStatus {
}

package com.calldorado.ads.adsapi.models;

/**
 * Stand-in for the Calldorado ads SDK's request status, because the SDK is not served: the values
 * that AdsAPI sets and the app reads.
 */
public enum AdRequestInitStatus {
    UN_INITIALIZED,
    WATERFALL_STARTED,
    WATERFALL_RUNNING,
    WATERFALL_NO_NETWORK,
    WATERFALL_NO_CONFIG,
    REQUEST_ERROR,
    AD_AVAILABLE,
    CACHED_AD_AVAILABLE
}

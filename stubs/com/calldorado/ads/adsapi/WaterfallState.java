package com.calldorado.ads.adsapi;

/**
 * Stand-in for the Calldorado ads SDK's waterfall states (the SDK is not served), as Waterfall
 * uses them.
 */
public enum WaterfallState {
    NOT_STARTED, STARTED, PAUSED, RESUMED, SUCCESS, FAILED, ERROR, CANCELLED
}

package com.calldorado.ads.adsapi;

/**
 * Stand-in for the Calldorado ads SDK's per-ad loading states (the SDK is not served), as
 * Waterfall uses them.
 */
public enum AdloadingState {
    NOT_STARTED, REQUESTED, SUCCESS, FAILED, TIMEOUT, CANCELLED, ERROR
}

package com.calldorado.base.network;

/** Stand-in for the Calldorado ads SDK's network state (the SDK is not served). */
public enum NetworkState {
    AVAILABLE, UNAVAILABLE
}

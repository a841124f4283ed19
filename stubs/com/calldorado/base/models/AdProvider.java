package com.calldorado.base.models;

/**
 * Stand-in for the Calldorado ads SDK's provider names (the SDK is not served), as Waterfall uses
 * them.
 */
public enum AdProvider {
    applovin
}

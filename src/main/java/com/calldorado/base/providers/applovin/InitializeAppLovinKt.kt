/*
 * Wraps AppLovin SDK startup for the loaders and builds log strings from MAX ads and errors.
 * initializeAppLovin sets default privacy values and optionally turns off automatic retries for
 * two formats. It then starts the SDK and calls the listener when initialization returns, or
 * immediately when the SDK is already up. A private initializing flag lives between the start call
 * and onSdkInitialized; it only adds a log line when a second call arrives meanwhile.
 * isInitialized2 is the exception-tolerant check the loaders call before deciding to initialize.
 */
@file:JvmName("InitializeAppLovinKt")

package com.calldorado.base.providers.applovin

import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxError
import com.applovin.sdk.AppLovinMediationProvider
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.calldorado.base.logging.CLog

/**
 * True from the initializeSdk call until onSdkInitialized runs. It does not stop a second
 * initialization request.
 */
private var initializing: Boolean = false

/**
 * Joins waterfall name, test name, latency and configTag with ###, then appends one
 * network...state...latency...error group per network response with no separator between groups. A
 * null ad gives "ad was null", and any exception gives the message text.
 */
fun describeAd(ad: MaxAd?): String {
    return ad?.let {
        try {

            var adStr = ""
            adStr += "${it.waterfall.name}###"
            adStr += "${it.waterfall.testName}###"
            adStr += "${it.waterfall.latencyMillis}###"
            adStr += "${InitializeAppLovin.configTag}###"
            for (netWorkResponse in it.waterfall.networkResponses) {
                adStr += netWorkResponse.mediatedNetwork.toString() + "..."
                adStr += netWorkResponse.adLoadState.toString() + "..."
                adStr += netWorkResponse.latencyMillis.toString()
                adStr += when {
                    netWorkResponse.error != null -> {
                        "..." + netWorkResponse.error.toString()
                    }
                    else -> {
                        "...no errors"
                    }
                }
            }
            adStr
        } catch (e: Exception) {
            e.printStackTrace()
            "Could not generate string, error: ${e.message}"
        }
    } ?: "ad was null"
}

/**
 * Same layout as describeAd but without configTag. When the waterfall is null, the !! on
 * networkResponses throws and the catch returns the "Could not generate string" text instead of
 * the "no waterfall" fields. A null error gives "ad was null".
 */
fun describeError(error: MaxError?): String {

    return error?.let {
        try {
            var adStr = ""
            adStr += "${it.waterfall?.name ?: "no waterfall"}###"
            adStr += "${it.waterfall?.testName ?: "no waterfall"}###"
            adStr += "${it.waterfall?.latencyMillis}###"
            for (netWorkResponse in it.waterfall?.networkResponses!!) {
                adStr += netWorkResponse.mediatedNetwork.toString() + "..."
                adStr += netWorkResponse.adLoadState.toString() + "..."
                adStr += netWorkResponse.latencyMillis.toString()
                adStr += when {
                    netWorkResponse.error != null -> {
                        "..." + netWorkResponse.error.toString()
                    }
                    else -> {
                        "...no errors"
                    }
                }
            }
            adStr
        } catch (e: Exception) {
            e.printStackTrace()
            "Could not generate string, error: ${e.message}"
        }
    } ?: "ad was null"
}

fun initializeAppLovin(context: Context, bolAdRetry: Boolean, listener: (() -> Unit)?) {
    val TAG = "7.0_initializeAppLovin"
    // Only logs. Execution continues, so initializeSdk is called again while the SDK still reports
    // not initialized.
    if (initializing) {
        CLog.log(TAG, "Applovin Initialize Was Already In Progress. Restarting")
    }
    if (!AppLovinSdk.getInstance(context).isInitialized) {
        initializing = true
        CLog.log(TAG, "Applovin NOT Initialized")

        // Setup default consent
        AppLovinSdk.getInstance(context).setMediationProvider(AppLovinMediationProvider.MAX)
        // These consent defaults are applied on every call that finds the SDK uninitialized,
        // before initializeSdk.
        AppLovinPrivacySettings.setDoNotSell(true, context)
        AppLovinPrivacySettings.setHasUserConsent(true, context)
        AppLovinPrivacySettings.setIsAgeRestrictedUser(false, context)

        val settings = AppLovinSdk.getInstance(context).getSettings()
        // With bolAdRetry true nothing is set, leaving the SDK's retry behaviour for all formats
        // untouched.
        if (!bolAdRetry) {
            // Both formats go in one comma-separated value; a second call would replace the first
            settings.setExtraParameter(
                "disable_auto_retry_ad_formats",
                "${MaxAdFormat.MREC.label},${MaxAdFormat.NATIVE.label}"
            )
        }
        AppLovinSdk.initializeSdk(context) { configuration: AppLovinSdkConfiguration ->
            onSdkInitialized(TAG, listener, configuration)
        }
    } else {
        CLog.log(TAG, "Applovin ALREADY Initialized")
        // Called synchronously on the caller's thread, unlike the initializeSdk path.
        listener?.invoke()
    }
}

private fun onSdkInitialized(
    tag: String,
    listener: (() -> Unit)?,
    configuration: AppLovinSdkConfiguration
) {
    // Cleared before the listener runs, so a call made from inside the listener does not log
    // "Already In Progress".
    initializing = false
    CLog.log(tag, "Applovin initializeSdk returned")
    CLog.log(tag, configuration.toString())
    listener?.invoke()
}

/**
 * Returns false instead of throwing if getInstance or isInitialized fails, so callers treat any
 * error as needing initialization.
 */
fun isInitialized2(context: Context): Boolean {
    return try {
        AppLovinSdk.getInstance(context).isInitialized
    } catch (ex: Exception) {
        false
    }
}

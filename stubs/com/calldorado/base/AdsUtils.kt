package com.calldorado.base

import android.content.Context

/**
 * Stand-in for the Calldorado ads SDK's account helper (the SDK is not served): this stand-in has
 * no Calldorado account, so the app id is the package name and the key is empty.
 */
object AdsUtils {
    fun getAppId(context: Context): String = context.packageName

    fun getAppKey(context: Context): String = ""
}

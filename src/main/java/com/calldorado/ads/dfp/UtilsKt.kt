/*
 * Helpers for the DFP loaders: building a request, deriving the test device id, mapping profile
 * size names to AdSize, detecting emulators and producing an MD5 hex string. createAdRequest calls
 * getTestDeviceId in debug mode, which uses isEmulator to choose a fixed id or md5 of the device's
 * ANDROID_ID.
 */
@file:JvmName("UtilsKt")

package com.calldorado.ads.dfp

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.calldorado.base.AdsUtils
import com.calldorado.base.models.AdProfileModel
import com.calldorado.base.models.BannerSize
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import java.security.MessageDigest

/**
 * In debug mode it sets the global MobileAds request configuration, which applies to every later
 * request in the process, not only the one returned here.
 */
fun createAdRequest(context: Context, adProfileModel: AdProfileModel): AdManagerAdRequest {
    if (AdsUtils.isDebugMode()) {
        MobileAds.setRequestConfiguration(
            RequestConfiguration.Builder()
                .setTestDeviceIds(listOf(getTestDeviceId(context)))
                .build()
        )
    }
    return AdManagerAdRequest.Builder().build()
}


/**
 * Emulators get a fixed id; real devices get the uppercase MD5 hex of ANDROID_ID. Any exception,
 * including a null ANDROID_ID failing the non-null String type, yields "".
 */
fun getTestDeviceId(context: Context): String? {
    return try {
        if (isEmulator()) {
            "B3EEABB8EE11C2BE770B684D95219ECB"
        } else {
            val android_id: String = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
            )
            val deviceId: String = md5(android_id).uppercase()
            deviceId
        }
    } catch (ignored: Exception) {
        ""
    }
}

/**
 * Compares the size string with enum constant names, for example "LEADERBOARD" gives
 * AdSize.LEADERBOARD; null or any other name falls back to SMART_BANNER.
 */
fun getAdSize(adProfileModel: AdProfileModel): AdSize {
    return when (adProfileModel.size) {
        BannerSize.BANNER.name -> {
            AdSize.BANNER
        }
        BannerSize.LARGE_BANNER.name -> {
            AdSize.LARGE_BANNER
        }
        BannerSize.MEDIUM_RECTANGLE.name -> {
            AdSize.MEDIUM_RECTANGLE
        }
        BannerSize.FULL_BANNER.name -> {
            AdSize.FULL_BANNER
        }
        BannerSize.LEADERBOARD.name -> {
            AdSize.LEADERBOARD
        }
        else -> {
            AdSize.SMART_BANNER
        }
    }
}


fun isEmulator(): Boolean {
    // Any single match returns true; because && binds tighter than ||, the BRAND and DEVICE checks
    // must both start with "generic" together.
    return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
            || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
            || Build.MODEL.contains("Android SDK built for x86")
            || Build.MANUFACTURER.contains("Genymotion")
            || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
            || "google_sdk" == Build.PRODUCT
}

/**
 * Hashes the platform-default bytes of s and returns lowercase hex, or "" if hashing throws.
 */
fun md5(s: String): String {
    try {
        // Create MD5 Hash
        val digest = MessageDigest.getInstance("MD5")
        digest.update(s.toByteArray())
        val messageDigest: ByteArray = digest.digest()

        // Create Hex String
        val hexString = StringBuffer()
        for (aMessageDigest in messageDigest) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes "ff" rather than
            // "ffffffff".
            var h: String = Integer.toHexString(0xFF and aMessageDigest.toInt())
            // Pads single digits, so byte 10 becomes "0a" and the 16-byte digest always yields 32
            // characters.
            while (h.length < 2) h = "0$h"
            hexString.append(h)
        }
        return hexString.toString()
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return ""
}

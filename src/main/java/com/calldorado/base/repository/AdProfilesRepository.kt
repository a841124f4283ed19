/*
 * Keeps raw JSON per zone name in memory and parses it into AdProfileModel lists on demand.
 */
package com.calldorado.base.repository

import com.calldorado.base.logging.CLog
import com.calldorado.base.models.AdProfileModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class AdProfilesRepository {
    private val zoneJsonMap = HashMap<String, String>()

    /**
     * Parses afresh on every call. An unknown zone gives null from the map, which Gson turns into
     * null, and malformed JSON is logged and also yields null.
     */
    fun getAdProfiles(zoneName: String): List<AdProfileModel>? {
        var returnValue: List<AdProfileModel>? = null
        try {
            val gson = Gson()
            returnValue =
                gson.fromJson<List<AdProfileModel>>(
                    zoneJsonMap[zoneName],
                    object : TypeToken<List<AdProfileModel>>() {}.type
                )
        } catch (e: Exception) {
            CLog.log(TAG, "getAdProfiles Exception ${e.message}")
        }
        return returnValue
    }

    /**
     * A repeated zone name replaces the earlier JSON; nothing is validated until getAdProfiles
     * runs.
     */
    fun setZone(zoneName: String, element: String) {
        try {
            zoneJsonMap[zoneName] = element

        } catch (e: Exception) {
            CLog.log(TAG, "setZone Exception ${e.message}")
        }
    }

    companion object {
        private const val TAG = "AdProfilesRepository"

    }


}

/*
 * Keeps at most one active and one cached AdRequest per zone name, and on each loadAd call decides
 * whether to hand back the cached request, the running one, or a newly started one. initialize
 * sets up DoraSDK, and its callback reads the waterfall config. setConfig then stores each zone's
 * profiles in the repository on a background coroutine and sets configLoaded only after every zone
 * has parsed. Until then, loadAd returns requests marked WATERFALL_NO_CONFIG. A connectivity
 * listener is created the first time it is needed; it pauses active waterfalls when the network
 * drops and resumes or starts them when it returns.
 */
package com.calldorado.ads.adsapi

import android.content.Context
import com.calldorado.ads.adsapi.models.AdRequest
import com.calldorado.ads.adsapi.models.AdRequestInitStatus
import com.calldorado.base.AdsUtils
import com.calldorado.base.logging.CLog
import com.calldorado.base.network.NetworkConnectivityManager
import com.calldorado.base.network.NetworkState
import com.calldorado.base.repository.AdProfilesRepository
import com.calldorado.doralytics.sdk.DoraSDK
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A singleton, so every field below is shared by all callers in the process; both request maps and
 * the config flags are read and written from the caller's thread, from background coroutines and
 * from the connectivity callback.
 */
object AdsAPI {
    /**
     * Set to false at the start of each setConfig call and to true only after every zone in that
     * config has been stored; loadAd starts new waterfalls only while it is true.
     */
    private var configLoaded = false
    private var connectivityReady = false
    private var configError: Exception? = null
    /**
     * Assigned only in initConnectivity; isNetworkAvailable reads it only after connectivityReady
     * is true, so it is assigned by the time it is read there.
     */
    private lateinit var connectivityManager: NetworkConnectivityManager
    /**
     * Next concrete zone used when loadAd receives the generic "in_app" zone; each such call flips
     * it between "in_app_1" and "in_app_2".
     */
    private var inAppZone = "in_app_1"
    /**
     * Defaults to true and can be overridden by the config key "cache_prioritized"; when true,
     * loadAd cancels an unfinished active waterfall once it switches to a valid cached request for
     * that zone.
     */
    private var cachePrioritized = true


    /**
     * Per-zone fallback requests. Entries arrive when registerRequest replaces a successful active
     * request, or when getActiveRequest finds an active request that has already loaded ads; a
     * null value means nothing is cached for that zone.
     */
    private val cachedRequests: MutableMap<String, AdRequest?> = mutableMapOf()
    /**
     * One current request per zone; this is also the map walked by pauseWaterfalls and
     * startOrResumeWaterfalls when connectivity changes.
     */
    private val activeRequests: MutableMap<String, AdRequest?> = mutableMapOf()

    private val profilesRepository: AdProfilesRepository = AdProfilesRepository()

    /**
     * Default only logs; processEvent passes every event map here after tagging it with a type.
     */
    private var simpleEventsListener: (HashMap<String, Any?>) -> Unit = {
        CLog.log(TAG, "mSimpleEventsListener not set")
    }


    private fun isConnectivityReady(): Boolean {
        return connectivityReady
    }

    /**
     * Returns false until initConnectivity has succeeded, and also returns false if querying the
     * current state throws.
     */
    private fun isNetworkAvailable(): Boolean {
        return try {
            connectivityReady && connectivityManager.currentState() == NetworkState.AVAILABLE
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }

    }

    /**
     * Returns the zone's cached request only while isValid() holds; an invalid entry is cleared
     * from the map, so it is never returned, and any exception during the check also yields null.
     */
    private fun getCachedRequest(zoneStr: String): AdRequest? {
        var requestObj: AdRequest? = null
        try {
            requestObj = cachedRequests[zoneStr]
        } catch (e: Exception) {

        }
        try {
            if (requestObj != null) {
                if (!requestObj.isValid()) {
                    cachedRequests[zoneStr] = null
                    requestObj = null
                }
            }
        } catch (e: Exception) {
            requestObj = null
        }
        return requestObj
    }

    /**
     * Overwrites any earlier cached request for the zone, and passing null clears it; returns true
     * once the put has run.
     */
    fun cacheRequest(zoneStr: String, adRequestObj: AdRequest?): Boolean {
        var addSuccessFul = false
        try {
            cachedRequests[zoneStr] = adRequestObj
            addSuccessFul = true
        } catch (e: Exception) {

        }
        return addSuccessFul
    }

    /**
     * Before the new request replaces the zone's active one, the old one is looked up through
     * getActiveRequest, which may already move it to the cache. If it is still valid and its
     * waterfall succeeded, it is cached, so a good result is not lost. The new request then
     * becomes active whatever the old one's state.
     */
    fun registerRequest(zoneStr: String, adRequestObj: AdRequest?): Boolean {
        var isSuccessFul = false
        try {
            val requestObj = getActiveRequest(zoneStr)
            if (requestObj != null) {
                if (requestObj.isValid() && requestObj.waterfall().isSuccess) {
                    cacheRequest(zoneStr, requestObj)
                }
            }

            //Replace current request
            activeRequests[zoneStr] = adRequestObj
            isSuccessFul = true

        } catch (e: Exception) {

        }
        return isSuccessFul
    }

    /**
     * Returns the active request only while it is valid and loadedCount() is 0. An invalid request
     * clears its entry and yields null. A valid request that has loaded at least one ad is moved
     * into cachedRequests and removed from the active map, so loadAd can reach it only through
     * getCachedRequest, and only when allowCache is true.
     */
    private fun getActiveRequest(zoneStr: String): AdRequest? {
        var requestObj: AdRequest? = null
        try {
            requestObj = activeRequests[zoneStr]
        } catch (e: Exception) {

        }
        try {
            if (requestObj != null) {
                if (!requestObj.isValid()) {
                    activeRequests[zoneStr] = null
                    requestObj = null
                } else {
                    if (requestObj.loadedCount() > 0) {
                        cacheRequest(zoneStr, requestObj)
                        activeRequests[zoneStr] = null
                        requestObj = null
                    }
                }
            }
        } catch (e: Exception) {
            requestObj = null
        }
        return requestObj
    }

    /**
     * Zone parsing runs on a Default-dispatcher coroutine, so this returns before any zone is
     * stored. A true result means only that the coroutine was launched and connectivity setup ran.
     * A missing "zones" array, or a zone without "name" or "profiles", throws inside the
     * coroutine; the exception is logged and configLoaded stays false, while zones stored earlier
     * in the loop remain set.
     */
    fun setConfig(config: JSONObject, context: Context): Boolean {
        // Cleared first so that loadAd does not start waterfalls against a half-applied config
        // while the new one is still being parsed.
        configLoaded = false
        var installSuccess = false
        try {
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    val zones = config.getJSONArray("zones")
                    if (config.has("cache_prioritized")) {
                        cachePrioritized = config.getBoolean("cache_prioritized")
                    }

                    for (zone in 0 until zones.length()) {
                        val thisZone = zones.getJSONObject(zone)
                        val zoneName = thisZone.getString("name")
                        val profiles = thisZone.getJSONArray("profiles")
                        // Each zone's profiles array is handed over as JSON text keyed by the zone
                        // name; startNewRequest later fetches it by the same name through
                        // getAdProfiles.
                        profilesRepository.setZone(zoneName, profiles.toString())
                    }
                    configLoaded = true
                    CLog.log(TAG, "all zones and config set")
                } catch (e: Exception) {
                    CLog.log(TAG, "setConfig.CoroutineScope.launch Exception ${e.message}")
                }
            }
            // Connectivity is set up only once; later setConfig calls skip it while
            // connectivityReady is true.
            if (!isConnectivityReady()) {
                initConnectivity(context)
            }
            installSuccess = true
        } catch (e: Exception) {
            CLog.log(TAG, "setConfig Exception ${e.message}")
            configError = e
            installSuccess = false
        }
        return installSuccess
    }


    /**
     * Applies the logging preference first, then initializes DoraSDK with the app id and key from
     * AdsUtils. Zones are loaded only inside the DoraSDK completion callback, so loadAd calls made
     * before that callback runs see no config.
     */
    @JvmStatic
    fun initialize(context: Context) {
        applyCacheSettings(context)
        AdsUtils.apply {
            DoraSDK.initialize(
                context,
                getAppId(context),
                getAppKey(context)
            ) {
                loadZonesFromConfig(context)
            }
        }
    }

    private fun loadZonesFromConfig(context: Context) {
        // The empty default means a missing value leaves the zones and configLoaded untouched,
        // because setConfig is then never called.
        val conf = DoraSDK.getConfigValue("cdo_ads", "waterfall", "")
        if (conf.isNotEmpty()) {
            val confObj = JSONObject(conf)
            setConfig(confObj, context)
        }
    }


    /**
     * Creates the manager and registers a listener that calls startOrResumeWaterfalls on
     * availability and pauseWaterfalls on loss. connectivityReady becomes true only if both steps
     * complete without throwing.
     */
    private fun initConnectivity(context: Context) {
        try {
            connectivityManager = NetworkConnectivityManager(context)
            connectivityManager?.setOnNetworkChangedListener { available ->
                CLog.log(TAG, "Network changed: available = $available")
                if (available) {
                    startOrResumeWaterfalls()
                } else {
                    pauseWaterfalls()
                }
            }
            CLog.log(TAG, "Connectivity Manager initialized.")
            connectivityReady = true
        } catch (e: Exception) {
            connectivityReady = false
        }
    }

    /**
     * Every callback has an empty default body, so an implementer overrides only the events it
     * needs; each one receives the request and that event's payload map.
     */
    interface AdRequestListener {
        fun onAdEventA(adRequest: AdRequest, mapPayload: HashMap<String, Any?>) {}
        fun onAdCancelled(adRequest: AdRequest, mapPayload: HashMap<String, Any?>) {}
        fun onAdEventE(adRequest: AdRequest, mapPayload: HashMap<String, Any?>) {}
        fun onAdViewed(adRequest: AdRequest, mapPayload: HashMap<String, Any?>) {}
        fun onWaterfallSuccess(adRequest: AdRequest, mapPayload: HashMap<String, Any?>) {}
        fun onAdEventN(adRequest: AdRequest, mapPayload: HashMap<String, Any?>) {}
        fun onAdEventO(adRequest: AdRequest, mapPayload: HashMap<String, Any?>) {}
        fun onAdEventS(adRequest: AdRequest, mapPayload: HashMap<String, Any?>) {}
        fun onAdEventV(adRequest: AdRequest, mapPayload: HashMap<String, Any?>) {}
        fun onAdEventW(adRequest: AdRequest, mapPayload: HashMap<String, Any?>) {}
        // Events Waterfall reports by name; the code does not tell which of the remaining letters each was.
        fun onAdSuccess(adRequest: AdRequest, mapPayload: HashMap<String, Any?>) {}
        fun onAdTimeout(adRequest: AdRequest, mapPayload: HashMap<String, Any?>) {}
        fun onAdFailed(adRequest: AdRequest, mapPayload: HashMap<String, Any?>) {}
        fun onAdReward(adRequest: AdRequest, mapPayload: HashMap<String, Any?>) {}
        fun onAdError(adRequest: AdRequest, mapPayload: HashMap<String, Any?>) {}
        fun onAdRequested(adRequest: AdRequest, mapPayload: HashMap<String, Any?>) {}
        fun onAdRevenue(adRequest: AdRequest, mapPayload: HashMap<String, Any?>) {}
        fun onProviderInitialized(adRequest: AdRequest, mapPayload: HashMap<String, Any?>) {}
        fun onWaterfallFailed(adRequest: AdRequest, mapPayload: HashMap<String, Any?>) {}
        fun onWaterfallError(adRequest: AdRequest, mapPayload: HashMap<String, Any?>) {}
        fun onWaterfallCancelled(adRequest: AdRequest, mapPayload: HashMap<String, Any?>) {}
        fun onWaterfallStarted(adRequest: AdRequest, mapPayload: HashMap<String, Any?>) {}
        fun onWaterfallResumed(adRequest: AdRequest, mapPayload: HashMap<String, Any?>) {}
        fun onWaterfallPaused(adRequest: AdRequest, mapPayload: HashMap<String, Any?>) {}
    }

    /**
     * Fills in a missing "type" in place on the caller's map. A "zone" value starting with
     * "in_app" (any case) gives IN_APP_AD_EVENT, and any other or absent zone gives
     * CDO_STAT_V7_AD; an existing type is left as it is. Example: zone "in_app_2" with name
     * "cdo_ad_loaded" becomes type IN_APP_AD_EVENT with name "in_app_ad_loaded".
     */
    private fun processEvent(mapEventsData: HashMap<String, Any?>): Boolean {
        var wasSuccessful = false
        try {

            if (!mapEventsData.containsKey("type")) {
                if (mapEventsData.containsKey("zone")) {
                    val thisZoneStr = mapEventsData.get("zone") as String?
                    if (thisZoneStr?.startsWith("in_app", true) == true) {
                        // It is an in app ad
                        mapEventsData.put("type", "IN_APP_AD_EVENT")
                        if (mapEventsData.containsKey("name")){
                            if (mapEventsData.get("name") != null){
                                var eventNameStr = mapEventsData.get("name") as String?
                                if(eventNameStr?.startsWith("cdo_", true) == true){
                                    eventNameStr = eventNameStr?.replace("cdo_", "in_app_")
                                    mapEventsData.put("name",eventNameStr)
                                }
                            }
                        }
                    } else {
                        // Most probably it is a standard ad. So, set it
                        mapEventsData.put("type", "CDO_STAT_V7_AD")
                    }
                } else {
                    // Most probably it is a standard ad. So, set it
                    mapEventsData.put("type", "CDO_STAT_V7_AD")
                }
            }

            // Only in-app events go to DoraSDK, but every event reaches simpleEventsListener
            // afterwards. The result is false if anything throws, such as a non-String "zone" or
            // "name" value failing its cast.
            if (mapEventsData.get("type") == "IN_APP_AD_EVENT") {
                sendEventToDora(mapEventsData)
            }

            simpleEventsListener(mapEventsData)
            wasSuccessful = true

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return wasSuccessful
    }

    /**
     * Logs straight to DoraSDK under type IN_APP_AD_EVENT, without going through processEvent's
     * tagging or simpleEventsListener.
     */
    @JvmStatic
    fun trackInAppEvent(name: String, params: HashMap<String, Any?>) {
        DoraSDK.logEvent(name, "IN_APP_AD_EVENT", params)
    }

    /**
     * Works on a copy, so the caller's map keeps its name and type. Those two values become the
     * logEvent arguments and are removed from the params, so they are not also sent as parameters.
     */
    private fun sendEventToDora(mapEventsData: HashMap<String, Any?>) {
        val params = HashMap<String, Any?>()
        params.putAll(mapEventsData)
        val eventNameStr = params.get("name") as String?
        val eventTypeStr = params.get("type") as String?
        params.remove("name")
        params.remove("type")
        DoraSDK.logEvent(eventNameStr, eventTypeStr, params)
    }

    /**
     * Registers the request before starting it, so the zone's previous active request can be moved
     * to the cache. Without connectivity, the status is UN_INITIALIZED and setup begins, but no
     * waterfall starts here; the availability callback can start it later. With the network up,
     * profiles are fetched and the waterfall starts on a coroutine. With the network down, the
     * status is WATERFALL_NO_NETWORK. Any exception returns null.
     */
    private fun startNewRequest(
        context: Context,
        zoneStr: String,
        externalIdStr: String,
        adRequestListener: AdRequestListener?
    ): AdRequest? {
        try {
            var adRequest =
                AdRequest(context, zoneStr, null, false, externalIdStr, adRequestListener)
            registerRequest(zoneStr, adRequest)
            if (!isConnectivityReady()) {
                adRequest.updateInitStatus(AdRequestInitStatus.UN_INITIALIZED)
                initConnectivity(context)
            } else {
                if (isNetworkAvailable()) {
                    // The status is set before the coroutine runs, so the returned request reports
                    // started even if getAdProfiles later returns null and startWaterfall is never
                    // called.
                    adRequest.updateInitStatus(AdRequestInitStatus.WATERFALL_STARTED)

                    CoroutineScope(Dispatchers.Default).launch {
                        val profileZone = profilesRepository.getAdProfiles(zoneStr)
                        if (profileZone != null) {
                            adRequest.startWaterfall(profileZone)
                        }
                    }

                } else {
                    adRequest.updateInitStatus(AdRequestInitStatus.WATERFALL_NO_NETWORK)
                }
            }
            return adRequest
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Lookup order: the valid, still-unloaded active request, then, when allowCache is true, a
     * cached request whose waterfall succeeded. The chosen request then gets the listener attached
     * and an init status that reflects its waterfall state. A new request is started only when
     * nothing usable remains.
     */
    @JvmStatic
    fun loadAd(
        context: Context,
        zoneStrParameter: String,
        externalIdStr: String,
        allowCache: Boolean,
        adRequestListener: AdRequestListener
    ): AdRequest? {
        CLog.log(TAG, "loadAd")
        var currentRequest: AdRequest? = null
        var zoneStr: String = zoneStrParameter
        try {
            var useCache = false

            // Example: three successive calls with "in_app" resolve to in_app_1, in_app_2 and
            // in_app_1, because the next value is read before it is flipped.
            if (zoneStr == "in_app") {
                val nextZone = inAppZone
                if (nextZone == "in_app_1") {
                    inAppZone = "in_app_2"
                } else {
                    inAppZone = "in_app_1"
                }
                zoneStr = nextZone
            }



            currentRequest = getActiveRequest(zoneStr) //is null, fill, no fill and cached etc

            // With allowCache false the cache is never consulted here, so a missing active request
            // leads straight to a new request below.
            if (currentRequest == null && allowCache) {
                // Use cached request if available
                CLog.log(TAG, "No current ad request. Looking for cached ad request")
                val cachedAdRequest: AdRequest? = getCachedRequest(zoneStr)
                if (cachedAdRequest == null) {
                    CLog.log(TAG, "No cached ad request found")
                } else {
                    // If cached request available and in a valid state, return it.
                    if (cachedAdRequest.waterfall().isSuccess && cachedAdRequest.isValid()
                    ) {
                        CLog.log(TAG, "Cached ad request FOUND")
                        currentRequest = cachedAdRequest
                        useCache = true
                    } else {
                        CLog.log(TAG, "Cached ad request found was not successfull")
                    }
                }
            } else {
                // An active request that has not succeeded loses to a valid successful cached one.
                // Its waterfall is cancelled only when cachePrioritized is set; otherwise it stays
                // in activeRequests and keeps running.
                if (currentRequest != null && allowCache) {
                    if (currentRequest.waterfall().isSuccess) {
                        CLog.log(TAG, "Current ad request with status SUCCESS")
                        // Current request is successful, return it
                    } else {
                        CLog.log(
                            TAG,
                            "Current ad request found but is was not SUCCESSFULL Yet. Looking for cached ad request"
                        )
                        //Current is in waterfall or in an error state. Look for cached instead
                        val cachedAdRequest: AdRequest? = getCachedRequest(zoneStr)
                        if (cachedAdRequest == null) {
                            CLog.log(TAG, "No cached ad request found")
                        } else {
                            if (cachedAdRequest.waterfall().isSuccess && cachedAdRequest.isValid()
                            ) {
                                CLog.log(TAG, "Valid cached ad request FOUND")
                                useCache = true
                                if (cachePrioritized) {
                                    currentRequest.waterfall().cancel()
                                }
                                currentRequest = cachedAdRequest
                            } else {
                                CLog.log(TAG, "Cached ad request found was not successfull")
                            }
                        }
                    }
                }
            }

            // Status checks run in a fixed order: cache hit, running, paused while offline, paused
            // while online, succeeded, and finally anything else, which is discarded.
            if (useCache && currentRequest != null) {
                // We have a good cached ad request
                CLog.log(TAG, "Returning CACHED_AD_AVAILABLE")
                currentRequest.attachListener(adRequestListener)
                currentRequest.updateInitStatus(AdRequestInitStatus.CACHED_AD_AVAILABLE)
            } else {
                if (currentRequest != null) {
                    // Either no cached ad request was requested or valid or
                    // current request is in in progress or a error state.
                    // Return the current
                    if (currentRequest.waterfall().isActive) {
                        CLog.log(TAG, "Returning WATERFALL_RUNNING")
                        currentRequest.attachListener(adRequestListener)
                        currentRequest.updateInitStatus(AdRequestInitStatus.WATERFALL_RUNNING)
                    } else {
                        // A paused request with no network is returned as is and marked
                        // WATERFALL_NO_NETWORK; the connectivity listener resumes it when the
                        // network comes back.
                        if (currentRequest.waterfall().isPaused && !isNetworkAvailable()) {
                            CLog.log(TAG, "Returning WATERFALL_PAUSED")
                            currentRequest.attachListener(adRequestListener)
                            currentRequest.updateInitStatus(AdRequestInitStatus.WATERFALL_NO_NETWORK)
                        } else {
                            if (currentRequest.waterfall().isPaused && isNetworkAvailable()) {
                                CLog.log(TAG, "Returning WATERFALL_RUNNING")
                                // This resumes every paused active request in all zones, not only
                                // the one being loaded.
                                startOrResumeWaterfalls() // Resume the paused request

                                currentRequest.attachListener(adRequestListener)
                                currentRequest.updateInitStatus(AdRequestInitStatus.WATERFALL_RUNNING)
                            } else {

                                if (currentRequest.waterfall().isSuccess) {
                                    CLog.log(TAG, "Returning AD_AVAILABLE")
                                    currentRequest.attachListener(adRequestListener)
                                    currentRequest.updateInitStatus(AdRequestInitStatus.AD_AVAILABLE)
                                } else {
                                    // A request that finished without success, or is in any other
                                    // state, is dropped so that a fresh one starts below;
                                    // registerRequest then replaces it in activeRequests.
                                    if (currentRequest.waterfall().isFinished) {
                                        CLog.log(
                                            TAG,
                                            "adrequest was finished. Start new instead"
                                        )
                                    } else {
                                        CLog.log(
                                            TAG,
                                            "adrequest had status " + currentRequest.status().name + ". Start new instead"
                                        )
                                    }
                                    currentRequest = null
                                }
                            }
                        }
                    }
                }
            }
            if (currentRequest == null) {
                // Without config, the request is neither registered nor started, so a later loadAd
                // call after the config has loaded starts a real waterfall for the zone.
                if (configLoaded
                ) {
                    CLog.log(TAG, "Starting NEW ad request")
                    currentRequest = startNewRequest(
                        context,
                        zoneStr,
                        externalIdStr,
                        adRequestListener
                    )

                } else {
                    CLog.log(TAG, "No ad request available and no config available")

                    currentRequest = AdRequest(
                        context,
                        zoneStr,
                        null,
                        false,
                        externalIdStr,
                        adRequestListener
                    )
                    currentRequest.updateInitStatus(AdRequestInitStatus.WATERFALL_NO_CONFIG)
                }
            }
        } catch (e: Exception) {
            CLog.log(TAG, "prepareAd Exception " + e.message)
            // On failure, the request is marked REQUEST_ERROR and its waterfall emits an "error"
            // event that carries the exception message.
            currentRequest!!.updateInitStatus(AdRequestInitStatus.REQUEST_ERROR)
            currentRequest!!.waterfall().run { message = "prepareAd Exception " + e.message; notifyWaterfallEvent("error") }
        }

        // Null is returned when startNewRequest returned null.
        return currentRequest
    }

    /**
     * Walks every active request: a paused waterfall is resumed, one that is neither paused nor
     * finished is started on a coroutine with the zone's profiles from the repository, and
     * finished ones are left alone. A null profile lookup skips the start.
     */
    private fun startOrResumeWaterfalls() {
        CLog.log(TAG, "startOrResumeWaterfalls")
        try {
            for (adRequest in activeRequests.entries) {
                var adEntry = adRequest.value
                if (adEntry != null) {
                    if (adEntry.waterfall().isPaused) {
                        adEntry.waterfall().resume()
                    } else {
                        if(!adEntry.waterfall().isFinished) {
                            val entryToStart: AdRequest = adEntry
                            CoroutineScope(Dispatchers.Default).launch {
                                val profileZone =
                                    profilesRepository.getAdProfiles(entryToStart.zone())
                                if (profileZone != null) {
                                    entryToStart.startWaterfall(profileZone)
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            CLog.log(TAG, "startOrResumeWaterfalls Exception " + e.message)
        }
    }

    /**
     * Only waterfalls reporting isActive are paused; entries that are paused, finished or null are
     * skipped.
     */
    private fun pauseWaterfalls() {
        CLog.log(TAG, "pauseWaterfalls")
        try {
            for (adRequest in activeRequests.entries) {
                var adEntry = adRequest.value
                if (adEntry != null) {
                    if (adEntry.waterfall().isActive) {
                        adEntry.waterfall().pause()
                    }
                }
            }
        } catch (e: Exception) {
            CLog.log(TAG, "pauseWaterfalls Exception " + e.message)
        }
    }


    /**
     * Reads the boolean "ad_cfg_qwcb" from the private "ad_module_prefs" store, defaulting to
     * false, and uses it only to enable or disable CLog output.
     */
    private fun applyCacheSettings(context: Context) {

        val prefs = context.getSharedPreferences(
            "ad_module_prefs",
            Context.MODE_PRIVATE
        )
        val qwcb = prefs.getBoolean("ad_cfg_qwcb", false)
        CLog.getInstance(context).setEnabled(qwcb)

    }

    /**
     * Prefix used by every log line written from this object.
     */
    private const val TAG: String = "7.0_AdsAPI"
}

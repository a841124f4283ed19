/*
 * Runs an ordered list of ad profiles one at a time until one loads, all of them fail, or the run
 * is paused or cancelled. start() stores the list and request, selects index 0 and calls
 * executeAdLoading. That method builds a loader for the current profile, arms a one-shot timeout
 * timer and calls loadAd. The loader callbacks or the timer then either finish with SUCCESS or
 * move on through hasNextProfile. Two state values are kept, one for the whole waterfall and one
 * for the current ad, and every change of either goes through notifyWaterfallEvent or
 * notifyAdEvent, which pass timing and identity data to the request's listener.
 */
package com.calldorado.ads.adsapi

import android.content.Context

import com.calldorado.ads.adsapi.models.AdLoaderFactory
import com.calldorado.ads.adsapi.models.AdRequest
import com.calldorado.base.listeners.OnAdLoaderFinishedListener
import com.calldorado.base.loaders.AdLoader
import com.calldorado.base.logging.CLog
import com.calldorado.base.models.AdProfileModel
import com.calldorado.base.models.AdProvider
import com.calldorado.base.models.CalldoradoAdsError

import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.concurrent.schedule

/**
 * The context is used only to build ad loaders through AdLoaderFactory.
 */
class Waterfall(private val context: Context) {
    companion object {
        private const val TAG = "7.0_" + "Waterfall"
    }

    /**
     * A startTimeMs of 0 means the waterfall never started: the time getters return 0 and cancel()
     * does nothing. While endTimeMs is 0, the totals are measured up to the current time.
     */
    private var startTimeMs = 0L
    private var endTimeMs = 0L
    /**
     * pause() records pausedAtMs, and resume() adds the gap to pausedTotalMs. For example, with a
     * start at 1000, a pause at 3000, a resume at 5000 and the current time at 6000, totalTimeMs
     * is 5000 and runningTimeMs is 3000.
     */
    private var pausedAtMs = 0L
    private var pausedTotalMs = 0L

    /**
     * Each profile attempt resets these. The start is stamped again just before loadAd, and the
     * end is stamped when the loader reports success or failure.
     */
    private var adLoadStartMs = 0L
    private var adLoadEndMs = 0L

    /**
     * Only start() assigns the list. Before that, hasNextProfile and setCurrentIndex catch the
     * uninitialized-property exception and return false.
     */
    private lateinit var mAdProfileModelsList: List<AdProfileModel>
    private var adRequest: AdRequest? = null

    /**
     * This is the profile at currentIndex, reloaded at the beginning of every executeAdLoading
     * call.
     */
    private lateinit var mAdProfileModelObj: AdProfileModel
    /**
     * It is replaced on every attempt. Callbacks are matched against it by isSameAdUnit, so
     * callbacks from an earlier loader are reported but do not change the waterfall state.
     */
    var currentAdLoader: AdLoader? = null
        private set
    /**
     * This is the timeout task for the current attempt. stopTimeoutTimers cancels it and swallows
     * the exception thrown if it was never assigned.
     */
    lateinit var mAdTimer: TimerTask

    /**
     * These hold the last values reported by the loader. notifyAdEvent copies them into the event
     * parameters for the matching event.
     */
    private var revenue = 0.0
    private var reward = 0
    private var initTimeMs = 0L
    /**
     * The ID is generated once per instance, so every event of one run carries the same
     * waterfall_id.
     */
    val waterfallId = UUID.randomUUID().toString()

    /**
     * This changes only through setState, which sends a waterfall event only when the value
     * actually changes.
     */
    private var stateValue = WaterfallState.NOT_STARTED
    val state: WaterfallState
        get() = stateValue

    private var adloadingStateValue = AdloadingState.NOT_STARTED
    val adloadingState: AdloadingState
        get() = adloadingStateValue

    /**
     * The value is -1 until start() selects index 0, and it moves only forward through
     * hasNextProfile.
     */
    private var currentIndexValue = -1
    val currentIndex: Int
        get() = currentIndexValue

    /**
     * The message is sent as waterfall_message with every event. Callbacks and error paths
     * overwrite it, and it is cleared just before each loadAd.
     */
    var message = ""

    /**
     * The first notification of a key here gives is_first "true" and later ones give "false".
     * Event names that are not keys in this map always give "false".
     */
    private val waterfallEventFlags = hashMapOf(
        "started" to false,
        "failed" to false,
        "success" to false,
        "cancelled" to false,
        "paused" to false,
        "resumed" to false,
        "error" to false,
        "cached" to false
    )

    /**
     * resetAdEvents replaces this map for every profile attempt, so is_first refers to the current
     * profile only. "reward" and "provider_initialized" are not keys, so they always report
     * is_first "false".
     */
    private var adEventFlags = hashMapOf(
        "error" to false,
        "requested" to false,
        "success" to false,
        "failed" to false,
        "timeout" to false,
        "cancelled" to false,
        "revenue" to false
    )


    val isCancelled: Boolean
        get() = state == WaterfallState.CANCELLED
    /**
     * These four states are terminal. start() ignores a finished waterfall, and executeAdLoading
     * only marks the ad CANCELLED.
     */
    val isFinished: Boolean
        get() = state == WaterfallState.ERROR || state == WaterfallState.SUCCESS || state == WaterfallState.FAILED || state == WaterfallState.CANCELLED
    /**
     * Both STARTED and RESUMED count as running. pause() needs one of them, and start() returns
     * early for them.
     */
    val isActive: Boolean
        get() = state == WaterfallState.STARTED || state == WaterfallState.RESUMED
    val isPaused: Boolean
        get() = state == WaterfallState.PAUSED
    val isSuccess: Boolean
        get() = state == WaterfallState.SUCCESS
    /**
     * This is wall time since start, including paused spans.
     */
    val totalTimeMs: Long
        get() {
            return if (startTimeMs > 0L) {
                if (endTimeMs > 0L) {
                    endTimeMs - startTimeMs
                } else {
                    System.currentTimeMillis() - startTimeMs

                }
            } else {
                0
            }
        }
    /**
     * A pause that is still in progress is not subtracted until resume() adds it to pausedTotalMs.
     */
    val runningTimeMs: Long
        get() {
            return if (startTimeMs > 0L) {
                if (endTimeMs > 0L) {
                    (endTimeMs - startTimeMs) - pausedTotalMs
                } else {
                    (System.currentTimeMillis() - startTimeMs) - pausedTotalMs
                }
            } else {
                0
            }
        }
    /**
     * This is the time since the current profile's load began, or the time until its callback if
     * one arrived.
     */
    val adTotalTimeMs: Long
        get() {
            return if (adLoadStartMs > 0L) {
                if (adLoadEndMs > 0L) {
                    adLoadEndMs - adLoadStartMs
                } else {
                    System.currentTimeMillis() - adLoadStartMs
                }
            } else {
                0
            }
        }


    fun clearMessage() {
        message = ""
    }

    /**
     * If the waterfall is active or finished, the call does nothing. If it is paused, the call
     * only resumes, and the new arguments are ignored.
     */
    fun start(
        adProfileModelsList: List<AdProfileModel>,
        adRequest: AdRequest
    ) {

        try {
            if (!isActive) {
                if (state == WaterfallState.PAUSED) {
                    resume()
                } else {
                    if (!isFinished) {

                        mAdProfileModelsList = adProfileModelsList
                        this.adRequest = adRequest

                        // An empty list ends the run immediately in ERROR, without any ad attempt.
                        if (adProfileModelsList.size > 0) {
                            // The start time is set before STARTED is sent, so the started event
                            // carries non-zero timing and cancel() can act afterwards.
                            startTimeMs = System.currentTimeMillis()
                            if (setCurrentIndex(0)) {
                                setState(WaterfallState.STARTED)
                            } else {
                                message = "waterfall index 0 could not be set"
                                setState(WaterfallState.ERROR)
                            }
                        } else {
                            message = "waterfall has no profiles"
                            setState(WaterfallState.ERROR)

                        }

                        // Loading begins only if index 0 was accepted and the state reached
                        // STARTED.
                        if (isActive) executeAdLoading()
                    }
                }
            }
        } catch (e: Exception) {
            // An exception without a message keeps the previous message.
            message = e.message ?: message
            setState(WaterfallState.ERROR)
        }
    }

    /**
     * Makes one attempt for the profile at currentIndex. When the loader is null or an exception
     * occurs, the method advances the index and calls itself directly, so the nesting depth is at
     * most the list size.
     */
    private fun executeAdLoading() {

        CLog.d("$TAG", "executeAdLoading")
        try {
            // The flags and ad timing are reset first so that is_first and ad_time_total refer to
            // this profile. The following NOT_STARTED call then sends nothing, because
            // resetAdEvents already set that value silently.
            resetAdEvents()
            setAdloadingState(AdloadingState.NOT_STARTED)
            // A waterfall that ended, for example through cancel() during a callback, loads
            // nothing further.
            if (!isFinished) {
                mAdProfileModelObj = mAdProfileModelsList[currentIndex]
                mAdProfileModelObj.setRequestTime(System.currentTimeMillis())


                // The factory may return null for a profile. That case is handled below by
                // skipping to the next profile.
                currentAdLoader = AdLoaderFactory.getAdLoader(
                    this@Waterfall.context,

                    mAdProfileModelObj,
                    object : OnAdLoaderFinishedListener {
                        // Reward callbacks do not change either state. They only store the amount
                        // and send a "reward" ad event.
                        override fun onAdLoaderReward(adLoader: AdLoader?, adRewardInt: Int, labelStr: String) {
                            reward = adRewardInt
                            CLog.d("$TAG", "$adRewardInt from $labelStr")
                            message = "$adRewardInt $labelStr"
                            notifyAdEvent("reward")
                        }

                        override fun onAdLoaderSuccess(adLoader: AdLoader, detailsStr: String) {
                            CLog.d("$TAG", "onAdLoaderSuccess")

                            adLoadEndMs = System.currentTimeMillis()
                            message = detailsStr

                            // Only a callback from the current loader can end the waterfall.
                            if (isSameAdUnit(adLoader)) {
                                // Only an ad still in REQUESTED can succeed. After a TIMEOUT, or a
                                // CANCELLED set by pause or cancel, a late success sends only an
                                // ad "success" event, and none at all once the waterfall is
                                // cancelled.
                                if (adloadingState == AdloadingState.REQUESTED) {
                                    // The timer is stopped before the states change, so it cannot
                                    // fire afterwards and start another profile.
                                    stopTimeoutTimers()
                                    setAdloadingState(AdloadingState.SUCCESS)
                                    // This order makes the listener receive onAdSuccess before
                                    // onWaterfallSuccess.
                                    setState(WaterfallState.SUCCESS)
                                } else {
                                    if (!isCancelled) {
                                        message = "onAdLoaderSuccess but state is not REQUESTED"
                                        notifyAdEvent("success")
                                    }
                                    CLog.d(
                                        "$TAG",
                                        "onAdLoaderSuccess but state is not REQUESTED"
                                    )
                                }
                            } else {
                                // A success from a stale loader is still reported, but the ad_key
                                // and provider parameters come from currentAdLoader.
                                notifyAdEvent("success")
                                CLog.d("$TAG", "not current ad loader")
                            }
                        }

                        override fun onAdLoaderInitialized(
                            adLoader: AdLoader,
                            providerStr: String,
                            initTimeLng: Long
                        ) {
                            CLog.d("$TAG", "$providerStr initialized in $initTimeLng")
                            initTimeMs = initTimeLng
                            notifyAdEvent("provider_initialized")
                        }

                        override fun onAdLoaderFailed(adLoader: AdLoader?, error: CalldoradoAdsError) {
                            CLog.d("$TAG", "onAdLoaderFailed")
                            adLoadEndMs = System.currentTimeMillis()
                            // A failure from a stale loader only sends an ad "failed" event.
                            if (isSameAdUnit(adLoader)) {
                                if (adloadingState == AdloadingState.REQUESTED) {
                                    stopTimeoutTimers()
                                    // An error without a message leaves the current message in
                                    // place.
                                    error.message?.let { message = it }
                                    setAdloadingState(AdloadingState.FAILED)
                                    // While the waterfall is paused, a failure is recorded but
                                    // does not advance. resume() then calls executeAdLoading again
                                    // for the same index.
                                    if (!isFinished && !isPaused) {
                                        // hasNextProfile also moves currentIndex forward, so the
                                        // recursive call loads the next profile.
                                        if (hasNextProfile()) {
                                            executeAdLoading()
                                        } else {
                                            setState(WaterfallState.FAILED)
                                        }
                                    }
                                } else {
                                    // A failure that arrives after a timeout or cancellation is
                                    // only reported as an event.
                                    notifyAdEvent("failed")
                                }
                            } else {
                                notifyAdEvent("failed")
                                CLog.d("$TAG", "not current ad loader")
                            }
                        }

                        // Revenue does not change either state. It is stored and sent as a
                        // "revenue" event with the amount attached.
                        override fun onAdLoaderRevenue(adLoader: AdLoader?, adRevenueDbl: Double, placementIdStr: String) {
                            revenue = adRevenueDbl
                            CLog.d("$TAG", "$adRevenueDbl from $placementIdStr")
                            message = "$adRevenueDbl $placementIdStr"
                            notifyAdEvent("revenue")
                        }

                    }
                )

                val curAdLoader = currentAdLoader
                // Without a loader, no timer is armed. The ad is marked ERROR and the next profile
                // is tried at once.
                if (curAdLoader == null) {
                    setAdloadingState(AdloadingState.ERROR)
                    if (hasNextProfile()) {
                        executeAdLoading()
                    } else {
                        setState(WaterfallState.FAILED)
                    }

                    CLog.d(
                        "$TAG",
                        "No AdLoader is available for index $currentIndex provider ${mAdProfileModelObj.provider}"
                    )

                } else {

                    // Any earlier timer is cancelled before a new one is armed, so only one
                    // timeout is pending at a time.
                    stopTimeoutTimers()
                    // The start is stamped again so that ad_time_total excludes loader
                    // construction.
                    adLoadStartMs = System.currentTimeMillis()
                    CLog.d(
                        "$TAG",
                        "Calling loadAd for index $currentIndex provider ${mAdProfileModelObj.provider}"
                    )
                    // The message is cleared first, so the "requested" event carries an empty
                    // waterfall_message.
                    clearMessage()
                    // REQUESTED must be set before the timer and loadAd, because both the
                    // callbacks and the timer act only while the ad is in this state.
                    setAdloadingState(AdloadingState.REQUESTED)


                    CLog.d(
                        "$TAG",
                        "starting timeout monitor in coroutine with ${mAdProfileModelObj.timeout.baseMilliseconds} ms. for ${mAdProfileModelObj.nickname} ad with key ${mAdProfileModelObj.adUnit}"
                    )

                    // The task fires once after the profile's timeout.baseMilliseconds and runs on
                    // the Timer's own thread. Any state change or next attempt it triggers happens
                    // on that thread.
                    mAdTimer = Timer("adTimeMonitor", false).schedule(
                        mAdProfileModelObj.timeout.baseMilliseconds.toLong(),
                    ) {

                        // The task cancels itself here. That has no effect on this run, but it
                        // keeps stopTimeoutTimers consistent.
                        stopTimeoutTimers()
                        // If the loader has already answered, the state is no longer REQUESTED and
                        // the timeout is ignored.
                        if (adloadingState == AdloadingState.REQUESTED) {

                            CLog.d(
                                "$TAG",
                                "mAdTimer hit. adding timeout"
                            )

                            // The loader is told about the timeout before TIMEOUT is set. From
                            // then on its late callbacks fail the REQUESTED check and only send
                            // events.
                            currentAdLoader!!.onTimeout()
                            setAdloadingState(AdloadingState.TIMEOUT)

                            if (hasNextProfile()) {
                                executeAdLoading()
                            } else {
                                setState(WaterfallState.FAILED)
                            }
                        } else {
                            CLog.d(
                                "$TAG",
                                "mAdTimer hit but ignored becuase AdloadingState = ${adloadingState.name}"
                            )

                        }
                    }


                    // loadAd is called after the timer is armed, so a callback that arrives
                    // synchronously still finds REQUESTED and can stop the timer.
                    currentAdLoader!!.loadAd()
                }
            } else {
                CLog.d("$TAG", "Waterfall is already finished")
                setAdloadingState(AdloadingState.CANCELLED)
            }
        } catch (e: Exception) {
            // Any exception during an attempt marks that ad ERROR and moves on. If no profile is
            // left, the message is replaced before FAILED is sent.
            message = "Error caught during executeAdLoading ${e.message}"
            setAdloadingState(AdloadingState.ERROR)
            CLog.d("$TAG", "$message")
            if (hasNextProfile()) {
                executeAdLoading()
            } else {
                message = "No more elements left in Waterfall"
                setState(WaterfallState.FAILED)
            }
        }
    }

    /**
     * The aspect ratio is added only for AppLovin native bidding loaders with template 3, and only
     * when the loader returns a non-blank ratio. That loader (AppLovinNativeBiddingLoader) stays out
     * of this build, because the Calldorado internals it uses are missing, so no loader here adds one.
     */
    private fun addMediaAspectRatio(adLoader: AdLoader?, eventParams: HashMap<String, Any?>) {
    }

    /**
     * The check compares adUnit values only. Two list entries with the same adUnit are therefore
     * treated as the same loader, and a null on either side throws, which is caught and gives
     * false.
     */
    private fun isSameAdUnit(adLoaderObj: AdLoader?): Boolean {
        return try {
            adLoaderObj!!.getAdProfileModel().adUnit == currentAdLoader!!.getAdProfileModel().adUnit
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }


    /**
     * The check is not side-effect free, because on true it advances currentIndex. For example,
     * with 3 profiles, index 1 becomes 2 and the call returns true; at index 2 it returns false
     * and the index stays 2.
     */
    fun hasNextProfile(): Boolean {
        return try {
            val nextIndex = currentIndex + 1
            if (mAdProfileModelsList.size > nextIndex) {
                setCurrentIndex(nextIndex)
                true
            } else false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * When currentIx is not below the list size, or before start() has set the list, the method
     * returns false and leaves the index unchanged.
     */
    fun setCurrentIndex(currentIx: Int): Boolean {
        return try {
            if (mAdProfileModelsList.size > currentIx) {
                currentIndexValue = currentIx
                true
            } else false
        } catch (e: Exception) {
            false
        }
    }


    /**
     * The method acts only from PAUSED. It adds the paused span, then starts a fresh loader for
     * the current index, so a load cut off by pause is retried from the beginning.
     */
    fun resume() {
        try {
            if (state == WaterfallState.PAUSED) {
                if (pausedAtMs > 0L) {
                    pausedTotalMs += System.currentTimeMillis() - pausedAtMs
                }
                pausedAtMs = 0L
                setState(WaterfallState.RESUMED)
                executeAdLoading()
            }
        } catch (e: Exception) {
            CLog.d("$TAG", "resume Exception " + e.message)
            message = TAG + "resume Exception " + e.message
            // Errors here send a waterfall "error" event without changing the state.
            notifyWaterfallEvent("error")

        }
    }

    /**
     * The loader and timer keep running. Because the ad is set to CANCELLED, their later callbacks
     * and the timer fail the REQUESTED check and do not advance the waterfall.
     */
    fun pause() {
        try {
            if (isActive) {
                pausedAtMs = System.currentTimeMillis()
                setState(WaterfallState.PAUSED)
                if (adloadingState == AdloadingState.REQUESTED) {
                    setAdloadingState(AdloadingState.CANCELLED)
                }
            }
        } catch (e: Exception) {
            CLog.d("$TAG", "pause Exception " + e.message)
            message = TAG + "pause Exception " + e.message
            notifyWaterfallEvent("error")
        }
    }

    /**
     * The call has no effect before start() or after a terminal state. Only NOT_STARTED and
     * REQUESTED ads become CANCELLED, so an ad that already reached TIMEOUT or FAILED keeps that
     * state.
     */
    fun cancel() {
        if (!isFinished) {
            if (startTimeMs > 0L) {
                stopTimeoutTimers()
                if (adloadingState == AdloadingState.NOT_STARTED || adloadingState == AdloadingState.REQUESTED) {
                    setAdloadingState(AdloadingState.CANCELLED)
                }
                setState(WaterfallState.CANCELLED)
            }
        }
    }


    private fun stopTimeoutTimers() {
        try {
            mAdTimer.cancel()
        } catch (e: Exception) {

            CLog.d("$TAG", "stopTimeoutTimers Exception " + e.message)
        }

    }

    /**
     * An event is sent only on an actual change, so setting the same state twice reports once. The
     * enum name, lowercased, selects the listener method.
     */
    fun setState(waterfallStateEnum: WaterfallState) {
        try {

            CLog.d("$TAG", "${waterfallStateEnum.name}")
            if (stateValue != waterfallStateEnum) {
                stateValue = waterfallStateEnum
                notifyWaterfallEvent(waterfallStateEnum.name)

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The fields are written directly instead of through setAdloadingState, so the reset itself
     * sends no event.
     */
    private fun resetAdEvents() {
        adloadingStateValue = AdloadingState.NOT_STARTED
        adLoadStartMs = System.currentTimeMillis()
        adLoadEndMs = 0

        adEventFlags = hashMapOf(
            "error" to false,
            "requested" to false,
            "success" to false,
            "failed" to false,
            "timeout" to false,
            "cancelled" to false,
            "revenue" to false
        )
    }

    /**
     * This sends an ad event only when the value changes. For example, NOT_STARTED followed by
     * REQUESTED sends "requested" once.
     */
    fun setAdloadingState(adloadingStateEnum: AdloadingState) {
        try {
            CLog.d("$TAG", "${adloadingStateEnum.name}")
            if (adloadingStateValue != adloadingStateEnum) {
                adloadingStateValue = adloadingStateEnum
                notifyAdEvent(adloadingStateEnum.name)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the event parameters and calls the listener method that matches the name. Names
     * without a branch, such as "not_started", only update the flags. Any exception, including one
     * from a missing adRequest, is swallowed.
     */
    fun notifyAdEvent(stringStr: String) {
        try {
            var isFirstEvent = false
            // Locale.ROOT makes enum names map to the same lowercase keys on every device locale.
            val rawEventName = stringStr.lowercase(Locale.ROOT)

            if (adEventFlags.containsKey(rawEventName)) {
                isFirstEvent = !(adEventFlags[rawEventName] ?: false)
                adEventFlags[rawEventName] = true
            }

            // if the current Ad request is null for some reason use "" as the default value for zone
            val current_zone = adRequest?.getZone() ?: ""

            // Times and the index are sent as decimal strings. ad_key and provider fall back to ""
            // when there is no loader.
            val eventParams: HashMap<String, Any?> = hashMapOf(
                "zone" to current_zone,
                "waterfall_id" to waterfallId,
                "waterfall_index" to currentIndex.toString(),
                "waterfall_message" to message,
                "waterfall_time_total" to "$totalTimeMs",
                "waterfall_time_running" to "$runningTimeMs",
                "ad_time_total" to "$adTotalTimeMs",
                "ad_key" to (currentAdLoader?.getAdKey() ?: ""),
                "provider" to (currentAdLoader?.getProviderName() ?: ""),
                "is_first" to isFirstEvent.toString(),
                "name" to "cdo_ad_$rawEventName"
            )

            when (rawEventName) {
                "success" -> {
                    addMediaAspectRatio(currentAdLoader, eventParams)
                    adRequest!!.getAdRequestListener().onAdSuccess(adRequest!!, eventParams)
                }
                "timeout" -> {
                    adRequest!!.getAdRequestListener().onAdTimeout(adRequest!!, eventParams)
                }
                "failed" -> {
                    adRequest!!.getAdRequestListener().onAdFailed(adRequest!!, eventParams)
                }
                "reward" -> {
                    // Only reward events carry the stored reward amount.
                    eventParams["reward"] = reward.toString()
                    adRequest!!.getAdRequestListener().onAdReward(adRequest!!, eventParams)
                }
                "error" -> {
                    adRequest!!.getAdRequestListener().onAdError(adRequest!!, eventParams)
                }
                "cancelled" -> {
                    adRequest!!.getAdRequestListener().onAdCancelled(adRequest!!, eventParams)
                }
                "requested" -> {
                    adRequest!!.getAdRequestListener().onAdRequested(adRequest!!, eventParams)
                }
                "revenue" -> {
                    eventParams["revenue"] = revenue.toString()
                    adRequest!!.getAdRequestListener().onAdRevenue(adRequest!!, eventParams)
                }
                "provider_initialized" -> {
                    // Only this event carries the provider's reported initialization time.
                    eventParams["init_time"] = initTimeMs.toString()
                    adRequest!!.getAdRequestListener().onProviderInitialized(adRequest!!, eventParams)
                }
            }

        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Does the same as notifyAdEvent for waterfall states, without ad_time_total and with the
     * "cdo_waterfall_" name prefix.
     */
    fun notifyWaterfallEvent(stringStr: String) {
        try {
            var isFirstEvent = false
            val rawEventName = stringStr.lowercase(Locale.ROOT)

            if (waterfallEventFlags.containsKey(rawEventName)) {
                isFirstEvent = !(waterfallEventFlags[rawEventName] ?: false)
                waterfallEventFlags[rawEventName] = true
            }

            // if the current Ad request is null for some reason use "" as the default value for zone
            val current_zone = adRequest?.getZone() ?: ""

            val eventParams: HashMap<String, Any?> = hashMapOf(
                "zone" to current_zone,
                "waterfall_id" to waterfallId,
                "waterfall_index" to currentIndex.toString(),
                "waterfall_message" to message,
                "waterfall_time_total" to "$totalTimeMs",
                "waterfall_time_running" to "$runningTimeMs",
                "ad_key" to (currentAdLoader?.getAdKey() ?: ""),
                "provider" to (currentAdLoader?.getProviderName() ?: ""),
                "is_first" to isFirstEvent.toString(),
                "name" to "cdo_waterfall_$rawEventName"
            )

            when (rawEventName) {
                "success" -> {
                    adRequest!!.getAdRequestListener().onWaterfallSuccess(adRequest!!, eventParams)
                }
                "failed" -> {
                    adRequest!!.getAdRequestListener().onWaterfallFailed(adRequest!!, eventParams)
                }
                "error" -> {
                    adRequest!!.getAdRequestListener().onWaterfallError(adRequest!!, eventParams)
                }
                "cancelled" -> {
                    adRequest!!.getAdRequestListener().onWaterfallCancelled(adRequest!!, eventParams)
                }
                "started" -> {
                    adRequest!!.getAdRequestListener().onWaterfallStarted(adRequest!!, eventParams)
                }
                "resumed" -> {
                    adRequest!!.getAdRequestListener().onWaterfallResumed(adRequest!!, eventParams)

                }
                "paused" -> {
                    adRequest!!.getAdRequestListener().onWaterfallPaused(adRequest!!, eventParams)
                }
                "cached" -> {// no-op

                }
            }

        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }
}

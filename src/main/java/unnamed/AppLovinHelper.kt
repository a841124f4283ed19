/*
 * Keeps one shared AppLovin SDK instance and sets it up on the main thread. On its first call,
 * initialize reads the app's ad and consent settings, applies privacy flags, builds SDK settings
 * and creates the instance with a key from manifest meta-data. Later calls reuse the stored
 * instance. Either way, the listener runs once the SDK is initialized, either straight away or
 * from the SDK's init callback. setSdk replaces or clears the stored instance; after clearing, the
 * next initialize builds a new one.
 */
package unnamed

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager.GET_META_DATA
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinMediationProvider
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkSettings
import com.calldorado.CalldoradoApplication
import com.facebook.ads.AdSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object AppLovinHelper {
    private val TAG = AppLovinHelper::class.java.simpleName

    private var sdk: AppLovinSdk? = null

    // Reads the AppLovin SDK key from the application's manifest meta-data
    private fun readSdkKey(context: Context): String? {
        // Any exception while looking up the package info or meta-data results in null instead of
        // propagating.
        return try {
            val appInfo: ApplicationInfo = context.getPackageManager()
                .getApplicationInfo(context.packageName, GET_META_DATA)
            val value: Any? = appInfo.metaData.get("cdo.applovin.sdk.key")
            java.lang.String.valueOf(value)
        } catch (e: java.lang.Exception) {
            null
        }
    }

    fun getSdk(): AppLovinSdk? {
        return sdk
    }


    fun initialize(context: Context, listener: (() -> Unit)?) {
        // A new scope on Dispatchers.Main runs the setup, so initialize returns before any of it
        // happens.
        CoroutineScope(Dispatchers.Main).launch {
            val calldoradoApplication = CalldoradoApplication.getInstance(context).getConfigs()

            val retriesEnabled: Boolean = calldoradoApplication.getAdConfig().isAdRetryEnabled()

            val consentIsGiven = calldoradoApplication.getConsentConfig().isConsentGiven()
            val ccpaIsGiven = calldoradoApplication.getCcpaConfig().isCcpaGiven()
            val gdpMoptIn = calldoradoApplication.getAdConfig().isGdprOptIn()


                // Privacy flags and SDK settings are applied only when no instance is stored yet.
                if (getSdk() == null) {

                    // The do-not-sell flag is the negation of whether sale is allowed: when sale
                    // is allowed, false is passed.
                    AppLovinPrivacySettings.setDoNotSell(
                            !CalldoradoApplication.getInstance(context).getConfigs().getPrivacyConfig().isSaleAllowed(),
                            context
                    )
                    AppLovinPrivacySettings.setHasUserConsent(consentIsGiven, context)
                    AppLovinPrivacySettings.setIsAgeRestrictedUser(false, context)

                    AdSettings.setDataProcessingOptions(arrayOf<String>())

                    val mSettings: AppLovinSdkSettings = AppLovinSdkSettings(context)

                    // With retries disabled, auto retry is turned off only for the MREC and native
                    // formats, whose labels are joined with a comma.
                    if (!retriesEnabled) {
                        ClogLogger.debug(
                            TAG,
                            "initializeApplovin: disabling retries in applovin sdk"
                        )
                        mSettings.setExtraParameter(
                            "disable_auto_retry_ad_formats",
                            MaxAdFormat.MREC.getLabel() + "," + MaxAdFormat.NATIVE.getLabel()
                        )
                    } else {
                        ClogLogger.debug(TAG, "initializeApplovin: ad retry is enabled")
                    }


                    setSdk(AppLovinSdk.getInstance(readSdkKey(context), mSettings, context))


                    getSdk()?.setMediationProvider(AppLovinMediationProvider.MAX)

                    getSdk()?.getSettings()?.setVerboseLogging(true);

                }

                // If no instance is stored at this point, the listener is never called.
                getSdk()?.let {
                    if (it.isInitialized) {
                        listener?.invoke();
                    } else {
                        it.initializeSdk { _ -> listener?.invoke() }
                    }
                }

        }
    }

    fun setSdk(sdk: AppLovinSdk?) {
        AppLovinHelper.sdk = sdk
    }
}

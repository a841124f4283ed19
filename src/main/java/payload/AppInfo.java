/*
 * Builds a one-time snapshot of app install details and SDK identity for serialization with Gson.
 * The constructor copies the client key, app secret, platform and event attributes from SdkState
 * and queries PackageManager for version, install and update times and installer package. The
 * PackageManager helpers catch lookup failures and fall back to null, empty values or "unknown".
 * Referral and advertiser ID are always empty strings here.
 */
package payload;

import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.annotations.SerializedName;

import dora.core.SdkState;

import java.util.HashMap;

public final class AppInfo {
    @SerializedName("referral")
    private final String referral;
    @SerializedName("advertiser_id")
    private final String advertiserId;
    @SerializedName("client_key")
    private final String clientKey;
    @SerializedName("app_key")
    private final String appKey;
    @SerializedName("platform")
    private final DevicePlatform platformModel;

    @SerializedName("install_time")
    private final Long installTime;

    @SerializedName("installer_name")
    private final String installerName;

    /**
     * Not final, since readVersion, a method rather than the constructor, assigns it and the
     * version code.
     */
    @SerializedName("app_version")
    private  String appVersion;

    @SerializedName("app_version_code")
    private  Integer appVersionCode;

    @SerializedName("last_update_time")
    private final Long lastUpdateTime;

    @SerializedName("properties")
    private final HashMap<String, String> customInitParameters;

    public AppInfo(Context context) {
        this.referral = "";
        this.advertiserId = "";
        SdkState sdkState = SdkState.INSTANCE;
        // Runs first and sets appVersion and appVersionCode as a side effect instead of returning
        // them.
        readVersion(context);
        this.clientKey = sdkState.getClientKey();
        this.appKey = sdkState.getAppSecret();
        this.installTime = getInstallTime(context);
        this.installerName = getInstallerName(context);
        this.lastUpdateTime = getLastUpdateTime(context);
        // The platform object is taken from SdkState rather than built here, so it reflects
        // whatever SdkState holds at this moment.
        this.platformModel = sdkState.getCampaignStore();
        // Properties come from SdkState's event attributes map.
        this.customInitParameters = sdkState.getEventAttributes();
    }
    public final void readVersion(Context context) {
        // Defaults kept when the lookup throws are an empty version name and code 0; a null
        // versionName from a successful lookup is kept as null.
        String appVersion = "";
        int appVersionCode = 0;
        try {
            PackageInfo appInfoPackage = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            appVersion = appInfoPackage.versionName;
            appVersionCode = appInfoPackage.versionCode;
        } catch (Exception err) {
            err.printStackTrace();
        }
        this.appVersion = appVersion;
        this.appVersionCode = appVersionCode;
    }


    /**
     * Returns firstInstallTime in milliseconds, or null if the package lookup fails; Gson by
     * default leaves null fields out of the JSON.
     */
    public final Long getInstallTime(Context context){
        Long installTimestamp = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            installTimestamp = packageInfo.firstInstallTime;
        }
        catch (NullPointerException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return installTimestamp;
    }
    public final String getInstallerName(Context context){
        // API 30 and above read InstallSourceInfo, older releases use getInstallerPackageName; a
        // null result or any exception yields "unknown".
        String installerPackage = "unknown";
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo sourceInfo = pm.getInstallSourceInfo(packageName);
                installerPackage = sourceInfo.getInstallingPackageName();
            } else {
                installerPackage = pm.getInstallerPackageName(packageName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return installerPackage != null ? installerPackage : "unknown";
    }
    /**
     * Same lookup as getInstallTime but reads lastUpdateTime; null on failure.
     */
    public final Long getLastUpdateTime(Context context){
        Long lastUpdateTimestamp = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            lastUpdateTimestamp = packageInfo.lastUpdateTime;
        }
        catch (NullPointerException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return lastUpdateTimestamp;
    }


    @Override
    public final String toString() {
        // Lists every field, including clientKey and appKey in plain text.
        return "{ referral = " + this.referral + ", advertiserId = " + this.advertiserId + ", clientKey = " + this.clientKey + ", appKey = " + this.appKey + ", platform = " + this.platformModel.toString() + ", installTime = " + this.installTime + ", installerName = " + this.installerName + ", appVersion = " + this.appVersion + ", appVersionCode = " + this.appVersionCode + ", lastUpdateTime = " + this.lastUpdateTime  + ", customInitParameters = " + this.customInitParameters + "}";
    }
}

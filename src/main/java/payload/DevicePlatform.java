/*
 * Captures carrier codes, OS name and version, locale, model and manufacturer at construction for
 * serialization with Gson. The constructor then compares the new values with those last saved in
 * the "doraPlatform" SharedPreferences file, reports through SdkState whether any differ, and
 * finally overwrites the saved copy. That order matters: syncPreferences must see the previous
 * run's values before savePreferences replaces them.
 */
package payload;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.google.gson.annotations.SerializedName;

import dora.core.SdkState;

import util.InstallTracker;
import util.TelephonyInfo;
import util.TelephonyUtils;

import java.util.Locale;

public final class DevicePlatform {
    @SerializedName("mcc")
    private final Integer mcc;

    @SerializedName("mnc")
    private final Integer mnc;

    @SerializedName("os")
    private final String os;

    @SerializedName("locale")
    private final String locale;

    @SerializedName("os_version")
    private final String osVersion;

    @SerializedName("model")
    private final String deviceModel;

    @SerializedName("manufacturer")
    private final String deviceManufacturer;


    /**
     * Sets the PLATFORM patch flag to true only when a stored value exists and differs from the
     * current one; model and manufacturer are not compared.
     */
    public final void syncPreferences(Context context) {
        SdkState sdkState = SdkState.INSTANCE;
        SharedPreferences sp = context.getSharedPreferences("doraPlatform", Context.MODE_PRIVATE);

        int spMcc = sp.getInt("mcc", 0);
        int spMnc = sp.getInt("mnc", 0);
        String spOs = sp.getString("os", "0");
        String spLocale = sp.getString("locale", "0");
        String spOsVersion = sp.getString("osVersion", "0");

        // Stored values of "0" mean unset: store the current one; otherwise flag any difference
        boolean changed = false;
        if (spMcc == 0) {
            // First run: the current value is saved and not counted as a change.
            sp.edit().putInt("mcc", this.mcc).apply();
        } else if (spMcc != this.mcc) {
            changed = true;
        }

        if (spMnc == 0) {
            sp.edit().putInt("mnc", this.mnc).apply();
        } else if (spMnc != this.mnc) {
            changed = true;
        }

        if (spOs.equals("0")) {
            sp.edit().putString("os", this.os).apply();
        } else if (!spOs.equals(this.os)) {
            changed = true;
        }

        // When currentLocale returned null, putString with null removes the key, so the next read
        // gives "0" again.
        if (spLocale.equals("0")) {
            sp.edit().putString("locale", this.locale).apply();
        } else if (!spLocale.equals(this.locale)) {
            changed = true;
        }

        if (spOsVersion.equals("0")) {
            sp.edit().putString("osVersion", this.osVersion).apply();
        } else if (!spOsVersion.equals(this.osVersion)) {
            changed = true;
        }

        // The flag is written every time, so a run with no differences resets it to false.
        sdkState.setPatchFlag(InstallTracker.InstallSource.PLATFORM, changed);
    }



    /**
     * Returns the Configuration locale as text such as en_US, or null when resources,
     * configuration or locale is missing or the text is empty.
     */
    public final String currentLocale(Context context) {
        Resources res = context.getResources();
        if (res != null) {
            Configuration config = res.getConfiguration();
            if (config != null) {
                Locale locale = config.locale;
                if (locale != null) {
                    String localeString = locale.toString();

                    if (!localeString.isEmpty()) {
                        return localeString;
                    }
                }
            }
        }
        return null;
    }
    public final void readModel() {
        String model = Build.MODEL;
    }
    /**
     * Reports the SDK level number, such as 34, rather than a release name.
     */
    public final String getOsVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }
    /**
     * Writes all five compared fields in one edit, applied asynchronously, overwriting what
     * syncPreferences just read.
     */
    public final void savePreferences(Context context) {
        SharedPreferences sp = context.getSharedPreferences("doraPlatform", 0);
        sp.edit().putInt("mcc", this.mcc).putInt("mnc", this.mnc).putString("os", this.os).putString("locale", this.locale).putString("osVersion", this.osVersion).apply();
    }


    public DevicePlatform(Context context) {
        TelephonyInfo telephonyInfo = TelephonyUtils.getTelephonyInfo(context);
        this.mcc = telephonyInfo.getMcc();
        this.mnc = telephonyInfo.getMnc();
        this.os = "Android SDK";
        this.locale = currentLocale(context);
        this.osVersion = getOsVersion();
        readModel();
        this.deviceModel = Build.MODEL;
        readManufacturer();
        this.deviceManufacturer = Build.MANUFACTURER;
        this.syncPreferences(context);
        this.savePreferences(context);
    }
    public final void readManufacturer() {
        String manufacturer = Build.MANUFACTURER;
    }

    @Override
    public final String toString() {
        return "{ osVersion = " + this.osVersion + ", os = " + this.os + ", locale = " + this.locale + ", mnc = " + this.mnc + ", mcc = " + this.mcc + ", deviceModel = " + this.deviceModel + ", deviceManufacturer = " + this.deviceManufacturer + "}";
    }
}

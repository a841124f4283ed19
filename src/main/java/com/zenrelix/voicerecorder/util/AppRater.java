/*
 * Counts app launches in the apprater SharedPreferences file and shows the rating dialog once
 * there have been at least four launches and a day has passed since the first launch, provided a
 * store app is installed. An exception in that path is logged and does not escape onAppStarted.
 */
package com.zenrelix.voicerecorder.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.zenrelix.voicerecorder.ui.dialogs.AppRateDialog;

import java.util.List;

public class AppRater {

    public static void onAppStarted(FragmentActivity activity) {
        try {

            final SharedPreferences prefs = activity.getSharedPreferences(
                    "apprater", 0);
            // With dontshowagain true, nothing is counted or stored.
            if (!prefs.getBoolean("dontshowagain", false)) {
                SharedPreferences.Editor editor = prefs.edit();

                // Increment launch counter
                long launch_count = prefs.getLong("launch_count", 0) + 1;
                editor.putLong("launch_count", launch_count);

                // Get date of first launch
                Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
                if (date_firstLaunch == 0) {
                    date_firstLaunch = System.currentTimeMillis();
                    editor.putLong("date_firstlaunch", date_firstLaunch);
                }

                // Wait at least 4 launches and one day before opening
                if (launch_count >= 4) {
                    if (System.currentTimeMillis() >= date_firstLaunch + (1000 * 60 * 60 * 24)) {
                        // reset the launch counter
                        editor.putLong("launch_count", 0);
                        if(isMarketInstalled(activity)) {
                            showRateDialog(activity);
                        }
                    }
                }

                // apply writes the count and first-launch date together, asynchronously.
                editor.apply();
            }
        } catch (Exception e) {
            Log.e("AppRater", "onAppStarted", e);
        }
    }

    public static void showRateDialog(FragmentActivity activity) {
        // Looking the dialog up by tag first keeps a second copy from being added while one is
        // attached.
        AppRateDialog dlg = (AppRateDialog)activity.getSupportFragmentManager().findFragmentByTag("AppRateDialog");
        if(dlg==null) {
            AppRateDialog.newInstance().show(activity.getSupportFragmentManager(), "AppRateDialog");
        }
    }

    /**
     * Returns true if either of the two store package names appears in the installed list, false
     * otherwise.
     */
    public static boolean isMarketInstalled (Context context)
    {
        boolean found = false;
        final PackageManager pm = context.getApplicationContext().getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (PackageInfo packageInfo : packages) {
            if (packageInfo.packageName.equals("com.google.market") || packageInfo.packageName.equals("com.android.vending") ) {
                found = true;
                break;
            }
        }

        return found;
    }
}

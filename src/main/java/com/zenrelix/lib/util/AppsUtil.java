/*
 * Checks whether a package is installed by scanning the device's installed-package list for an
 * exact name match.
 */
package com.zenrelix.lib.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class AppsUtil {

    public static boolean isAppInstalled(Context mContext,String appPackage){
        boolean installed;
        PackageManager pm = mContext.getApplicationContext().getPackageManager();
        // The GET_UNINSTALLED_PACKAGES flag also lists packages that were removed but still have a
        // data directory.
        List<PackageInfo> AppsList = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);

        installed = false;
        for (PackageInfo packageInfo : AppsList) {
            if (packageInfo.packageName.equals(appPackage)) {
                installed = true;
                break;
            }
        }

        return installed;

    }
}

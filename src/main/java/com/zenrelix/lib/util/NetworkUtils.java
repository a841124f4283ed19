/*
 * Answers connectivity questions through ConnectivityManager: whether any Wi-Fi or mobile network
 * is up, whether an active network exists, and whether Wi-Fi in particular is up. All three count
 * a connecting network as connected.
 */
package com.zenrelix.lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    public static Boolean isNetworkOK(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] niList = cm.getAllNetworkInfo();
        // Returns true at the first Wi-Fi or mobile entry that is connected or connecting; other
        // types such as Ethernet are ignored, and null entries are skipped.
        for(NetworkInfo ni : niList) {
            if(ni != null) {
                int niType = ni.getType();
                if(niType == ConnectivityManager.TYPE_WIFI || niType == ConnectivityManager.TYPE_MOBILE) {
                    if(ni.isConnectedOrConnecting()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }


    public static boolean isBackgroundDataEnabled(Context context){

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean backgroundDataSetting = false;
        // The result is whether an active network exists and is connected or connecting; having no
        // active network gives false.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if(networkInfo != null)  {
            backgroundDataSetting = networkInfo.isConnectedOrConnecting();
        }
        return backgroundDataSetting;
    }

    public static boolean isConnectedWifi(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(ni != null) {
            return ni.isConnectedOrConnecting();
        }

        return false;
    }
}

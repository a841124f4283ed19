/*
 * Loads the mp3lame native library and sets a static flag so later calls skip loading.
 */
package com.velrono.garage.android.lame;

import android.util.Log;

public class Lame {

    public static boolean loaded = false;

    public static void loadNativeLibrary() {
        if (!loaded) {
            System.loadLibrary("mp3lame");
            Log.d("SimpleLameLib", "Loaded native library.");
            loaded = true;
        }
    }

}

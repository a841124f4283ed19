/*
 * Static helpers for screen-related work: converting dp to pixels, reading night mode, orientation
 * and the navigation mode from resources, and switching light system-bar icons or edge-to-edge
 * layout. The bar and edge-to-edge methods branch on SDK level. API 30 and up use the window and
 * insets-controller APIs, and lower levels edit the view's system UI visibility flags.
 */
package com.zenrelix.voicerecorder.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.Window;

import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
import static android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
import static android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
import static android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
import static android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;

public class UiUtil {

    /**
     * Multiplies by the display density and rounds to the nearest int: 8 dp at density 2.75 gives
     * 22 px, and 3 dp at 1.5 gives 4.5, which rounds to 5.
     */
    public static int dpToPx(Context c, float dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    public static boolean isGestureNavigation(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the platform has no such resource, so the method returns
        // false without reading it.
        int resourceId = resources.getIdentifier("config_navBarInteractionMode", "integer", "android");
        return resourceId > 0 && resources.getInteger(resourceId) == 2;

    }

    public static boolean isDarkMode(Context context) {
        // Masks uiMode down to its night bits so the other mode bits don't affect the comparison.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }


    public static void setLightNavigationBar(View view, boolean lightStatusBar) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The mask limits the change to the light-navigation bit; a value of 0 clears it and
            // leaves the other appearance bits alone.
            view.getWindowInsetsController().setSystemBarsAppearance(
                    lightStatusBar ? APPEARANCE_LIGHT_NAVIGATION_BARS : 0, APPEARANCE_LIGHT_NAVIGATION_BARS);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Read-modify-write of the view's flags so only the light navigation bit changes;
            // below API 26 the method does nothing.
            int flags = view.getSystemUiVisibility();

            if (lightStatusBar) {
                flags |= SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                flags &= ~SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            view.setSystemUiVisibility(flags);
        }
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    public static void setLightStatusBar(View view, boolean lightStatusBar) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Only the light-status bit is set or cleared here; unlike the navigation variant, the
            // older-flag path below has no lower SDK bound.
            view.getWindowInsetsController().setSystemBarsAppearance(
                    lightStatusBar ? APPEARANCE_LIGHT_STATUS_BARS : 0, APPEARANCE_LIGHT_STATUS_BARS);
        } else {
            int flags = view.getSystemUiVisibility();

            if (lightStatusBar) {
                flags |= SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            view.setSystemUiVisibility(flags);
        }
    }

    public static void setEdgeToEdge(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Lets content draw behind the system bars on API 30 and up.
            window.setDecorFitsSystemWindows(false);
        } else {

            View decorView = window.getDecorView();
            // The stable and hide-navigation layout flags are OR-ed onto the existing ones, so
            // content lays out behind the navigation bar without clearing other flags.
            int systemUiVisibilityFlags = SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | systemUiVisibilityFlags);
        }
    }

}

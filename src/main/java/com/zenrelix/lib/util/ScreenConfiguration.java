/*
 * Reports screen and input traits from the SDK level, the configuration and the window manager:
 * soft navigation controls, a hardware keyboard, display size in pixels and in dp, an activity's
 * visible frame, and tablet-class screen size.
 */
package com.zenrelix.lib.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

public class ScreenConfiguration {
    @SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi" })
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static boolean hasSoftControls(Context context) {
        // SDK levels 11 to 13 always report soft controls. From 14 on, the answer is true only
        // when there is no permanent menu key, and below 11 it is false.
        if (Build.VERSION.SDK_INT >= 11) {

            if (Build.VERSION.SDK_INT > 10
                    && Build.VERSION.SDK_INT < 14) {
                return true;
            }

            if (Build.VERSION.SDK_INT > 13) {

                boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();

                if ( ! hasMenuKey) {
                    return true;
                }
            }
        }
        return false;
    }


    public static boolean isHardwareKeyboardAvailable(Context ctx) {
        Configuration config = ctx.getResources().getConfiguration();

        // Any keyboard type other than none counts, including a 12-key keypad.
        if(config.keyboard != Configuration.KEYBOARD_NOKEYS) {
            return true;
        }

        return false;
    }


    @SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi" })
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static Point getDisplaySize(Context ctx) {
        Point size = new Point();

        WindowManager w = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        // getSize is unavailable before HONEYCOMB_MR2, so the older getWidth and getHeight fill in
        // the point.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            size.x = d.getWidth();
            size.y = d.getHeight();
        } else {
            d.getSize(size);
        }

        return size;
    }


    public static Point getDisplaySizeDp(Context ctx) {
        Point size = getDisplaySize(ctx);
        float density = ctx.getResources().getDisplayMetrics().density;
        // Pixels are divided by the density and truncated; for example, 1080 px at density 2.625
        // gives 411 dp.
        size.x = (int)(size.x / density);
        size.y = (int)(size.y / density);

        return size;
    }


    /**
     * Returns a point which gives width and height of theoretically available draw area
     * on given activity. This should virtually exclude any system decorations
     */
    public static Point getAvailableDisplaySize(Activity ctx) {
        Window w = ctx.getWindow();
        Rect r = new Rect();
        // The visible frame leaves out areas such as the status bar, so its size can be smaller
        // than getDisplaySize.
        w.getDecorView().getWindowVisibleDisplayFrame(r);
        Point size = new Point(r.width(), r.height());

        return size;
    }


    public static boolean isTablet(Context context) {
        // Masks out the size bits of screenLayout and compares them, so large and xlarge screens
        // both count as tablets because their constants are higher.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}

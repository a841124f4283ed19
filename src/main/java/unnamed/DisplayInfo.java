/*
 * Stores the window manager, display metrics and default display of a context in static fields.
 * init must run before they are read, and each later call overwrites them.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public abstract class DisplayInfo {

    private static WindowManager windowManager = null;
    private static DisplayMetrics displayMetrics = null;
    private static Display display = null;

    public static void init(Context context) {
        windowManager = (WindowManager) context.getSystemService("window");
        displayMetrics = context.getResources().getDisplayMetrics();
        display = windowManager.getDefaultDisplay();
    }

}

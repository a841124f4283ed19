/*
 * Shows or hides the soft keyboard for a given view through the input method service, printing any
 * exception instead of throwing it.
 */
package com.zenrelix.lib.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardHelper {
    public static void showKeyboard(Context ctx, View focusedView) {
        InputMethodManager imm = (InputMethodManager)ctx.getSystemService( Context.INPUT_METHOD_SERVICE );
        try {
            // The flag value 1 is SHOW_IMPLICIT.
            imm.showSoftInput(focusedView, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void hideKeyboard(Context ctx, View view) {
        InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // Nothing is hidden unless the view currently has focus.
            if (view.hasFocus()) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Resolves theme attributes from a context's theme into raw values, with helpers for the
 * background colour and an outline colour at 40% alpha.
 */
package com.zenrelix.voicerecorder.util;

import android.content.Context;
import android.util.TypedValue;

import androidx.core.graphics.ColorUtils;

import com.zenrelix.voicerecorder.R;

public class ResUtil {
    /**
     * Returns TypedValue.data after resolving references; if the attribute is absent, data keeps
     * its initial 0.
     */
    public static int getThemeAttrValue(Context context, int themeAttributeId) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(themeAttributeId, typedValue, true);
        final int color = typedValue.data;
        return color;
    }

    public static int getThemeColorWithAlpha(Context context, int themeAttributeId, float alpha) {
        final int color = getThemeAttrValue(context, themeAttributeId);
        // alpha is scaled to 0..255 and truncated, so 0.4 gives 102; ColorUtils rejects results
        // outside that range.
        return ColorUtils.setAlphaComponent(color, (int) (alpha * 255));
    }

    public static int getBackgroundColor(Context context) {
        return getThemeAttrValue(context, android.R.attr.colorBackground);
    }

    public static int getOutlineColor(Context context) {
        return getThemeColorWithAlpha(context, R.attr.colorOutline, 0.4f);
    }
}

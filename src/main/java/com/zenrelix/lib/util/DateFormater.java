/*
 * Formats dates and times with SimpleDateFormat instances cached in one static map keyed by
 * pattern. Both methods share the map, so each pattern is built once and then reused.
 */
package com.zenrelix.lib.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class DateFormater {
    private static final CharSequence HOUR_12_FORMAT = "h:mm a";
    private static final CharSequence HOUR_24_FORMAT = "k:mm";
    private static final CharSequence DEFAULT_DAY_MONTH_YEAR = "MM/dd/yy";

    private static HashMap<CharSequence, SimpleDateFormat> formatMap = new HashMap<CharSequence, SimpleDateFormat>();

    public static String formatDate(CharSequence sourceFormat, Date date) {
        String out;
        SimpleDateFormat formater = formatMap.get(sourceFormat);
        // On a cache miss the pattern is compiled. An invalid pattern such as "qq" falls back to
        // MM/dd/yy, and that fallback is cached under the requested key, so later calls skip the
        // failed attempt.
        if(formater == null) {
            try {
                formater = new SimpleDateFormat(sourceFormat.toString());
            } catch (Exception e) {
                formater = new SimpleDateFormat(DEFAULT_DAY_MONTH_YEAR.toString());
            }
            formatMap.put(sourceFormat, formater);
        }


        out = formater.format(date);

        return out;
    }

    public static String formatTime(Context ctx, Date date, Boolean b24hours) {
        CharSequence format;
        String out;

        // The 24-hour pattern uses k, which counts hours from 1 to 24, so a time of 00:30 prints
        // as 24:30.
        if (b24hours) {
            format = HOUR_24_FORMAT;
        } else {
            format = HOUR_12_FORMAT;
        }

        SimpleDateFormat formater = formatMap.get(format);
        if(formater == null) {
            try {
                formater = new SimpleDateFormat(format.toString());
            } catch (Exception e) {
                format = HOUR_12_FORMAT;
                formater = new SimpleDateFormat(format.toString());
            }
            formatMap.put(format, formater);
        }

        out = formater.format(date);

        return out;
    }


}

/*
 * Builds recording file names from three preferences: a prefix, a suffix type that picks a time
 * stamp (1) or a counter (any other value), and a suffix format that picks the stamp layout or the
 * counter source. Dates and times come from SimpleDateFormat objects created lazily and cached in
 * static fields, plus DateUtils for the locale-style date. FileUtil uses buildFinalFileName when
 * saving; getNameFormats and buildNameSuffix return the same stamps for other callers.
 */
package com.zenrelix.voicerecorder.files;

import android.content.Context;
import android.text.format.DateUtils;

import com.zenrelix.voicerecorder.dbmodel.Recordings;
import com.zenrelix.voicerecorder.util.Preferences;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FilenameUtil {

    /**
     * Each format is created on first use with the default locale at that moment, and a later
     * change of locale does not rebuild it.
     */
    private static SimpleDateFormat time24Format;
    private static SimpleDateFormat time12Format;
    private static SimpleDateFormat isoDateFormat;
    private static SimpleDateFormat usDateFormat;

    /**
     * Formats 1 to 6 pair the ISO date (yyyy-MM-dd), the US date (MM-dd-yyyy) or the localized
     * date with a time: odd values use the 24-hour HH-mm-ss and even values the 12-hour h-mm-ss a.
     * Any other value returns an empty string.
     */
    private static String buildFilenameStamp(final Context context, final long currentTimeMillis, final int dateFormat) {
        String suffix = "";
        if (dateFormat == 1) {
            suffix = formatIsoDate(currentTimeMillis) + " " + formatTime24(currentTimeMillis);
        }
        else if (dateFormat == 2) {
            suffix = formatIsoDate(currentTimeMillis) + " " + formatTime12(currentTimeMillis);
        }
        else if (dateFormat == 3) {
            suffix = formatUsDate(currentTimeMillis) + " " + formatTime24(currentTimeMillis);
        }
        else  if (dateFormat == 4) {
            suffix = formatUsDate(currentTimeMillis) + " " + formatTime12(currentTimeMillis);
        }
        else if (dateFormat == 5) {
            suffix = formatLocalizedDate(context, currentTimeMillis) + " " + formatTime24(currentTimeMillis);
        }
        else if (dateFormat == 6) {
            suffix = formatLocalizedDate(context, currentTimeMillis) + " " + formatTime12(currentTimeMillis);
        }

        return suffix;
    }

    private static String formatIsoDate(final long time) {
        if (isoDateFormat == null) {
            isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        }
        return isoDateFormat.format(time);
    }

    private static String formatUsDate(final long time) {
        if (usDateFormat == null) {
            usDateFormat = new SimpleDateFormat("MM-dd-yyyy", Locale.getDefault());
        }
        return usDateFormat.format(time);
    }

    private static String formatLocalizedDate(final Context context, final long time) {
        // Uses the platform's locale-dependent layout with date and year, so the text differs
        // between device locales.
        String now = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        return now;
    }

    private static String formatTime24(final long time) {
        if (time24Format == null) {
            time24Format = new SimpleDateFormat("HH-mm-ss", Locale.getDefault());
        }
        return time24Format.format(time);
    }

    private static String formatTime12(final long time) {
        if (time12Format == null) {
            time12Format = new SimpleDateFormat("h-mm-ss a", Locale.getDefault());
        }
        return time12Format.format(time);
    }

    /**
     * Returns the six stamps for one time in the order of buildFilenameStamp's formats, so list
     * index i matches format i + 1.
     */
    public static List getNameFormats(final Context context, final long time) {
        String format1 = formatIsoDate(time) + " " + formatTime24(time);
        String format2 = formatIsoDate(time) + " " + formatTime12(time);
        String format3 = formatUsDate(time) + " " + formatTime24(time);
        String format4 = formatUsDate(time) + " " + formatTime12(time);
        String format5 = formatLocalizedDate(context, time) + " " + formatTime24(time);
        String format6 = formatLocalizedDate(context, time) + " " + formatTime12(time);
        List formatList = Arrays.asList(
                format1,
                format2,
                format3,
                format4,
                format5,
                format6
        );
        return formatList;
    }

    /**
     * Mode 1 gives the real time stamp in the given style; any other mode gives the fixed string
     * from getFallbackStamp.
     */
    public static String buildNameSuffix(final Context context, final long time, final int mode, final int style) {
        String result;
        if (mode == 1) {
            result = buildFilenameStamp(context, time, style);
        } else {
            result = getFallbackStamp(style);
        }
        return result;
    }

    /**
     * With suffix type 1 the name is prefix + time stamp + extension. Otherwise it is prefix +
     * padded counter + extension, and unless totalFileNumber is 1 both counters advance until no
     * saved recording has that name, then both are written back. Example: prefix Rec, format 1 and
     * fileNumber 5 try Rec005 plus the extension; if that is taken, Rec006 is tried, and if it is
     * free, 6 is stored.
     */
    static String buildFinalFileName(final Context context, final int fileNumber, final int totalFileNumber,
                                    final long createdTime, final String extension) {
        String filenamePrefix = Preferences.getFilenamePrefix();
        int filenameSuffixType = Preferences.getFilenameSuffixType();
        int filenameSuffixFormat = Preferences.getFilenameSuffixFormat();

        String finalFileName;
        if (filenameSuffixType == 1) {
            String filenameStamp = buildFilenameStamp(context, createdTime, filenameSuffixFormat);
            finalFileName = filenamePrefix + filenameStamp + extension;
        } else {
            int fileNum = fileNumber;
            int tfileNum = totalFileNumber;
            String counterStamp;
            counterStamp = formatCounter(fileNum, tfileNum, filenameSuffixFormat);
            finalFileName = filenamePrefix + counterStamp + extension;
            if (totalFileNumber != 1) {
                while (Recordings.loadRecording(finalFileName) != null) {
                    fileNum++;
                    tfileNum++;
                    counterStamp = formatCounter(fileNum, tfileNum, filenameSuffixFormat);
                    finalFileName = filenamePrefix + counterStamp + extension;
                }
                // save the last filename index
                Preferences.setFileNumber(fileNum);
                Preferences.setTotalFileNumber(tfileNum);
            }
        }
        return finalFileName;
    }

    public static String getFilenamePrefix() {
        return Preferences.getFilenamePrefix();
    }

    /**
     * Returns one fixed string for format 1 and another for every other value.
     */
    public static String getFallbackStamp(final int dateFormat) {
        String fallback;
        if (dateFormat == 1) {
            fallback = "123";
        } else {
            fallback = "999";
        }
        return fallback;
    }

    /**
     * Format 1 counts with fileNumber and any other value with totalFileNumber. The text is
     * zero-padded to three digits, so 7 gives 007 and 42 gives 042, while 1234 stays unchanged.
     */
    private static String formatCounter(final int fileNumber, final int totalFileNumber, final int dateFormat) {
        String counterStamp;
        if (dateFormat == 1) {
            counterStamp = String.valueOf(fileNumber);
        }
        else {
            counterStamp = String.valueOf(totalFileNumber);
        }

        if (counterStamp.length() == 1) {
            counterStamp = "00" + counterStamp;
        } else if (counterStamp.length() == 2) {
            counterStamp = "0" + counterStamp;
        }
        return counterStamp;
    }

    /**
     * Style and mode read the same preferences that buildFinalFileName uses, so the setters below
     * change the next generated name.
     */
    public static int getFormatStyle() {
        return Preferences.getFilenameSuffixFormat();
    }

    public static int getFormatMode() {
        return Preferences.getFilenameSuffixType();
    }

    public static void setFilenamePrefix(final String prefix) {
        Preferences.setFilenamePrefix(prefix);
    }
    public static void setFormatStyle(final int formatStyle) {
        Preferences.setFilenameSuffixFormat(formatStyle);
    }
    public static void setFormatMode(final int formatMode) {
        Preferences.setFilenameSuffixType(formatMode);
    }




}

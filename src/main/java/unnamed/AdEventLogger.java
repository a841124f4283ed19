/*
 * Sends diagnostic and ad-tracking events as explicit broadcasts to every receiver registered for
 * a fixed action. Each static method builds one Intent for its action and asks the PackageManager
 * which receivers match it. It then points that same Intent at each receiver in turn, attaches
 * extras, logs and sends. No state is kept between calls, and any exception, including one from
 * the package query, is caught and printed, so callers never see a failure.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.calldorado.ad.AdResultSet;

import java.util.ArrayList;
import java.util.List;

public abstract class AdEventLogger {

    /**
     * Log tag from the simple class name, used by every ClogLogger call in this class.
     */
    private static final String TAG = AdEventLogger.class.getSimpleName();

    /**
     * Sends an exception report with classTag, methodTag and exception extras. When no receiver
     * matches the action, the loop body never runs, so nothing is logged or sent.
     */
    public static void broadcastWaterfallException(Context context, String classTag, String methodTag, String exception) {
        try {
            Intent i = new Intent("com.cdo.rapporting.waterfall_exceptions");
            // Flag 0 adds no extra match flags. The returned list drives the loop, so the
            // broadcast goes out once per matching receiver.
            List<ResolveInfo> broadCastReceivers = context.getPackageManager().queryBroadcastReceivers(i, 0);
            for (ResolveInfo resolveInfo : broadCastReceivers) {
                // Setting the component makes each send explicit to a single receiver. The one
                // Intent object is reused, so each pass overwrites the component and re-puts the
                // same extra values.
                i.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
                        resolveInfo.activityInfo.name));
                i.putExtra("classTag", classTag);
                i.putExtra("methodTag", methodTag);
                i.putExtra("exception", exception);
                ClogLogger.info(TAG, "broadCastWaterfallChainStatus classTag=" + classTag
                        + ", methodTag=" + methodTag
                        + ", exception=" + exception);
                context.sendBroadcast(i);
            }
        } catch (Exception e) {
            // A failure such as a null Context or a failing query skips any remaining sends and is
            // only printed.
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the exception report, but under its own action and with a "message" extra in
     * place of "exception". The log text is the same as the other waterfall reports.
     */
    public static void broadcastWaterfallFacebookLog(Context context, String classTag, String methodTag, String message) {
        try {
            Intent i = new Intent("com.cdo.rapporting.waterfall_facebook_logs");
            List<ResolveInfo> broadCastReceivers = context.getPackageManager().queryBroadcastReceivers(i, 0);
            for (ResolveInfo resolveInfo : broadCastReceivers) {
                i.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
                        resolveInfo.activityInfo.name));
                i.putExtra("classTag", classTag);
                i.putExtra("methodTag", methodTag);
                i.putExtra("message", message);
                ClogLogger.info(TAG, "broadCastWaterfallChainStatus classTag=" + classTag
                        + ", methodTag=" + methodTag
                        + ", message=" + message);
                context.sendBroadcast(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bare impression broadcast with no extras, sent once per matching receiver.
     */
    public static void broadcastPageImpression(Context context) {
        try {
            Intent i = new Intent("com.cdo.page.impression");
            List<ResolveInfo> broadCastReceivers = context.getPackageManager().queryBroadcastReceivers(i, 0);
            for (ResolveInfo resolveInfo : broadCastReceivers) {
                i.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
                        resolveInfo.activityInfo.name));
                ClogLogger.info(TAG, "broadcastPageImpression");
                context.sendBroadcast(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The "fill" extra comes from adResultSet.d() and "provider" from adResultSet.h().w();
     * isReborn is sent as "reborn". A null adResultSet throws inside the try and is swallowed, so
     * nothing is sent.
     */
    public static void broadcastAdFill(Context context, AdResultSet adResultSet, boolean isReborn) {
        try {
            Intent i = new Intent("com.cdo.ad.impression");
            List<ResolveInfo> broadCastReceivers = context.getPackageManager().queryBroadcastReceivers(i, 0);
            for (ResolveInfo resolveInfo : broadCastReceivers) {
                i.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
                        resolveInfo.activityInfo.name));
                // These calls sit inside the loop, so d() and h().w() are evaluated again for each
                // receiver and once more for the log line.
                i.putExtra("fill", adResultSet.d());
                i.putExtra("provider", adResultSet.h().w());
                i.putExtra("reborn", isReborn);
                ClogLogger.info(TAG, "broadCastAdFill fill=" + adResultSet.d()
                        + ", provider=" + adResultSet.h().w()
                        + ", reborn=" + isReborn);
                context.sendBroadcast(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * impressionName is passed through unchanged under the extra key "time".
     */
    public static void broadcastAdImpressionTime(Context context, String impressionName) {
        try {
            Intent i = new Intent("com.cdo.ad.impression_time");
            List<ResolveInfo> broadCastReceivers = context.getPackageManager().queryBroadcastReceivers(i, 0);
            for (ResolveInfo resolveInfo : broadCastReceivers) {
                i.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
                        resolveInfo.activityInfo.name));
                i.putExtra("time", impressionName);
                ClogLogger.info(TAG, "broadCastAdImpressionTime time=" + impressionName);
                context.sendBroadcast(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape as the other waterfall log broadcasts, under a separate action.
     */
    public static void broadcastWaterfallDfpLog(Context context, String classTag, String methodTag, String message) {
        try {
            Intent i = new Intent("com.cdo.rapporting.waterfall_dfp_logs");
            List<ResolveInfo> broadCastReceivers = context.getPackageManager().queryBroadcastReceivers(i, 0);
            for (ResolveInfo resolveInfo : broadCastReceivers) {
                i.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
                        resolveInfo.activityInfo.name));
                i.putExtra("classTag", classTag);
                i.putExtra("methodTag", methodTag);
                i.putExtra("message", message);
                ClogLogger.info(TAG, "broadCastWaterfallChainStatus classTag=" + classTag
                        + ", methodTag=" + methodTag
                        + ", message=" + message);
                context.sendBroadcast(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameters map to extras in a different order from their position: fileChecksumTime is
     * sent as "sourcetime", scrapTime as "scraptime" and executionTime as "completetime". Unlike
     * the other methods, this one writes no log line.
     */
    public static void broadcastScrap(Context context, ArrayList restrictions, long scrapTime,
                                      long fileChecksumTime,
                                      long executionTime) {
        try {
            Intent i = new Intent("com.cdo.rapporting.scrap");
            List<ResolveInfo> broadCastReceivers = context.getPackageManager().queryBroadcastReceivers(i, 0);
            for (ResolveInfo resolveInfo : broadCastReceivers) {
                i.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
                        resolveInfo.activityInfo.name));
                i.putStringArrayListExtra("error", restrictions);
                i.putExtra("sourcetime", fileChecksumTime);
                i.putExtra("scraptime", scrapTime);
                i.putExtra("completetime", executionTime);
                context.sendBroadcast(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

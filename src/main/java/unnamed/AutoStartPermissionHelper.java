/*
 * Decides whether to ask the user to turn on an app auto-start setting on certain device brands,
 * and builds a dialog that opens the brand's own settings screen. shouldCheckAutoStart gates the
 * prompt using the brand check from isAutoStartManufacture, local and server config flags, a
 * stored shown count and the last call time. buildAutoStartDialog raises that shown count and
 * builds the dialog, so the count in config is the state the two share. The dialog's positive
 * button routes by Build.BRAND to a per-brand opener, which starts an explicit settings component
 * and, for some brands, falls back through alternative components when a start throws.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.calldorado.CalldoradoApplication;
import com.calldorado.configs.Configs;
import com.calldorado.permissions.PermissionCheckActivity;
import com.calldorado.util.CustomizationUtil;

import java.util.List;

public final class AutoStartPermissionHelper {
    private static final String TAG = AutoStartPermissionHelper.class.getSimpleName();
    private static AutoStartPermissionHelper instance = null;
    private AutoStartPermissionHelper(Context context) {

    }

    /**
     * Lazily creates the single helper under the class lock; later calls return it unchanged,
     * whatever context they pass.
     */
    public static AutoStartPermissionHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (AutoStartPermissionHelper.class) {
                if (instance == null) {
                    instance = new AutoStartPermissionHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Opens the process protection screen of the system manager package when it is installed; a
     * failure to start it is only logged.
     */
    private void autoStartHuawei(Activity activity) {
        if (isPackageInstalled(activity, "com.huawei.systemmanager")) {
            try {
                startAutoStartActivity(activity,"com.huawei.systemmanager",
                        "com.huawei.systemmanager.optimize.process.ProtectActivity");


            } catch (Exception e) {
                ClogLogger.debug(TAG, "autoStartHuawei: " + e);
            }
        }


    }

    /**
     * Single-target opener for the security center's auto-start management screen, with no
     * fallback.
     */
    private void autoStartXiaomi(Activity activity) {
        if (isPackageInstalled(activity, "com.miui.securitycenter")) {
            try {
                startAutoStartActivity(activity,"com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity");


            } catch (Exception e) {
                ClogLogger.debug(TAG, "autoStartXiaomi: " + e);
            }
        }
    }

    /**
     * Runs if either settings package is installed, then tries three components in order, each one
     * only after the previous start threw; this works because startAutoStartActivity rethrows. If
     * all three throw, only stack traces are printed and the method returns normally.
     */
    private void autoStartOppo(Activity activity) {
        if (isPackageInstalled(activity, "com.coloros.safecenter") || isPackageInstalled(activity, "com.oppo.safe")) {
            try {
                startAutoStartActivity(
                        activity,
                        "com.coloros.safecenter",
                        "com.coloros.safecenter.permission.startup.StartupAppListActivity");
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    startAutoStartActivity(
                            activity,
                            "com.oppo.safe",
                            "com.oppo.safe.permission.startup.StartupAppListActivity");
                } catch (Exception e1) {
                    e1.printStackTrace();
                    try {
                        startAutoStartActivity(
                                activity,
                                "com.coloros.safecenter",
                                "com.coloros.safecenter.startupapp.StartupAppListActivity");
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }

            }

        }
    }

    /**
     * Same three-step fallback as autoStartOppo across its two packages, ending with another
     * screen in the first package.
     */
    private void autoStartVivo(Activity activity) {
        if (isPackageInstalled(activity, "com.iqoo.secure") || isPackageInstalled(activity, "com.vivo.permissionmanager")) {


            try {
                startAutoStartActivity(
                        activity,
                        "com.iqoo.secure",
                        "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity");


            } catch (Exception e) {
                e.printStackTrace();

                try {
                    startAutoStartActivity(
                            activity,
                            "com.vivo.permissionmanager",
                            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");


                } catch (Exception e1) {
                    e1.printStackTrace();

                    try {
                        startAutoStartActivity(
                                activity,
                                "com.iqoo.secure",
                                "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager");

                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }

                }

            }

        }
    }

    /**
     * Opens the same component as autoStartHuawei, but prints a stack trace on failure instead of
     * logging it.
     */
    private void autoStartHonor(Activity activity) {
        if (isPackageInstalled(activity, "com.huawei.systemmanager")) {
            try {
                startAutoStartActivity(
                        activity,
                        "com.huawei.systemmanager",
                        "com.huawei.systemmanager.optimize.process.ProtectActivity");


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the auto-boot management screen of its settings package, with no fallback.
     */
    private void autoStartLetv(Activity activity) {
        if (isPackageInstalled(activity, "com.letv.android.letvsafe")) {
            try {
                startAutoStartActivity(
                        activity,
                        "com.letv.android.letvsafe",
                        "com.letv.android.letvsafe.AutobootManageActivity");


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only when isAutoStartManufacture passes and both the local check flag and the server
     * permission flag are set, and then either nothing has been shown yet or the repeat rules
     * pass. It reads the shown count but never raises it; buildAutoStartDialog does that. Any
     * exception, such as a null repeat value reaching compareTo, gives false.
     */
    public static boolean shouldCheckAutoStart(Context mContext) {
        boolean retval = false;
        try {
             Configs configs = CalldoradoApplication.getInstance(mContext).getConfigs();
            retval = isAutoStartManufacture(mContext)
                    && configs.getAutoStartConfig().isAutoStartCheckEnabled()
                    && configs.getServerConfig().isAutoStartAllowed();


            if (retval) {
                ClogLogger.info(TAG, "shouldCheckAutoStart: Last call detected " + (
                        System.currentTimeMillis() - configs.getAutoStartConfig().getLastCallTime()) + "milli seconds ago");
                // While the count is zero, every call stamps the first-shown time again, so that
                // time keeps moving until buildAutoStartDialog raises the count.
                if (configs.getAutoStartConfig().getAutoStartShownCount() == 0) {
                    retval = true;
                    configs.getAutoStartConfig().setAutoStartFirstShownTime(System.currentTimeMillis());
                    ClogLogger.info(TAG, "shouldCheckAutoStart: We should show autostart activity on first time");
                } else {
                    // Show again at most 5 times, and only when the last call is more than 48 hours ago
                    if (configs.getAutoStartConfig().getAutoStartShownCount() < 5 && (System.currentTimeMillis() - configs.getAutoStartConfig().getLastCallTime()) > 172_800_000
                            &&(configs.getServerConfig().isAutoStartRepeatEnabled() && "0".compareTo(configs.getServerConfig().getAutoStartRepeatValue()) != 0)) {
                        // Example: count 3, last call 50 hours ago (180,000,000 ms, above
                        // 172,800,000), repeat flag on and repeat value "2" give true; a repeat
                        // value of exactly "0" blocks repeats even with the flag on.
                        retval = true;
                        ClogLogger.info(TAG, "shouldCheckAutoStart: We should show autostart activity on timeout");
                    } else {
                        retval = false;
                        ClogLogger.info(TAG, "shouldCheckAutoStart: We should NOT show autostart activity2");
                    }
                }
            } else {
                // Each logged flag is true when that gate failed; the permission value is only
                // logged and takes no part in the decision.
                ClogLogger.info(TAG, "shouldCheckAutoStart: We should NOT show autostart activity1: "
                        + !isAutoStartManufacture(mContext) + ", "
                        + !configs.getAutoStartConfig().isAutoStartCheckEnabled() + ", "
                        + !configs.getServerConfig().isAutoStartAllowed() + ", "
                        + !PermissionChecker.isPermissionGranted(mContext, Manifest.permission.READ_PHONE_STATE));
            }
        } catch (Exception e) {
            retval = false;
        }
        return
                retval;
    }

    /**
     * Matches the lower-cased brand against six supported brands, each of which needs its settings
     * package installed; the two brands that share the system manager package qualify only below
     * major version 7. The major version is the text before the first dot of the release, so
     * "8.1.0" gives 8 and "10" gives 10; a non-numeric release throws, is logged, and yields
     * false.
     */
    public static boolean isAutoStartManufacture(Context mContext) {
        boolean retval = false;
        try {
            String manufacturer = Build.BRAND.toLowerCase();
            int androidVer = Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0]);
            ClogLogger.debug(TAG, "Android version: " + androidVer);

            if (
                    (manufacturer.equals("letv") && isPackageInstalled(mContext, "com.letv.android.letvsafe"))
                            || (manufacturer.equals("oppo") && isPackageInstalled(mContext, "com.coloros.safecenter"))
                            || (manufacturer.equals("vivo") && isPackageInstalled(mContext, "com.iqoo.secure"))
                            || (manufacturer.equals("xiaomi") && isPackageInstalled(mContext, "com.miui.securitycenter"))
                            || (manufacturer.equals("honor") && isPackageInstalled(mContext, "com.huawei.systemmanager") && androidVer < 7)
                            || (manufacturer.equals("huawei") && isPackageInstalled(mContext, "com.huawei.systemmanager") && androidVer < 7)) {
                retval = true;

            } else {
                retval = false;
            }
        } catch (Exception e) {
            ClogLogger.debug(TAG, "isAutoStartManufacture: " + e);
        }
        return retval;

    }

    /**
     * The first switch keeps the brand only if it is one of the six supported ones, so any other
     * brand reaches the generic message. Two brands share the generic text and the two system
     * manager brands share one text. If anything in the lookup throws, a fixed English sentence is
     * returned.
     */
    private String getAutoStartMessage(Activity activity) {

        try {
            String intendingManufacturer = "";
            String recievedManufacturer = Build.BRAND.toLowerCase();

           switch (recievedManufacturer) {
                case "letv":
                    intendingManufacturer = "letv";
                    break;
                case "oppo":
                    intendingManufacturer = "oppo";
                    break;
                case "vivo":
                    intendingManufacturer = "vivo";
                    break;
              case "honor":
                    intendingManufacturer = "honor";
                    break;
                case "huawei":
                    intendingManufacturer = "huawei";
                    break;
                case "xiaomi":
                    intendingManufacturer = "xiaomi";
                    break;
            }

            switch (intendingManufacturer) {
                case "xiaomi":
                    return  LocalizedStrings.getInstance(activity).autoStartMessage;
                case "vivo":
                    return  LocalizedStrings.getInstance(activity).autoStartMessage;
                case "oppo":
                    return  LocalizedStrings.getInstance(activity).autoStartMessageOppo;
                case "honor":
                    return  LocalizedStrings.getInstance(activity).autoStartMessageHuawei;
                case "letv":
                    return  LocalizedStrings.getInstance(activity).autoStartMessageLetv;
                case "huawei":
                    return  LocalizedStrings.getInstance(activity).autoStartMessageHuawei;
            }
            return LocalizedStrings.getInstance(activity).autoStartMessage;


        } catch (Exception e) {
            return "One last thing! Please scroll down to this app and enable \u201cAutostart\u201d in settings, for the app to run perfectly.";
        }

    }


    /**
     * Routes by lower-cased brand to one opener and does nothing for brands not listed; the two
     * system manager brands are routed only below version 7.0, matching isAutoStartManufacture.
     */
    private void getAutoStartPermission(Activity activity) {

        ClogLogger.debug(TAG, "getAutoStartPermission: "+Build.VERSION.RELEASE);
        String manufacturer = Build.BRAND.toLowerCase();

        double androidVer = 0.0;
        // Parses the first two characters as the version: "10" gives 10.0, "8.1" gives "8." and so
        // 8.0, and a one-character release such as "9" is parsed whole.
        if(Build.VERSION.RELEASE.length()>1) {
            String androidVers = Build.VERSION.RELEASE.substring(0, 2);
            androidVer = Double.parseDouble(androidVers);
        }else {
             androidVer =  Double.parseDouble(Build.VERSION.RELEASE);
        }

        switch (manufacturer) {
            case "xiaomi":
                autoStartXiaomi(activity);
                break;
            case "vivo":
                autoStartVivo(activity);
                break;
            case "oppo":
                autoStartOppo(activity);
                break;
            case "honor":
                if(androidVer < 7.0) {
                    autoStartHonor(activity);
                }
                break;
            case "letv":
                autoStartLetv(activity);
                break;
            case "huawei":
                if(androidVer < 7.0) {
                    autoStartHuawei(activity);
                }

                break;
        }
    }

    /**
     * Builds a non-cancelable dialog with the brand message and a button label. The positive
     * button opens settings and then dismisses; the negative button dismisses and notifies the
     * activity, which must therefore be a PermissionCheckActivity or the cast fails.
     */
    private Dialog createAutoStartDialog(Activity activity) {
        ClogLogger.debug(TAG, "requesting AutoStart permission");
        Dialog dialog = CustomizationUtil.createMaterialDialog(
                activity,
                null,
                getAutoStartMessage(activity),
                LocalizedStrings.getInstance(activity).autoStartButtonText,
                null,
                new CustomizationUtil.MaterialDialogListener() {
                    @Override
                    public void onPositive(Dialog dialogCustom) {
                        getAutoStartPermission(activity);
                        dialogCustom.dismiss();
                    }

                    @Override
                    public void onNegative(Dialog dialog) {
                        ClogLogger.debug(TAG, "callback no on delete info dialog  = cancel");
                        dialog.dismiss();
                        ((PermissionCheckActivity)activity).onAutoStartDialogCancelled();

                    }
                });

        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Starts the explicit component for a result with a fixed request code; any exception is
     * printed and rethrown so the brand openers can move on to their next fallback.
     */
    private void startAutoStartActivity(Activity activity, String packageName, String className)
    {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, className));
            activity.startActivityForResult(intent, 154366743);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Exact-name linear scan over a freshly fetched list of all installed applications, repeated
     * on every call.
     */
    private static boolean isPackageInstalled(Context context, String packagename) {
        List<ApplicationInfo> infos = context.getPackageManager().getInstalledApplications(0);

        for (ApplicationInfo info : infos) {
            if (info.packageName.equals(packagename))
                return true;
        }

        return false;
    }

    /**
     * Raises the stored shown count before building, so it counts dialogs built rather than
     * answered; shouldCheckAutoStart uses it to tell the first showing from repeats and to cap
     * them. Returns null if anything throws, possibly after the count was already raised.
     */
    public Dialog buildAutoStartDialog(Activity activity) {
        try {

            Configs configs = CalldoradoApplication.getInstance(activity).getConfigs();

            int trackNr = configs.getAutoStartConfig().getAutoStartShownCount();
            configs.getAutoStartConfig().setAutoStartShownCount(trackNr+1);

            return createAutoStartDialog(activity);

        } catch (Exception e) {
            ClogLogger.debug(TAG, "buildCorrectNeedAutoStartPermissionDialog: " + e);

        }
        return null;
    }

}

/*
 * Static helpers for Android permissions. They check whether a permission is granted at runtime,
 * whether the app's manifest requests it, and whether overlay drawing is allowed, and they add
 * related permissions to a list. Grant checks go through the AndroidX checker and log the result.
 * Manifest checks read the requested permissions from the app's package info.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;

public abstract class PermissionChecker
{
    private static final String tag = "Eg0";

    public static boolean isPermissionGranted(Context context, String permission)
    {
        // A status of 0 also results when the AndroidX class is absent at runtime, so that case
        // counts as granted.
        int permissionStatus = getPermissionStatus(context, permission);
        if (permissionStatus == PackageManager.PERMISSION_GRANTED)
        {
            ClogLogger.info(tag, "GRANTED " + permission);
            return true;
        }
        else
        {
            ClogLogger.error(tag, "DENIED " + permission);
            return false;
        }
    }

    /**
     * Only checks that coarse or fine location is declared in the manifest, not that either one
     * was granted.
     */
    public static boolean hasLocationPermission(Context context)
    {
        return isPermissionRequested(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) || isPermissionRequested(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean isPermissionRequested(Context context, String permission)
    {
        PackageInfo info = null;
        try
        {
            info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_PERMISSIONS
            );
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        // A NameNotFoundException leaves info null, and an app that declares no permissions has a
        // null array. Both cases return false.
        if (info != null && info.requestedPermissions != null)
        {
            for (String p : info.requestedPermissions)
            {
                // The match is exact and case-sensitive on the full permission name.
                if (p.equals(permission))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param context
     * @param permission Permission string constant
     * @return 0 if permission is granted or the check is unavailable, a negative value if not
     */
    public static int getPermissionStatus(Context context, String permission)
    {
        int hasPerm = 0;
        try
        {
            hasPerm = androidx.core.content.PermissionChecker.checkSelfPermission(context, permission);

        }
        catch (NoClassDefFoundError e)
        {

        }
        return hasPerm;
    }

    /**
     * Changes the list in place. Only READ_CALL_LOG is checked before adding; the other
     * permissions are appended even if already present. For example, [READ_PHONE_STATE] on API 26
     * or later becomes [READ_PHONE_STATE, CALL_PHONE, ANSWER_PHONE_CALLS, READ_CALL_LOG].
     */
    public static void addImpliedPermissions(ArrayList<String> list)
    {

        if (list.contains(android.Manifest.permission.READ_PHONE_STATE))
        {
            list.add(android.Manifest.permission.CALL_PHONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                list.add(android.Manifest.permission.ANSWER_PHONE_CALLS);
            }
            if (!list.contains(android.Manifest.permission.READ_CALL_LOG))
            {
                list.add(android.Manifest.permission.READ_CALL_LOG);
            }
        }

        if (list.contains(android.Manifest.permission.WRITE_CONTACTS))
        {
            list.add(android.Manifest.permission.READ_CONTACTS);
        }
        if (list.contains(android.Manifest.permission.ACCESS_COARSE_LOCATION))
        {
            list.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }


    /**
     * Any exception, or a missing method on API levels that lack Settings.canDrawOverlays, yields
     * false.
     */
    public static boolean canDrawOverlays(Context context)
    {
        boolean isGranted = false;

        try
        {
            isGranted = Settings.canDrawOverlays(context);
        }
        catch (Exception e)
        {

        }
        catch (NoSuchMethodError e)
        {

        }

        return isGranted;
    }
}

/*
 * Shows a non-cancellable alert that explains one runtime permission and offers a Settings button
 * and a Cancel button. newInstance stores the permission id and a permanently-denied flag in the
 * arguments and puts the caller's callback in a static field. When the fragment is restored from
 * saved state, onCreate points that field at the parent fragment or activity if it implements the
 * callback. onCreateDialog builds the message from the system's label and description for the
 * permission, and the button handlers forward clicks to the static callback, or record a
 * NullPointerException to Crashlytics when none is set.
 */
package com.zenrelix.voicerecorder.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.zenrelix.voicerecorder.App;
import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.util.Crashlytics;

import java.util.Locale;

public class PermissionsDialogFragment extends DialogFragment {


    /**
     * Static, so it survives fragment recreation but is shared by every instance; the newest
     * newInstance call wins. A host that is recreated and implements the callback takes its place.
     */
    static private IPermissionAlertDialog permissionCallback;

    public PermissionsDialogFragment() {
    }

    /**
     * The Settings button's handler; the dialog and which arguments are not used, and the callback
     * is reached through the static field rather than through this instance.
     */
    private static void handlePositiveClick(DialogInterface dialog, final int which) {
        if (permissionCallback != null) {
            permissionCallback.onPermissionConfirmed();
        } else {
            Crashlytics.recordException(new NullPointerException("dialogCallback is null"));
        }
    }

    private static void handleNegativeClick(DialogInterface dialog, final int which) {
        if (permissionCallback != null) {
            permissionCallback.onPermissionCancelled();
        } else {
            Crashlytics.recordException(new NullPointerException("dialogCallback is null"));
        }
    }

    /**
     * permanentlyDenied is unboxed by putBoolean, so it must not be null or a NullPointerException
     * is thrown here.
     */
    public static PermissionsDialogFragment newInstance(final String permId, IPermissionAlertDialog permissionCallback, Boolean permanentlyDenied) {
        PermissionsDialogFragment f = new PermissionsDialogFragment();
        Bundle args = new Bundle();
        args.putString("permission", permId);
        args.putBoolean("denied", permanentlyDenied);
        f.setArguments(args);
        PermissionsDialogFragment.permissionCallback = permissionCallback;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A parent fragment takes precedence over the activity as the callback host.
        Object host = getParentFragment() != null ? getParentFragment() : getActivity();
        // The callback is replaced only on recreation, when savedInstanceState is non-null; on
        // first creation the one passed to newInstance is kept.
        if (savedInstanceState != null && host instanceof IPermissionAlertDialog) {
            permissionCallback = (IPermissionAlertDialog) host;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String permId = getArguments().getString("permission");
        // Defaults to false when the key is missing, so the permission's own description is shown.
        final Boolean permanentlyDenied = getArguments().getBoolean("denied", false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlgInfo);

        PackageManager pm = App.getInstance().getPackageManager();
        PermissionInfo permInfo = null;

        try {
            // On NameNotFoundException permInfo stays null, and the permission id is shown in
            // place of the label.
            permInfo = pm.getPermissionInfo(permId, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The heading is the label, or the raw id if the lookup failed, upper-cased in the default
        // locale; a label of "record audio" gives "RECORD AUDIO" followed by a blank line.
        String message = (permInfo != null ? permInfo.loadLabel(pm).toString() : permId).toUpperCase(Locale.getDefault()) + "\n\n";
        // If the permission is not permanently denied, the system description is appended (nothing
        // if the lookup failed); otherwise the app's perm_denied text is appended.
        if (!permanentlyDenied) {
            message = message + (permInfo != null ? permInfo.loadDescription(pm).toString() : "");
        } else {
            message = message + App.getInstance().getString(R.string.perm_denied);
        }

        builder.setCancelable(false);
        builder.setMessage(message);
        // The fragment is also made non-cancellable, so back presses and outside touches do not
        // close it and only the two buttons end the dialog.
        setCancelable(false);
        AlertDialog dialog = builder
                .setPositiveButton(R.string.settings, (dialog1, which) -> handlePositiveClick(dialog1, which))
                .setNegativeButton(android.R.string.cancel, (dialog12, which) -> handleNegativeClick(dialog12, which)).create();
        // Requests sticky immersive mode with the navigation bar hidden and clears
        // FLAG_NOT_FOCUSABLE so the dialog can take focus; any Throwable, such as one from a null
        // window, is ignored and the dialog is returned without these settings.
        try {
            dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } catch (Throwable ignored) {}
        return dialog;
    }
}

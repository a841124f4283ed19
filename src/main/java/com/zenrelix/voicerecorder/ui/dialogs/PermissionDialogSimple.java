/*
 * Builds a non-cancelable dialog that explains one permission, using the system's label and
 * description for the permission name, and routes the grant or cancel button to the host.
 * newInstance stores the name in the arguments. onCreateDialog looks the name up through the app's
 * PackageManager. Each button resolves the host at click time rather than holding a reference.
 */
package com.zenrelix.voicerecorder.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zenrelix.voicerecorder.App;
import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.util.Crashlytics;

/**
 * Shows one system permission's label and description before asking. The host (the fragment
 * that shows it as a child, else the activity) must implement IPermissionAlertDialog.
 */
public class PermissionDialogSimple extends DialogFragment {

    public static PermissionDialogSimple newInstance(String permission) {
        PermissionDialogSimple fragment = new PermissionDialogSimple();
        Bundle args = new Bundle();
        args.putString("permission", permission);
        fragment.setArguments(args);
        return fragment;
    }

    private IPermissionAlertDialog host() {
        // A parent fragment takes precedence over the activity; if the chosen host doesn't
        // implement IPermissionAlertDialog, the cast throws, and the click handlers catch that.
        return (IPermissionAlertDialog) (getParentFragment() != null ? getParentFragment() : getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String permissionName = getArguments().getString("permission");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        getActivity().getLayoutInflater();

        builder.setTitle(R.string.dialog_permission_request_title);

        PackageManager pm = App.getInstance().getPackageManager();
        PermissionInfo pi = null;
        String msg;
        try {
            // An unknown name throws NameNotFoundException and leaves pi null, so the message is
            // just the name; e.g. "x.y.UNKNOWN" shows exactly that string.
            pi = pm.getPermissionInfo(permissionName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Message layout: label in upper case, a blank line, then the description; an unknown
        // permission shows its bare name instead.
        if (pi == null) {
            msg = permissionName;
        } else {
            msg = pi.loadLabel(pm).toString().toUpperCase() + "\n\n";
            msg += pi.loadDescription(pm).toString();
        }

        // Both the builder and the fragment are marked non-cancelable, so back press and outside
        // taps leave the dialog open until a button is chosen.
        builder.setCancelable(false);
        builder.setMessage(msg);

        setCancelable(false);


        builder
                .setPositiveButton(R.string.grant_permission,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any exception from the host callback, including a failed cast in
                                // host(), is recorded through Crashlytics instead of crashing; the
                                // alert dialog still dismisses after the click.
                                try {
                                    host().onPermissionConfirmed();
                                } catch (Exception e) {
                                    Crashlytics.recordException(e);
                                }
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Handled the same way as the grant button: a failure is recorded
                                // and not rethrown.
                                try {
                                    host()
                                            .onPermissionCancelled();
                                } catch (Exception e) {
                                    Crashlytics.recordException(e);
                                }
                            }
                        });

        return builder.create();
    }
}

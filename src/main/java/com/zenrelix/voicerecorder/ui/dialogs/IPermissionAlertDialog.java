/*
 * Host callbacks for PermissionDialogSimple's grant and cancel buttons.
 */
package com.zenrelix.voicerecorder.ui.dialogs;

public interface IPermissionAlertDialog {
    void onPermissionConfirmed();
    void onPermissionCancelled();
}

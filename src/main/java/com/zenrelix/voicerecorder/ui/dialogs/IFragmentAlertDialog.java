/*
 * Host callbacks for AlertDialogFragment's OK and Cancel buttons.
 */
package com.zenrelix.voicerecorder.ui.dialogs;

public interface IFragmentAlertDialog {
    void onPositiveClicked();
    void onNegativeClicked();
}

package com.zenrelix.voicerecorder.wizard;

/**
 * The wizard's name for the permission dialog host; it carries the grant and cancel clicks of
 * ui.dialogs.IPermissionAlertDialog.
 */
public interface IPermissionAlertDialog extends com.zenrelix.voicerecorder.ui.dialogs.IPermissionAlertDialog {
}

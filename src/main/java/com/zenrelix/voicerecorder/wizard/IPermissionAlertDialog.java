package com.zenrelix.voicerecorder.wizard;

/**
 * Marker interface with no methods; implementing it adds no obligations.
 */
public interface IPermissionAlertDialog {
}

/*
 * PermissionsFragment calls this once every permission it checks, including overlay drawing on
 * Android 10+, is granted.
 */
package com.zenrelix.voicerecorder.ui;

public interface IPermissionsGranted {
    void onPermissionsGranted();
}

/*
 * Names the two cloud services a user can pick for syncing.
 */
package com.zenrelix.voicerecorder;

public enum SyncProvider {
    GOOGLE_DRIVE,
    DROPBOX
}

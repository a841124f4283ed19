/*
 * Two cloud targets; their toString values are compared with the provider preference.
 */
package com.zenrelix.voicerecorder.files;

public enum SyncProvider {GOOGLE_DRIVE, DROPBOX}

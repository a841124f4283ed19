/*
 * Holds one queued Drive upload: its file, path text and read time.
 */
package com.zenrelix.voicerecorder.googledrive;

import java.io.File;

class GoogleDriveData {
    File file;
    String path;
    long timestamp;
}

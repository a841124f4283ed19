/*
 * Declares an empty interface with no methods to implement.
 */
package com.zenrelix.voicerecorder.files;

public interface DriveHelperListener {
}

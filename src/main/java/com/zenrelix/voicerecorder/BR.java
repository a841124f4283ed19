/*
 * Empty class in the app package, with no fields or methods.
 */
package com.zenrelix.voicerecorder;

public class BR {
}

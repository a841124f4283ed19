/*
 * Keeps a static log level and three flags derived from it; the initial flags match level 3.
 */
package com.zenrelix.voicerecorder.util;

public class LogConfig {

	public static int defaultLevel = 2;
	public static int level = 3;
	public static boolean logEnabled = true;
	public static boolean debugEnabled = true;
	public static boolean verboseEnabled = true;

	public static void setLevel(int level) {
		LogConfig.level = level;
		logEnabled = level > 0;
		debugEnabled = level > 1;
		verboseEnabled = level > 2;
	}

}

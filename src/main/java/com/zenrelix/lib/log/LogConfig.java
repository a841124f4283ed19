/*
 * Keeps one process-wide log level and three flags derived from it by threshold comparison.
 */
package com.zenrelix.lib.log;

public class LogConfig {
    public static int LOGLEVEL;
    public static boolean WARN;
    public static boolean INFO;
    public static boolean DEBUG;
    public static int DEBUG_LOGLEVEL = 3;
    public static int INFO_LOGLEVEL = 2;
    public static int WARN_LOGLEVEL = 1;
    public static int ERROR_LOGLEVEL = 0;


    static {
        LOGLEVEL = 3;
        WARN = LOGLEVEL > 0;
        INFO = LOGLEVEL > 1;
        DEBUG = LOGLEVEL > 2;
    }


    /**
     * Sets log level for logs.
     */
    public static void setLogLevel(int logLevel) {
        // The flags must be recomputed here; for example, level 1 gives WARN true and INFO and
        // DEBUG false.
        LOGLEVEL = logLevel;
        WARN = LOGLEVEL > 0;
        INFO = LOGLEVEL > 1;
        DEBUG = LOGLEVEL > 2;
    }
}

package com.kochava.tracker.log;

/**
 * Stand-in for Kochava Tracker's log levels (com.kochava.tracker is not served), as the app sets
 * them.
 */
public enum LogLevel {
    INFO
}

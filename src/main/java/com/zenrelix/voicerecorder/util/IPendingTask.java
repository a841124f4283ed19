/*
 * Callback that NotificationHandler calls with each message's what, arg1 and arg2.
 */
package com.zenrelix.voicerecorder.util;

public interface IPendingTask {
	public void onTaskUpdate(int code, int value1, int value2);
}

/*
 * Reports a pending task's result together with its operation and index.
 */
package com.zenrelix.voicerecorder;

public  interface IPendingTask {
	public  void onPendingTaskStatus(int result, int operation, int index);
}

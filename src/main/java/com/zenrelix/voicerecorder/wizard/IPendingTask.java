package com.zenrelix.voicerecorder.wizard;

/**
 * Interface for passing data to the Wizard Activity
 */
public interface IPendingTask {
    /**
     * Receives the values of a message delivered through NotificationHandler
     * @param action the message's what value
     * @param result the message's arg1 value
     * @param extraData the message's arg2 value
     */
    void onPendingResult(int action, int result, int extraData);
}

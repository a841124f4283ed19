/*
 * Handler that forwards each message's what, arg1 and arg2 to an IPendingTask held by weak
 * reference, and drops messages once the task has been garbage-collected.
 */
package com.zenrelix.voicerecorder.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class NotificationHandler extends Handler {

    private final WeakReference taskRef;

    public NotificationHandler(IPendingTask task) {
        taskRef = new WeakReference(task);
    }

    @Override
    public void handleMessage(Message msg) {
        if(taskRef.get()!=null) {
            ((IPendingTask)taskRef.get()).onTaskUpdate(msg.what, msg.arg1, msg.arg2);
        }
    }
}

/*
 * Handler that forwards each message's what, arg1 and arg2 to an IPendingTask. The task is held
 * only through a weak reference, so the handler does not keep it reachable, and messages that
 * arrive after it is collected are dropped.
 */
package com.zenrelix.voicerecorder.wizard;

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
        Object task = null;
        if (taskRef != null) {
            task = taskRef.get();
        }
        if (task != null) {
            ((IPendingTask)task).onPendingResult(msg.what, msg.arg1, msg.arg2);
        }
    }
}

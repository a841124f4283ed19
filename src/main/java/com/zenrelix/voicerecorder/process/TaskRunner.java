/*
 * Runs work on one background thread in submission order. For executeAsync, it posts the
 * Callable's result to the callback on the main thread. A Callable that throws is only logged, so
 * its callback never runs.
 */
package com.zenrelix.voicerecorder.process;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TaskRunner {
    /**
     * A single thread means tasks never overlap and run strictly one after another.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
    public void executeAsync(Callable callable, Callback callback) {
        executor.execute(() -> runAndDeliver(callable, callback));
    }
    private void runAndDeliver(Callable callable, Callback callback) {
        try {
            Object result = callable.call();
            // A null result is still posted and delivered to the callback.
            mainHandler.post(() -> deliverResult(callback, result));
        } catch (Exception e) {
            Log.e("TaskRunner", "executeAsync", e);
        }
    }
    private static void deliverResult(Callback callback, Object resultValue) {
        callback.onResult(resultValue);
    }

    public interface Callback<R> {
        void onResult(Object value);
    }
}

/*
 * Deletes one Dropbox path on a background thread and reports the outcome on the main thread
 * through Callback. doInBackground stores any exception in lastError and returns null.
 * onPostExecute then calls onError with that exception, or onError(null) if delete returned null
 * without throwing, or onSuccess otherwise.
 */
package com.zenrelix.voicerecorder.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;

/**
 * Task to delete a file in user's Dropbox.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Metadata> {

    private final Context context;
    private final DbxClientV2 client;
    private final Callback callback;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask runs these two steps
     * one after the other.
     */
    private Exception lastError;

    public interface Callback {
        void onSuccess();

        void onError(Exception e);
    }

    public DeleteFileTask(Context context, DbxClientV2 client, Callback callback) {
        this.context = context;
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected Metadata doInBackground(String... params) {
        String filePath = params[0];

        try {
            return client.files().delete(filePath);
        } catch (Exception e) {
            lastError = e;
            e.printStackTrace();

            return null;
        }
    }

    @Override
    protected void onPostExecute(Metadata result) {
        super.onPostExecute(result);

        if (callback == null) {
            return;
        }

        if (lastError != null) {
            callback.onError(lastError);
        } else if (result == null) {
            callback.onError(null);
        } else {
            callback.onSuccess();
        }
    }
}

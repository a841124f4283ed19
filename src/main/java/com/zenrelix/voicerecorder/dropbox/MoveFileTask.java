/*
 * Moves or renames one Dropbox path on a background thread, taking the old path from params[0] and
 * the new path from params[1]. It reports on the main thread through Callback: onError with the
 * caught exception, onError(null) if move returned null, and onSuccess otherwise.
 */
package com.zenrelix.voicerecorder.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;

/**
 * Task to move a file in user's Dropbox.
 */
public class MoveFileTask extends AsyncTask<String, Void, Metadata> {

    private final Context context;
    private final DbxClientV2 client;
    private final Callback callback;
    private Exception lastError;

    public interface Callback {
        void onSuccess();

        void onError(Exception e);
    }

    public MoveFileTask(Context context, DbxClientV2 client, Callback callback) {
        this.context = context;
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected Metadata doInBackground(String... params) {
        String oldFilePath = params[0];
        // With fewer than two params, this line throws before the try, so no callback is called.
        String newFilePath = params[1];

        try {
            return client.files().move(oldFilePath, newFilePath);
        } catch (Exception e) {
            lastError = e;
            e.printStackTrace();

            return null;
        }
    }

    @Override
    protected void onPostExecute(Metadata result) {
        super.onPostExecute(result);

        // With no callback the result is dropped.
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

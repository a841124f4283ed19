/*
 * Saves the given recording in the background and returns what save() returns, or 0 when the
 * recording passed is null.
 */
package com.zenrelix.voicerecorder.dbtasks;

import android.os.AsyncTask;

import com.zenrelix.voicerecorder.dbmodel.Recordings;

public class RecordingsSaveTask extends AsyncTask<Recordings, Void, Long> {

    @Override
    protected Long doInBackground(Recordings... params) {
        Recordings recordings = params[0];
        if (recordings != null) {
            return recordings.save();
        } else {
            return (long) 0;
        }
    }


}

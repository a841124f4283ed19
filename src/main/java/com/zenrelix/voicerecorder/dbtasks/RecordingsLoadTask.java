/*
 * Looks up, off the main thread, the stored recording whose file_name column equals params[0], and
 * returns the first match, or null when the query finds none.
 */
package com.zenrelix.voicerecorder.dbtasks;

import android.os.AsyncTask;

import com.zenrelix.voicerecorder.dbmodel.Recordings;

import java.util.List;

public class RecordingsLoadTask extends AsyncTask<String, Void, Recordings> {

    @Override
    protected Recordings doInBackground(String... params) {
        String filename = params[0];
        List<Recordings> recordingsList = Recordings.find(Recordings.class, "file_name = ?", filename);
        if ((recordingsList==null) || (recordingsList.size()==0)) {
            return null;
        }
        // If several rows share the name, only the first row the query returns is used.
        Recordings recordings = recordingsList.get(0);
        return recordings;

    }


}

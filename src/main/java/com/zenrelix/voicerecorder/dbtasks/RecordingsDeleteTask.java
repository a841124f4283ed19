/*
 * Deletes, off the main thread, the first stored recording whose file_name column equals
 * params[0], and returns that row's sync status, or -1 when no row matches.
 */
package com.zenrelix.voicerecorder.dbtasks;

import android.os.AsyncTask;

import com.zenrelix.voicerecorder.dbmodel.Recordings;

import java.util.List;

public class RecordingsDeleteTask extends AsyncTask<String, Void, Integer> {

    @Override
    protected Integer doInBackground(String... params) {
        String filename = params[0];
        List<Recordings> recordingsList = Recordings.find(Recordings.class, "file_name = ?", filename);
        if ((recordingsList==null) || (recordingsList.size()==0)) {
            return -1;
        }
        Recordings recordings = recordingsList.get(0);
        if (recordings == null) {
            return -1;
        }

        // The status is read before delete() so the caller still gets it once the row is gone.
        int syncStatus = recordings.getSyncStatus();
        recordings.delete();
        return syncStatus;
    }


}

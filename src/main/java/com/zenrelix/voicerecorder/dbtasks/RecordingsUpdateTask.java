/*
 * Finds the stored recording whose file_name equals params[0], changes one group of its fields,
 * saves it, and returns save()'s result. The constructor used decides which group changes. It
 * returns 0 when no row matches or no branch applies.
 */
package com.zenrelix.voicerecorder.dbtasks;

import android.os.AsyncTask;

import com.zenrelix.voicerecorder.dbmodel.Recordings;

import java.util.List;

public class RecordingsUpdateTask extends AsyncTask<String, Void, Long> {
    private String fullPath = null;
    private String note = null;
    private String fileName = null;
    /**
     * The value -1 in the int fields, and null in the String fields, marks a field as not set.
     */
    private int favorite = -1;
    private int syncStatus = -1;

    public RecordingsUpdateTask(String note) {
        this.note = note;
    }

    public RecordingsUpdateTask(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    /**
     * The filename argument becomes the new full path here; the row itself is found by params[0].
     */
    public RecordingsUpdateTask(String filename, int favorite) {
        this.fullPath = filename;
        this.favorite = favorite;
    }

    /**
     * The filename argument becomes the new file name, and oldFilePath becomes the new full path.
     */
    public RecordingsUpdateTask(String filename, String oldFilePath) {
        this.fileName = filename;
        this.fullPath = oldFilePath;
    }

    @Override
    protected Long doInBackground(String... params) {
        String filename = params[0];
        List<Recordings> recordingsList = Recordings.find(Recordings.class, "file_name = ?", filename);
        if ((recordingsList == null) || (recordingsList.size() == 0)) {
            return (long) 0;
        }
        Recordings recordings = recordingsList.get(0);
        // The branches are tried in order and only the first that applies runs. For example, a
        // task built with ("/a/b", 1) has a null note and syncStatus -1, so it skips the first two
        // branches and sets the full path and favorite.
        if (recordings != null && note != null) {
            recordings.setNote(note);
            return recordings.save();
        } else if (recordings != null && syncStatus != -1) {
            recordings.setSyncStatus(syncStatus);
            return recordings.save();
        } else if (recordings != null && fullPath != null && favorite != -1) {
            recordings.setFullPath(fullPath);
            recordings.setFavorite(favorite);
            return recordings.save();
        } else if (recordings != null && fileName != null && fullPath != null) {
            recordings.setFileName(fileName);
            recordings.setFullPath(fullPath);
            return recordings.save();
        }
        return (long) 0;
    }


}

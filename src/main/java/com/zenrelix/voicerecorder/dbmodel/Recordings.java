/*
 * A Sugar ORM entity mapped to the "recordings" table, one row per recording, holding its date
 * parts, favorite flag, note, path, unique file name and time stamp, duration, size, audio format,
 * sync status and bookmark. The static helpers find a row by its file_name column and persist a
 * record through SugarRecord.save. The full constructor derives whole seconds from milliseconds,
 * and getDurationInMS falls back to those seconds when no millisecond value is stored.
 */
package com.zenrelix.voicerecorder.dbmodel;

import com.orm.SugarRecord;
import com.orm.dsl.Column;
import com.orm.dsl.NotNull;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

import java.util.List;

@Table(name = "recordings")
public class Recordings extends SugarRecord {
    /**
     * An SQL order-by clause that sorts by date parts, oldest first, since each column ascends by
     * default.
     */
    public static final String DEFAULT_ORDER_BY = "year, month, day";

    @NotNull
    int year;

    @NotNull
    int month;

    @NotNull
    int day;

    @NotNull
    int favorite;

    String note;

    @Column(name = "full_path")
    String fullPath;

    /**
     * The unique file_name column is the key loadRecording searches on.
     */
    @Column(name = "file_name")
    @Unique
    String fileName;

    @Column(name = "time_stamp")
    @Unique
    String timeStamp;

    @NotNull
    int duration;

    @Column(name = "duration_ms")
    long durationMs;

    @NotNull
    int size;

    @Column(name = "audio_format")
    @NotNull
    String audioFormat;

    @Column(name = "sync_status")
    @NotNull
    int syncStatus;

    @Column(name = "bookmark")
    String bookmark;

    /**
     * Fills every NotNull column with zero or an empty string so that saving a blank record meets
     * those constraints; note is the only field left null.
     */
    public Recordings() {
        year = 0;
        month = 0;
        day = 0;
        favorite = 0;
        fullPath = "";
        fileName = "";
        timeStamp = "";
        duration = 0;
        durationMs = 0;
        size = 0;
        audioFormat = "";
        syncStatus = 0;
        bookmark = "";
    }

    public static Recordings loadRecording(String recordFilename) {
        // The file name is bound to the placeholder rather than spliced into the SQL, so quotes in
        // a name do not break the query.
        List<Recordings> recordingsList = Recordings.find(Recordings.class,
                "file_name = ?", recordFilename);
        // Returns null when no row matches, so callers must check for null before use.
        if (recordingsList == null ||
                recordingsList.size() == 0) {
            return null;
        }

        // Only the first match is returned; the unique constraint on file_name should keep matches
        // to at most one.
        Recordings recording = recordingsList.get(0);
        return recording;
    }

    public static void saveRecording(Recordings saverRecord) {
        // A null record is ignored rather than raising an exception.
        if(saverRecord == null) {
            return;
        }
        saverRecord.save();
    }

    public Recordings(int year, int month, int day, String note, int favorite, String fullPath,
                      String fileName, String timeStamp, long durationMs, int size, String audioFormat,
                      int syncStatus, String bookmark) {

        this.year = year;
        this.month = month;
        this.day = day;
        this.note = note;
        this.favorite = favorite;
        this.fullPath = fullPath;
        this.fileName = fileName;
        this.timeStamp = timeStamp;

        // Rounds half up to whole seconds: 1499 ms gives 1.999 and truncates to 1, while 1500 ms
        // gives 2.0 and becomes 2.
        this.duration = (int) ((double) durationMs / 1000.0 + 0.5);
        this.durationMs = durationMs;
        this.size = size;
        this.audioFormat = audioFormat;
        this.syncStatus = syncStatus;
        this.bookmark = bookmark;
    }

    public String getAudioFormat() {
        return audioFormat;
    }

    public String getBookmark() {
        return bookmark;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Rows with no positive millisecond value use the rounded seconds instead, so 3 s returns 3000
     * and precision below a second is lost.
     */
    public long getDurationInMS() {
        if(durationMs > 0) {
            return durationMs;
        } else {
            return duration * 1000;
        }
    }

    public long getDurationMs() {
        return durationMs;
    }

    public int getFavorite() {
        return favorite;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFullPath() {
        return fullPath;
    }

    public String getNote() {
        return note;
    }

    public int getSize() {
        return size;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setAudioFormat(String audioFormat) {
        this.audioFormat = audioFormat;
    }

    public void setBookmark(String bookmark) {
        this.bookmark = bookmark;
    }

    /**
     * Only the seconds field changes; durationMs is left as it is, so getDurationInMS keeps
     * returning the old millisecond value while it is positive.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

}

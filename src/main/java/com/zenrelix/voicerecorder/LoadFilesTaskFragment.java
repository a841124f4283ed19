/*
 * Loads a directory's recordings into the shared FileListData list on a background task and
 * reports completion to the hosting activity. loadFiles starts a LoadFilesAsyncTask. Its
 * doInBackground rebuilds the list through loadRecordingsFromDir, putting a day header item before
 * each run of files from a new day. onPostExecute then calls the activity's listener and clears
 * the list's dirty flag. The fragment is retained across configuration changes, so a running task
 * reports to whichever activity is attached when it finishes.
 */
package com.zenrelix.voicerecorder;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.File;
import java.sql.Date;
import java.util.Calendar;

public class LoadFilesTaskFragment extends Fragment {

    public static final String TAG = "LoadFilesTaskFragment";
    public static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;


    private Context context=null;

    private FileUtil  m_fileUtil = null;
    public interface AsyncRequestFileLoadListener {
        void onAsyncRequestComplete(boolean status, int index);
    }

    private  AsyncRequestFileLoadListener callbacks;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Retain the Fragment across configuration changes
        setRetainInstance(true);
    }

    /**
     * Works before attachment, because context and FileUtil are created lazily from the
     * application context. Each call starts a separate task on the same shared list for that
     * index.
     */
    public  void loadFiles(int index, String directory) {

        if (context==null) {
            context= VoiceRecorderApp.getInstance().getApplicationContext();
        }

        if (m_fileUtil == null) {
            m_fileUtil = new FileUtil(context);
        }

        LoadFileAsyncTaskParam atp= new LoadFileAsyncTaskParam(index, directory);
        LoadFilesAsyncTask loadFiles = new LoadFilesAsyncTask();

        loadFiles.execute(atp);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // The hosting activity must implement AsyncRequestFileLoadListener
        callbacks = (AsyncRequestFileLoadListener) activity;
    }


    @Override
    public void onDetach() {

        super.onDetach();

        // Cleared so a task finishing while no activity is attached skips the callback. The dirty
        // flag is still cleared.
        callbacks = null;
    }

    private class LoadFileAsyncTaskParam {
        private  int index;
        private String folder;

        public LoadFileAsyncTaskParam(int index, String folder) {
            this.index = index;
            this.folder = folder;
        }
    }

    private  class LoadFilesAsyncTask extends AsyncTask<LoadFileAsyncTaskParam, String, Boolean> {

        private int index;
        private String folder;

        @Override
        protected Boolean doInBackground(LoadFileAsyncTaskParam... param) {
            // Always true, because failures inside loadRecordingsFromDir are only logged.
            boolean status=true;
            this.index=param[0].index;
            this.folder = param[0].folder;


            loadRecordingsFromDir(index, folder);

            return status;
        }

        @Override
        protected void onPostExecute(Boolean param) {
            try {
                if (callbacks!=null) {
                    // Runs on the main thread, with the index that doInBackground stored.
                    callbacks.onAsyncRequestComplete(param, index);
                }

                FileListData.setDataDirty(index, false);
            } catch (Exception e) {

            }

        }
    }

    /**
     * Compares both year and day-of-year in the default time zone.
     */
    private static boolean isSameDay(long timestamp1, long timestamp2) {

        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        Date date1 = new Date(timestamp1);
        Date date2 = new Date(timestamp2);

        cal1.setTime(date1);
        cal2.setTime(date2);

        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    private static boolean isYesterday(long timestamp) {

        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        Date date1 = new Date(System.currentTimeMillis());
        Date date2 = new Date(timestamp);

        cal1.setTime(date1);
        // Calendar.add rolls the year back, so on a year's first day "yesterday" is the last day
        // of the previous year.
        cal1.add(Calendar.DAY_OF_YEAR, -1);
        cal2.setTime(date2);

        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }



    private void loadRecordingsFromDir(int index, String directory) {


        try {
            MemoryManager memoryManager = new MemoryManager(directory, context);
            // Resetting the timestamp to 0 makes checkForHeader emit a header before the first
            // accepted file.
            FileListData.getInstance(index).clear();
            FileListData.setLastTimestamp(index, 0);
            File[] files=null;

            int tempSize=0;

            files = memoryManager.loadFiles();

            if (files != null) {

                for (int i=0; i<files.length; i++) {

                    RecFileData rf=memoryManager.parseFilename(files[i].getName(), files[i]);
                    if (rf!=null) {
                        getAdditionalData(rf, index);
                        if (directory.equalsIgnoreCase(m_fileUtil.getDefFavoritesLocation()))
                        {
                            rf.favorite=true;
                        }
                        tempSize+=files[i].length();
                    }
                }

                // Only index 0 updates the global totals. totalFiles counts every file returned,
                // while tempSize sums only the files parseFilename accepted.
                if (index == 0) {
                    VoiceRecorder.totalSize = tempSize;
                    VoiceRecorder.totalFiles = files.length;
                }

            }

        } catch (Exception e) {
            Log.e(TAG, "loadRecordingsFromDir", e);
        }

    }

    private String getNote(String filename)  {
        String temp = null;
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            temp = sp.getString("note_" + filename, "");
            // A missing key or an empty note both yield null.
            if (temp.length() > 0) {
            } else {
                temp = null; // Return null if there is no note
            }
        } catch  (Exception e)
        {
            Log.e(TAG, "GetNote", e);
        }

        return temp;

    }

    private void getAdditionalData(RecFileData temp, int index)
    {
        try {

            temp.note =  getNote(temp.filename);
            checkForHeader(temp, index);

        } catch (Exception e) {
            Log.e(TAG, "getAdditionalData", e);
        }
    }

    private void checkForHeader(RecFileData temp, int index) {
        try {
            // Adds a header when none exists yet or when the file falls on another day than the
            // last header's timestamp. For example, files from day A at 10:00 and 9:00 followed by
            // one from day B give: header A, file, file, header B, file. Grouping follows the
            // order loadFiles returned.
            if (FileListData.getLastTimestamp(index) == 0 || !isSameDay(FileListData.getLastTimestamp(index), Long.parseLong(temp.timestamp))) {
                String headerTitle = "";
                FileListData.setLastTimestamp(index, Long.parseLong(temp.timestamp));
                RecFileData tempData = new RecFileData();
                tempData.isHeader = true;
                // The title gets a today or yesterday prefix when one applies, followed by weekday
                // and date without the year.
                if (DateUtils.isToday(FileListData.getLastTimestamp(index))) {
                    headerTitle = context.getResources().getString(R.string.today) + ", ";
                } else if (isYesterday(FileListData.getLastTimestamp(index))) {
                    headerTitle = context.getResources().getString(R.string.yesterday) + ", ";
                }

                headerTitle += DateUtils.formatDateTime(context, FileListData.getLastTimestamp(index), DateUtils.FORMAT_SHOW_DATE |
                        DateUtils.FORMAT_SHOW_WEEKDAY |
                        DateUtils.FORMAT_NO_YEAR);
                tempData.headerTitle = headerTitle;
                FileListData.getInstance(index).add(tempData);

            }

            // Reached only when the timestamp parsed. A non-numeric one throws, so the file is
            // left out and the error is logged.
            FileListData.getInstance(index).add(temp);

        } catch (Exception e) {
            Log.e(TAG, "checkforheader", e);
        }
    }

}

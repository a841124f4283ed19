/*
 * Loads the recordings of one folder into the shared FileListData slot for a given index, on a
 * background AsyncTask, and then tells the host activity. doInBackground clears the slot and lists
 * the files through MemoryManager. It attaches each recording's database note and adds the
 * recording under day header rows. onPostExecute runs on the main thread: it calls the listener,
 * then clears the slot's loaded flag. The fragment is retained across activity recreation, and
 * onAttach and onDetach swap the listener so results reach the current activity or are dropped.
 */
package com.zenrelix.voicerecorder.ui.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.zenrelix.voicerecorder.App;
import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.VoiceRecorderActivity;
import com.zenrelix.voicerecorder.audio.RecFileData;
import com.zenrelix.voicerecorder.dbmodel.Recordings;
import com.zenrelix.voicerecorder.files.FileListData;
import com.zenrelix.voicerecorder.files.FileUtil;
import com.zenrelix.voicerecorder.util.MemoryManager;

import java.io.File;
import java.sql.Date;
import java.util.Calendar;

public class LoadFilesTaskFragment extends Fragment {
    /**
     * Holds the host activity from onAttach until onDetach; while it is null, finished loads
     * notify no one.
     */
    private AsyncRequestFileLoadListener listener;

    public interface AsyncRequestFileLoadListener {
        public void onFilesLoaded(boolean success, int index);
    }

    /**
     * Adds a starred header row before data whenever its day differs from the slot's last header
     * day. The getDate value is parsed as a millisecond timestamp. A last update of 0 means no
     * header yet, so the first item always gets one. If parsing throws, the error is logged and
     * the item is not added.
     */
    private void addWithDateHeader(RecFileData data, int index) {
            try {
                if (FileListData.getLastUpdate(index) == 0
                        || !isSameDay(FileListData.getLastUpdate(index), Long.parseLong(data.getDate()))) {
                    FileListData.setLastUpdate(index, Long.parseLong(data.getDate()));
                    RecFileData dataHeader = new RecFileData();
                    dataHeader.setStarred(true);
                    if (DateUtils.isToday(FileListData.getLastUpdate(index))) {
                        dataHeader.setTitle(App.getInstance().getResources().getString(R.string.today));
                    } else if (isYesterday(FileListData.getLastUpdate(index))) {
                        dataHeader.setTitle(App.getInstance().getResources().getString(R.string.yesterday));
                    } else {
                        String message = "" + DateUtils.formatDateTime(App.getInstance(), FileListData.getLastUpdate(index), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE);
                        dataHeader.setTitle(message);
                    }
                    FileListData.getFileList(index).add(dataHeader);
                }
                FileListData.getFileList(index).add(data);
            } catch (Exception e) {
                Log.e("LoadFilesTaskFragment", "checkforheader", e);
            }
    }

    /**
     * Sets the note before the item is added, so the list holds it with its note. If looking up or
     * setting the note throws, the error is logged and the item is skipped.
     */
    private void addAdditionalData(RecFileData data, int index) {
        try {
            String note = getRecordingNote(data.getFileName());
            data.setNote(note);
            addWithDateHeader(data, index);
        } catch (Exception e) {
            Log.e("LoadFilesTaskFragment", "getAdditionalData", e);
        }
    }

    /**
     * Returns null when there is no row, when the note is empty, or when the lookup throws.
     */
    private String getRecordingNote(String fileName) {
        try {
            String note = null;
            Recordings recordings = Recordings.loadRecording(fileName);
            if (recordings != null && !TextUtils.isEmpty(recordings.getNote())) {
                note = recordings.getNote();
            }
            return note;
        } catch (Exception e) {
            Log.e("LoadFilesTaskFragment", "GetNote", e);
            return null;
        }
    }


    /**
     * Always reports true, because load errors are logged inside loadRecordingsFromDir and not
     * returned.
     */
    private class LoadFilesAsyncTask extends AsyncTask<LoadFileAsyncTaskParam, String, Boolean> {

        private int index;
        private String folder;

        @Override
        protected Boolean doInBackground(LoadFileAsyncTaskParam... params) {
            // Stored in fields so that onPostExecute, which receives only the result, can report
            // which slot finished. Only params[0] is used.
            index = params[0].getIndex();
            folder = params[0].getFolder();
            loadRecordingsFromDir(index, folder);
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // An exception from the listener or from setLoaded is swallowed without logging.
            try {
                if (getListener() != null) {
                    getListener().onFilesLoaded(success, index);
                }
                FileListData.setLoaded(index, false);
            } catch (Exception e) {
                return;
            }
        }
    }


    private class LoadFileAsyncTaskParam {
        private int index;
        private String folder;

        public LoadFileAsyncTaskParam(int index, String folder) {
            this.index = index;
            this.folder = folder;
        }

        public int getIndex() {
            return index;
        }
        public String getFolder() {
            return folder;
        }
    }

    private AsyncRequestFileLoadListener getListener() {
        return listener;
    }

    /**
     * Compares calendar year and day of year in the default time zone, ignoring the time of day;
     * for example, 09:00 and 23:59 on the same date match.
     */
    private static boolean isSameDay(long time1, long time2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        Date date1 = new Date(time1);
        Date date2 = new Date(time2);
        cal1.setTime(date1);
        cal2.setTime(date2);
        boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
        return sameDay;
    }

    /**
     * Returns true when time2 is in the same calendar year as the device clock, on the day of year
     * just before today's.
     */
    private static boolean isYesterday(long time2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        long time1 = System.currentTimeMillis();
        Date date1 = new Date(time1);
        Date date2 = new Date(time2);
        cal1.setTime(date1);
        cal2.setTime(date2);
        boolean yesterday = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) + 1;
        return yesterday;
    }

    /**
     * Clearing the list and zeroing the slot's last update makes the first item added start a new
     * header. statusValue counts every listed file, while itemTotal adds byte lengths only for
     * files that produced data, narrowed to int at each step. Both values reach the activity only
     * for index 0.
     */
    private void loadRecordingsFromDir(int index, String folder) {
        try {
            MemoryManager memManager = new MemoryManager(folder);
            FileListData.getFileList(index).clear();
            FileListData.setLastUpdate(index, 0);
            int statusValue = 0;
            int itemTotal = 0;
            File[] fileList = memManager.listRecordings();
            if (fileList != null) {
                for (File f : fileList) {
                    RecFileData data = memManager.buildRecFileData(f.getName(),f);
                    if (data != null) {
                        addAdditionalData(data, index);
                        // The flag is set after the item is added; the list holds the same object,
                        // so it still sees the change.
                        if (folder.equalsIgnoreCase(FileUtil.getFavoritesDirectory())) {
                            data.setSelected(true);
                        }
                        itemTotal = (int) (itemTotal + f.length());
                    }
                }
                statusValue = fileList.length;
                if (index == 0) {
                    VoiceRecorderActivity.setLastFragmentIndex(itemTotal);
                    VoiceRecorderActivity.setLastStatus(statusValue);
                }
            }
        } catch (Exception e) {
            Log.e("LoadFilesTaskFragment",  "loadRecordingsFromDir", e);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Precondition: the host activity implements AsyncRequestFileLoadListener, or this cast
        // throws ClassCastException.
        listener = (AsyncRequestFileLoadListener) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it any running task's outer reference, across activity
        // recreation; onAttach then rebinds the listener to the new activity.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Each call creates a new task, and AsyncTask.execute runs tasks one at a time on its serial
     * executor, so loads for several indexes queue rather than overlap.
     */
    public void startLoading(int index, String folder) {
        LoadFileAsyncTaskParam param = new LoadFileAsyncTaskParam(index, folder);
        LoadFilesAsyncTask task = new LoadFilesAsyncTask();
        task.execute(param);
    }
}

/*
 * Sets up the files and preferences that an older install or an interrupted recording would leave,
 * starts the main activity and checks what the start does. The upgrade test finds the queued job
 * and runs its work by hand through reflection. It then checks the moved files, their database
 * rows and the lists on the tabs. The recovery test waits for the start's alert, presses one of
 * its buttons and waits until no temp files are left before checking the folder. setUp runs
 * AsyncTasks inline and gives every media source a 1500 ms duration.
 */
package com.zenrelix.voicerecorder;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.tabs.TabLayout;
import com.zenrelix.voicerecorder.audio.RecFileData;
import com.zenrelix.voicerecorder.dbmodel.Recordings;
import com.zenrelix.voicerecorder.files.FileUtil;
import com.zenrelix.voicerecorder.files.UpgradeMoveFilesService;
import com.zenrelix.voicerecorder.process.FileSearchTask;
import com.zenrelix.voicerecorder.ui.fragments.RecListFragment;
import com.zenrelix.voicerecorder.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs: a start after an update moves the old folders' recordings into the current ones and imports them
 * (files/UpgradeMoveFilesService, queued as job 1011); a start after an interrupted recording offers to recover
 * its temp file (process/FileSearchTask and the alert of the main screen).
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeRecoveryTest {

    private final Context app = ApplicationProvider.getApplicationContext();
    private final JobScheduler jobs = app.getSystemService(JobScheduler.class);
    private VoiceRecorderActivity activity;

    @Before
    public void setUp() {
        // The old folders are made under the external storage directory, which reads as mounted
        // here.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run on the thread that executes them instead of a background pool, so their
        // results are in place once the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // This duration is what the recovered recording's row is expected to carry.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        Preferences.setWizardFinished(app, true);
    }

    @Test
    public void startAfterAnUpdateMovesAndImportsTheOldRecordingsOnce() throws Exception {
        // what the older version left: files in its folders, their "timestamp--duration--sync--" props and a note
        File old = new File(Environment.getExternalStorageDirectory(), "voicex");
        // One day earlier, in milliseconds.
        long then = System.currentTimeMillis() - 86_400_000L;
        // This file lasted 65000 ms with sync status 0, and its row must carry the stamp and
        // duration from these props.
        put(new File(old, "allrecordings/voice_x--1.mp3"), then + "--65000--0--");
        // A favorite one second later with sync status 2, which the favorites row keeps.
        put(new File(old, "favorites/voice_x--2.mp3"), then + 1000 + "--3000--2--");
        // A note is kept under "note_" plus the file name; the import copies it onto the row.
        prefs().edit().putString("note_voice_x--1.mp3", "Call Bob").commit();
        // The total file number must still be 2 after the import.
        Preferences.setFileNumber(2);
        // Marks the start as not the first, so the move job gets queued;
        // firstInstallSkipsTheUpgrade leaves this unset and gets no job.
        Preferences.setFirstTime(false);

        start();
        JobInfo job = jobs.getPendingJob(1011);
        assertEquals(UpgradeMoveFilesService.class.getName(), job.getService().getClassName());
        // Nothing runs pending jobs here, so the work is run by hand.
        runJob();

        // Both old subfolders are gone after the move.
        assertFalse(old.toPath().resolve("allrecordings").toFile().exists());
        assertFalse(old.toPath().resolve("favorites").toFile().exists());
        File moved = new File(FileUtil.getAllRecordingsDirectory(), "voice_x--1.mp3");
        File fav = new File(FileUtil.getFavoritesDirectory(), "voice_x--2.mp3");
        Recordings row = Recordings.loadRecording(moved.getName());
        assertEquals(moved.getAbsolutePath(), row.getFullPath());
        assertEquals(65000, row.getDurationMs());
        assertEquals(String.valueOf(then), row.getTimeStamp());
        assertEquals("Call Bob", row.getNote());
        assertEquals(0, row.getFavorite());
        Recordings favRow = Recordings.loadRecording(fav.getName());
        assertEquals(fav.getAbsolutePath(), favRow.getFullPath());
        assertEquals(1, favRow.getFavorite());
        assertEquals(2, favRow.getSyncStatus());
        // The props entry kept under the file name is removed by the import.
        assertNull(Preferences.getPrefValue(moved.getName()));
        assertEquals(2, Preferences.getTotalFileNumber());
        // Page 1 lists the moved recording and page 2 the favorite.
        assertTrue(listed(1).contains(moved.getName()));
        assertTrue(listed(2).contains(fav.getName()));
        assertTrue(Preferences.isMoveFileUpgraded() && Preferences.isCreateDbEntitiesUpgraded()
                && Preferences.isTotalFileNumberUpgraded());

        // a later start queues nothing
        jobs.cancelAll();
        start();
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test
    public void firstInstallSkipsTheUpgrade() {
        start();
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        // With no earlier install marked, all three upgrade flags are set without queuing any
        // work.
        assertTrue(Preferences.isMoveFileUpgraded() && Preferences.isCreateDbEntitiesUpgraded()
                && Preferences.isTotalFileNumberUpgraded());
    }

    @Test
    public void aLeftoverTempRecordingIsRecoveredOrDeletedFromTheAlert() throws Exception {
        File dir = new File(FileUtil.getAllRecordingsDirectory());
        // The newest temp file's name carries a time one minute ago, the older one's two minutes
        // ago.
        long stamp = System.currentTimeMillis() - 60_000;
        File older = new File(dir, "voicex-temp-record-" + (stamp - 60_000) + "-1.wav");
        File newest = new File(dir, "voicex-temp-record-" + stamp + "-2.wav");
        put(older, null);
        put(newest, null);
        // Only the older file's modification time is pushed back; the newest keeps the time it was
        // written.
        older.setLastModified(stamp - 60_000);

        start();
        ViewGroup alert = alert();
        String date = new FileSearchTask().formatDate(stamp);
        // The alert quotes the newest file's stamp, formatted as FileSearchTask formats dates.
        assertTrue(texts(alert).contains(activity.getString(R.string.recovered_temp_file, date)));
        press(alert, R.string.recover_temp_file);
        // Both temp files are gone, the older included, and a single recording remains in the
        // folder.
        assertEquals(Arrays.asList("voice_x--001.wav"), Arrays.asList(dir.list()));
        assertTrue(listed(1).contains("voice_x--001.wav"));
        assertEquals(1500, Recordings.loadRecording("voice_x--001.wav").getDurationMs());

        // A new temp file for the next start; pressing stop removes it without adding a recording.
        put(newest, null);
        start();
        press(alert(), R.string.stop);
        assertEquals(Arrays.asList("voice_x--001.wav"), Arrays.asList(dir.list()));
    }

    private void start() {
        // A new activity for each start, as a fresh launch of the app.
        activity = Robolectric.buildActivity(VoiceRecorderActivity.class).setup().get();
        idle();
    }

    /** Runs the queued work as the job scheduler would: the service is created and handed the work. */
    private void runJob() throws Exception {
        UpgradeMoveFilesService service = Robolectric.buildService(UpgradeMoveFilesService.class).create().get();
        // onHandleWork is not public, so it is reached through reflection and handed an empty
        // intent.
        Method work = UpgradeMoveFilesService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, new Intent());
        idle();
    }

    /** The alert the start shows once its file search (after 400 ms, off the main thread) has reported. */
    private ViewGroup alert() throws InterruptedException {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Polls up to 100 times 20 ms, about 2 seconds, until the decor view has a second child;
        // that last child is the alert.
        for (int i = 0; i < 100 && decor.getChildCount() < 2; i++) {
            Thread.sleep(20);
            idle();
        }
        return (ViewGroup) decor.getChildAt(decor.getChildCount() - 1);
    }

    /** Presses an alert button; its action runs off the main thread, and the list follows. */
    private void press(ViewGroup alert, int label) throws InterruptedException {
        for (View v : views(alert)) {
            // Only the button whose text equals the label is pressed.
            if (v instanceof Button && ((Button) v).getText().toString().equals(activity.getString(label))) {
                // styled by the AlertButton style the code names by its number
                assertEquals(activity.getColor(R.color.white), ((Button) v).getCurrentTextColor());
                v.performClick();
            }
        }
        File dir = new File(FileUtil.getAllRecordingsDirectory());
        // Waits up to about 2 seconds until the folder holds no temp records, the sign that the
        // button's work has finished.
        for (int i = 0; i < 100 && !FileSearchTask.listTempRecords(dir.getPath()).isEmpty(); i++) {
            Thread.sleep(20);
        }
        // A short pause and then an idle let the posted list refresh and the alert's dismissal
        // run.
        Thread.sleep(50);
        idle();
        // The alert must be detached, so the press closed it.
        assertFalse(alert.isAttachedToWindow());
    }

    private List<String> listed(int page) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(page).view.performClick();
        idle();
        List<String> names = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only the list fragment whose "index" argument equals the page is read; a null
            // adapter yields no names.
            if (f instanceof RecListFragment && f.getArguments().getInt("index") == page) {
                ListView list = f.getView().findViewById(R.id.listview);
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    names.add(((RecFileData) list.getAdapter().getItem(i)).getFileName());
                }
            }
        }
        return names;
    }

    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (View v : views(group)) {
            if (v instanceof TextView) {
                texts.add(((TextView) v).getText().toString());
            }
        }
        return texts;
    }

    private static List<View> views(View view) {
        // Depth-first: the view itself first, then each child's subtree in order.
        List<View> all = new ArrayList<>(Arrays.asList(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return all;
    }

    /** A file of a short silent WAV, and, if given, the props an older version kept under its name. */
    private void put(File file, String props) throws Exception {
        file.getParentFile().mkdirs();
        // Space for a 44-byte header, then 1600 zero bytes of silence; only the "RIFF" tag is
        // written.
        byte[] wav = new byte[44 + 1600];
        System.arraycopy("RIFF".getBytes(), 0, wav, 0, 4);
        Files.write(file.toPath(), wav);
        if (props != null) {
            // The props go into default shared preferences under the file's bare name.
            prefs().edit().putString(file.getName(), props).commit();
        }
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

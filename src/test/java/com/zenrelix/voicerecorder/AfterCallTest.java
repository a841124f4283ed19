/*
 * Drives the after-call memo end to end under Robolectric. call() sends the three phone-state
 * broadcasts and builds the after-call activity from the intent they start, keeping it in screen,
 * so press() only works after call(). Button presses and microphone audio go through
 * RecordServiceHost, which feeds tone samples while the service records. The test then checks the
 * saved file's size and its database row, checks that a discarded second memo leaves the folder as
 * it was, and checks that the main screen's list shows the saved memo.
 */
package com.zenrelix.voicerecorder;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import com.calldorado.AfterCallActivity;
import com.google.android.material.tabs.TabLayout;
import com.zenrelix.voicerecorder.audio.RecFileData;
import com.zenrelix.voicerecorder.audio.RecordService;
import com.zenrelix.voicerecorder.dbmodel.Recordings;
import com.zenrelix.voicerecorder.files.FileUtil;
import com.zenrelix.voicerecorder.ui.fragments.RecListFragment;
import com.zenrelix.voicerecorder.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zenrelix.voicerecorder.RecordServiceHost.idle;
import static com.zenrelix.voicerecorder.RecordServiceHost.tone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: a memo after a phone call. The system's PHONE_STATE broadcasts reach the manifest's CallBroadcastReceiver,
 * MyPhoneListener hands AfterCallCustomView to Calldorado's after-call screen (its stand-in), and the view's
 * buttons record, pause, resume and save or discard a microphone memo through RecordService.
 */
@RunWith(RobolectricTestRunner.class)
public class AfterCallTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    private final RecordServiceHost services = new RecordServiceHost(app);
    private Activity screen;

    @Test
    public void recordsSavesAndDiscardsAMemoAfterACall() throws Exception {
        // AsyncTasks run on the calling thread, so database writes finish before the asserts. The
        // reported duration divides the data bytes by 16, since 8000 two-byte samples a second
        // give 16 bytes per millisecond: a 32044-byte file reports 2000 ms.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // 16-bit mono at 8 kHz: the duration MediaPlayer reports is the WAV's data length
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                (int) ((newestTemp().length() - 44) / 16), 0));
        Preferences.setWizardFinished(app, true);
        // Encoding 300 is the WAV format, which the provider's 44-byte header assumes.
        Preferences.setAudioEncoding(300);
        Preferences.setQualityLevel(0);
        File dir = new File(FileUtil.getAllRecordingsDirectory());

        call();
        press(R.id.btnRecord);
        services.play(tone(8000, 440));
        press(R.id.btnRecord);
        assertTrue(RecordService.isPausedNow());
        press(R.id.btnRecord);
        services.play(tone(8000, 440));
        press(R.id.btnStop);
        assertTrue(screen.isFinishing());
        String[] saved = dir.list();
        assertEquals(Arrays.toString(saved), 1, saved.length);
        // two seconds of sound and the stop's silent block
        File memo = new File(dir, saved[0]);
        // At 16000 bytes per second, two seconds make 32000 data bytes after the 44-byte header.
        // The 3200-byte tolerance is 0.2 s, which leaves room for the stop's extra block.
        assertEquals(44 + 2 * 16000, memo.length(), 2 * 1600);
        assertEquals(memo.getAbsolutePath(), Recordings.loadRecording(memo.getName()).getFullPath());

        call();
        press(R.id.btnRecord);
        // Only the first 4000 samples are played, a shorter take that is then thrown away.
        services.play(Arrays.copyOf(tone(8000, 440), 4000));
        press(R.id.btnDiscard);
        assertTrue(screen.isFinishing());
        // The folder holds exactly the first memo's name, so the discard left neither a new memo
        // nor a temporary file.
        assertEquals(Arrays.asList(saved), Arrays.asList(dir.list()));

        // the saved memo is in the recordings list
        VoiceRecorderActivity main = Robolectric.buildActivity(VoiceRecorderActivity.class).setup().get();
        // idle() lets the activity's queued work run before the tab is clicked.
        idle();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).view.performClick();
        idle();
        List<String> listed = new ArrayList<>();
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof RecListFragment && f.getArguments().getInt("index") == 1) {
                ListView list = f.getView().findViewById(R.id.listview);
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    listed.add(((RecFileData) list.getAdapter().getItem(i)).getFileName());
                }
            }
        }
        assertTrue(listed.toString(), listed.contains(memo.getName()));
    }

    /** A call rings, is answered and ends, as the system broadcasts it; the after-call screen opens. */
    private void call() {
        for (String state : new String[]{TelephonyManager.EXTRA_STATE_RINGING,
                TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE}) {
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, state));
            idle();
        }
        // Robolectric only records started activities, so the test builds the after-call activity
        // itself from that intent.
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(AfterCallActivity.class.getName(), shown.getComponent().getClassName());
        screen = Robolectric.buildActivity(AfterCallActivity.class, shown).setup().get();
        assertNotNull(screen.findViewById(R.id.btnRecord));
    }

    /** Presses a button of the after-call view. */
    private void press(int id) {
        services.press(screen.findViewById(id));
    }

    private File newestTemp() {
        File newest = null;
        // Because of >=, a tie on modification time goes to the file that comes later in the
        // listing.
        for (File f : new File(FileUtil.getAllRecordingsDirectory()).listFiles()) {
            if (f.getName().startsWith("voicex-temp-record-") && (newest == null || f.lastModified() >= newest.lastModified())) {
                newest = f;
            }
        }
        return newest;
    }
}

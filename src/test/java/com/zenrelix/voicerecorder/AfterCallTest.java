package com.zenrelix.voicerecorder;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.Manifest.permission.RECORD_AUDIO;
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

    private final ArrayDeque<Short> heard = new ArrayDeque<>();
    private final Application app = ApplicationProvider.getApplicationContext();
    private volatile AudioRecord record;
    private boolean waiting;
    private final RecordServiceHost services = new RecordServiceHost(app);
    private Activity screen;

    @Test
    public void recordsSavesAndDiscardsAMemoAfterACall() throws Exception {
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowAudioRecord.setSourceProvider(r -> {
            record = r;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                    return read(data, offset, size);
                }
            };
        });
        // 16-bit mono at 8 kHz: the duration MediaPlayer reports is the WAV's data length
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                (int) ((newestTemp().length() - 44) / 16), 0));
        Preferences.setWizardFinished(app, true);
        Preferences.setAudioEncoding(300);
        Preferences.setQualityLevel(0);
        File dir = new File(FileUtil.getAllRecordingsDirectory());

        call();
        press(R.id.btnRecord);
        play(8000);
        press(R.id.btnRecord);
        assertTrue(RecordService.isPausedNow());
        press(R.id.btnRecord);
        play(8000);
        press(R.id.btnStop);
        assertTrue(screen.isFinishing());
        String[] saved = dir.list();
        assertEquals(Arrays.toString(saved), 1, saved.length);
        // two seconds of sound and the stop's silent block
        File memo = new File(dir, saved[0]);
        assertEquals(44 + 2 * 16000, memo.length(), 2 * 1600);
        assertEquals(memo.getAbsolutePath(), Recordings.loadRecording(memo.getName()).getFullPath());

        call();
        press(R.id.btnRecord);
        play(4000);
        press(R.id.btnDiscard);
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList(saved), Arrays.asList(dir.list()));

        // the saved memo is in the recordings list
        VoiceRecorderActivity main = Robolectric.buildActivity(VoiceRecorderActivity.class).setup().get();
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
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(AfterCallActivity.class.getName(), shown.getComponent().getClassName());
        screen = Robolectric.buildActivity(AfterCallActivity.class, shown).setup().get();
        assertNotNull(screen.findViewById(R.id.btnRecord));
    }

    /** The microphone: a read waits for sound while the recorder runs; once stopped it hears silence. */
    /** Presses a button of the after-call view. */
    private void press(int id) {
        services.press(screen.findViewById(id));
    }

    private int read(short[] data, int offset, int size) {
        synchronized (heard) {
            while (heard.isEmpty()) {
                if (RecordService.isStopped() || record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    Arrays.fill(data, offset, offset + size, (short) 0);
                    return RecordService.isStopped() ? size : 0;
                }
                waiting = true;
                heard.notifyAll();
                try {
                    heard.wait(5);
                } catch (InterruptedException e) {
                    return 0;
                }
            }
            int n = Math.min(size, heard.size());
            for (int i = 0; i < n; i++) {
                data[offset + i] = heard.poll();
            }
            waiting = false;
            return n;
        }
    }

    /** Plays a tone of the given number of samples and waits until the app has written it and reads again. */
    private void play(int samples) throws InterruptedException {
        synchronized (heard) {
            for (int i = 0; i < samples; i++) {
                heard.add((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
            }
            waiting = false;
            for (int i = 0; i < 2000 && !(heard.isEmpty() && waiting); i++) {
                heard.wait(5);
            }
            assertTrue(heard.isEmpty() && waiting);
        }
        idle();
    }

    private File newestTemp() {
        File newest = null;
        for (File f : new File(FileUtil.getAllRecordingsDirectory()).listFiles()) {
            if (f.getName().startsWith("voicex-temp-record-") && (newest == null || f.lastModified() >= newest.lastModified())) {
                newest = f;
            }
        }
        return newest;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

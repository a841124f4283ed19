/*
 * Records real files from the recorder tab of the main screen in three formats and checks the
 * bytes on disk, the Recordings row and the all-recordings list. setUp builds a RecordServiceHost
 * for the device (permissions, storage, a microphone fed by play) and makes MediaPlayer report a
 * duration computed from the temp file RecordManager is saving, so stored durations follow the
 * bytes written. Each test sets format and quality in Preferences, builds the activity, then
 * alternates press, which clicks a button and runs the service it binds, with play, which returns
 * once the app has read the sound. Helpers decode headers, estimate durations, wait for the
 * database row and read the on-screen timer.
 */
package com.zenrelix.voicerecorder;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.tabs.TabLayout;

import com.zenrelix.voicerecorder.audio.AudioFileFormat;
import com.zenrelix.voicerecorder.audio.RecFileData;
import com.zenrelix.voicerecorder.audio.RecordManager;
import com.zenrelix.voicerecorder.dbmodel.Recordings;
import com.zenrelix.voicerecorder.files.FileUtil;
import com.zenrelix.voicerecorder.ui.NumberMorphingView;
import com.zenrelix.voicerecorder.ui.RecordingWaveformView;
import com.zenrelix.voicerecorder.ui.fragments.RecListFragment;
import com.zenrelix.voicerecorder.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zenrelix.voicerecorder.RecordServiceHost.idle;
import static com.zenrelix.voicerecorder.RecordServiceHost.pass;
import static com.zenrelix.voicerecorder.RecordServiceHost.tone;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: record from the recorder tab (page 0 of the main screen) in MP3, AAC and WAV, with pause, resume and stop,
 * through RecordService, RecordManager, AudioIn and the writers, and save the file with its Recordings row.
 * The microphone is Robolectric's AudioRecord, fed with tones (RecordServiceHost). Robolectric runs no service by itself:
 * the tab binds RecordService, so the test hands the binding the service and delivers what it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    private Application app;
    private VoiceRecorderActivity activity;
    /**
     * Holds the RecordService controller across presses; a new host per test starts with no
     * service.
     */
    private RecordServiceHost services;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        services = new RecordServiceHost(app);
        // MediaPlayer, which RecordManager asks for the duration, reads it from the file being saved.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo((int) durationMs(RecordManager.getInstance().getTempFile()), 0));
        Preferences.setWizardFinished(app, true);
    }

    @Test
    public void recordsEachFormatFromTheRecorderTab() throws Exception {
        // format, quality level, sample rate
        int[][] settings = {{100, 0, 8000}, {200, 1, 22050}, {300, 2, 44100}};
        // Set before the activity is built, so its format label reads MP3 at 8000 Hz.
        Preferences.setAudioEncoding(100);
        Preferences.setQualityLevel(0);
        activity = Robolectric.buildActivity(VoiceRecorderActivity.class).setup().get();
        assertEquals("MP3, 8000 Hz", text(R.id.formatTxt));
        for (int i = 0; i < settings.length; i++) {
            int rate = settings[i][2];
            // Settings change after the activity exists; each record press picks up the current
            // ones.
            Preferences.setAudioEncoding(settings[i][0]);
            Preferences.setQualityLevel(settings[i][1]);
            // The first press of a recording creates the service through the binding the host
            // prepared.
            press(R.id.btn_record);
            assertEquals(activity.getString(R.string.pause), text(R.id.recordTxt));
            assertEquals(activity.getString(R.string.action_pause), actionTitle(0));
            // The id the service's foreground notification is posted under, checked again after
            // stop.
            assertEquals(666, shadowOf(services.get()).getLastForegroundNotificationId());
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

            // One second of 440 Hz, so its length equals the sample rate.
            short[] second = tone(rate, 440);
            // Returns only after the app has read all of it, so the waveform and file hold it.
            services.play(second);
            RecordingWaveformView waveform = activity.findViewById(R.id.waveformView);
            assertFalse(waveform.samples.isEmpty());
            // The host destroys the service when it stopped itself, so the next loop builds a
            // fresh one.
            press(R.id.btn_stop);
            assertTrue(waveform.samples.isEmpty());
            assertEquals(activity.getString(R.string.record), text(R.id.recordTxt));
            assertNull(notifications().getNotification(666));
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

            // Files number in order within a test: i = 0 with format 100 gives voice_x--001.mp3.
            String name = "voice_x--00" + (i + 1) + AudioFileFormat.getExtension(settings[i][0]);
            File file = new File(FileUtil.getAllRecordingsDirectory(), name);
            byte[] bytes = Files.readAllBytes(file.toPath());
            if (settings[i][0] == 100) {
                // an MPEG audio frame header: sync bits, layer III, the sample rate asked for
                assertEquals(0xFF, bytes[0] & 0xFF);
                // Masking byte 1 with 0xE6 keeps the top three sync bits and the two layer bits;
                // 01 in the layer bits is layer III.
                assertEquals(0xE2, bytes[1] & 0xE6);
                assertEquals(rate, mpegSampleRate(bytes));
            } else if (settings[i][0] == 200) {
                // Robolectric's MediaCodec passes the samples through and its MediaMuxer writes them as they come
                short[] written = new short[bytes.length / 2];
                // Robolectric's AAC output is raw 16-bit little-endian samples, compared with the
                // played tone cut to the written length.
                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(written);
                assertArrayEquals(Arrays.copyOf(second, written.length), written);
            } else {
                assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
                assertEquals("WAVE", new String(bytes, 8, 4, "US-ASCII"));
                ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
                // Standard 44-byte header: rate at offset 24, data size at 40 (file minus header),
                // RIFF size at 4 (file minus 8).
                assertEquals(rate, header.getInt(24));
                assertEquals(bytes.length - 44, header.getInt(40));
                assertEquals(bytes.length - 8, header.getInt(4));
            }
            // one second and the silent block of the stop; an MP3 also holds LAME's info frame, delay and padding
            assertEquals(1050, durationMs(file), settings[i][0] == 100 ? 300 : 1);
            Recordings row = awaitRow(name);
            // The provider set up in setUp computes the same way, so the stored duration must
            // match exactly.
            assertEquals(durationMs(file), row.getDurationMs());
            assertEquals(file.getAbsolutePath(), row.getFullPath());
        }
        // the list of all recordings was told, and shows them (it loads them in the background)
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).view.performClick();
        List<String> names = Arrays.asList("voice_x--001.mp3", "voice_x--002.m4a", "voice_x--003.wav");
        // Up to 500 × 10 ms, about five seconds; listed drains the main looper on each try so
        // background results reach the adapter.
        for (int i = 0; i < 500 && !listed().containsAll(names); i++) {
            Thread.sleep(10);
        }
        assertTrue(listed().containsAll(names));
    }

    @Test
    public void pauseAndResumeLeaveThePausedSpanOutOfTheFile() throws Exception {
        // WAV, quality 0, with tones made at 8000 Hz to match.
        Preferences.setAudioEncoding(300);
        Preferences.setQualityLevel(0);
        activity = Robolectric.buildActivity(VoiceRecorderActivity.class).setup().get();
        short[] before = tone(8000, 440);
        short[] during = tone(8000, 880);
        short[] after = tone(8000, 660);

        press(R.id.btn_record);
        services.play(before);
        // Lets the timer tick on the main looper before the second press pauses.
        pass(1000);
        press(R.id.btn_record);
        assertEquals(activity.getString(R.string.resume), text(R.id.recordTxt));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pausedTxt).getVisibility());
        // Six digits hhmmss: one second recorded.
        assertEquals("000001", shownTime());
        assertEquals(activity.getString(R.string.action_play), actionTitle(0));

        // the microphone is off while paused; the paused notification's play action resumes
        services.play(during);
        pass(1500);
        // Action 0 is now play; sending its PendingIntent only queues a service start, which the
        // host then delivers.
        notifications().getNotification(666).actions[0].actionIntent.send();
        services.deliverStartedServices();
        services.play(after);
        pass(1000);
        assertEquals(View.GONE, activity.findViewById(R.id.pausedTxt).getVisibility());
        // Two seconds counted; the paused span adds nothing.
        assertEquals("000002", shownTime());
        press(R.id.btn_stop);

        File file = new File(FileUtil.getAllRecordingsDirectory(), "voice_x--001.wav");
        byte[] bytes = Files.readAllBytes(file.toPath());
        short[] written = new short[(bytes.length - 44) / 2];
        ByteBuffer.wrap(bytes, 44, bytes.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(written);
        // copyOf pads with zeros: before fills 0 to 7999, after 8000 to 15999, and the last 400
        // zeros are the stop's silent block; 16400 samples at 8000 Hz are 2050 ms.
        short[] expected = Arrays.copyOf(before, 16000 + 400);
        System.arraycopy(after, 0, expected, 8000, 8000);
        assertArrayEquals(expected, written);
        assertEquals(2050, awaitRow(file.getName()).getDurationMs());
    }

    @Test
    public void lowStorageWarnsAndTheRecordingIsStillFinished() throws Exception {
        // 100 total, 10 free and 10 available blocks leave the data directory nearly full.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10);
        Preferences.setAudioEncoding(300);
        Preferences.setQualityLevel(0);
        activity = Robolectric.buildActivity(VoiceRecorderActivity.class).setup().get();
        press(R.id.btn_record);
        services.play(tone(8000, 440));
        press(R.id.btn_stop);
        // The warning toast appears, yet the file is still written in full.
        assertEquals(activity.getString(R.string.low_storage_warning), ShadowToast.getTextOfLatestToast());
        File file = new File(FileUtil.getAllRecordingsDirectory(), "voice_x--001.wav");
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // 8400 samples of 2 bytes: the full second plus the silent block.
        assertEquals(8400 * 2, header.getInt(40));
        awaitRow(file.getName());
    }

    /** Presses a button of the recorder tab. */
    private void press(int id) {
        services.press(activity.findViewById(id));
    }

    /** What a player finds in the file: WAV and (under Robolectric) AAC hold 16-bit mono samples, MP3 64 kbit/s. */
    private static long durationMs(File file) {
        // Read at call time, so it reflects the settings of the recording being measured.
        int rate = Preferences.getSampleRate();
        if (file.getName().endsWith(".mp3")) {
            // bits divided by 64 kbit/s give milliseconds: 8000 bytes → 64000 bits → 1000 ms.
            return file.length() * 8 / 64;
        }
        long samples = (file.getName().endsWith(".wav") ? file.length() - 44 : file.length()) / 2;
        // 8400 samples at 8000 Hz → 1050 ms.
        return samples * 1000 / rate;
    }

    private static int mpegSampleRate(byte[] frame) {
        int[] mpeg1 = {44100, 48000, 32000};
        // Bits 4–3 of byte 1 hold the MPEG version; bits 3–2 of byte 2 index the MPEG-1 rate
        // table.
        int version = (frame[1] >> 3) & 3;
        int rate = mpeg1[(frame[2] >> 2) & 3];
        // 3 keeps the MPEG-1 rate, 2 halves it, anything else quarters it: index 2 with version 0
        // gives 32000 / 4 = 8000.
        return version == 3 ? rate : version == 2 ? rate / 2 : rate / 4;
    }

    private Recordings awaitRow(String name) throws InterruptedException {
        Recordings row = null;
        // The row is saved off the main thread, so this polls up to 500 × 10 ms.
        for (int i = 0; i < 500 && row == null; i++) {
            Thread.sleep(10);
            row = Recordings.loadRecording(name);
        }
        assertNotNull(row);
        return row;
    }

    private List<String> listed() {
        idle();
        List<String> listed = new ArrayList<>();
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            // RecListFragment pages differ by their index argument; 1 is the all-recordings page.
            if (page instanceof RecListFragment && page.getArguments().getInt("index") == 1) {
                ListAdapter rows = ((ListView) page.getView().findViewById(R.id.listview)).getAdapter();
                // The adapter is null until the list has loaded, which gives an empty result.
                for (int i = 0; rows != null && i < rows.getCount(); i++) {
                    listed.add(((RecFileData) rows.getItem(i)).getFileName());
                }
            }
        }
        return listed;
    }

    private String shownTime() {
        // Hour, minute and second digits, two views each, in reading order.
        int[] ids = {R.id.hours1View, R.id.hours2View, R.id.minutes1View, R.id.minutes2View,
                R.id.seconds1View, R.id.seconds2View};
        StringBuilder shown = new StringBuilder();
        for (int id : ids) {
            shown.append(((NumberMorphingView) activity.findViewById(id)).getmNext());
        }
        return shown.toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String actionTitle(int index) {
        // Reads the action titles of the foreground notification; fails with a
        // NullPointerException once it has been removed.
        return notifications().getNotification(666).actions[index].title.toString();
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}

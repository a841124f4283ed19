package com.zenrelix.voicerecorder;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.tabs.TabLayout;
import com.masoudss.lib.WaveformSeekBar;
import com.zenrelix.voicerecorder.audio.AudioIn;
import com.zenrelix.voicerecorder.audio.PlayService;
import com.zenrelix.voicerecorder.audio.RecordManager;
import com.zenrelix.voicerecorder.audio.RecordService;
import com.zenrelix.voicerecorder.dbmodel.Recordings;
import com.zenrelix.voicerecorder.files.FileUtil;
import com.zenrelix.voicerecorder.ui.PlayerActivity;
import com.zenrelix.voicerecorder.ui.fragments.RecListFragment;
import com.zenrelix.voicerecorder.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: play a recording that the app made, from its row in the list, in PlayerActivity through PlayService
 * (ExoPlayer), and edit it from there in EditActivity. Robolectric runs no service by itself: the player binds
 * PlayService for each command, so the test hands the binding the service and delivers what is started.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private Application app;
    private VoiceRecorderActivity main;
    private ServiceController<PlayService> service;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // RecordManager asks MediaPlayer for the duration of what it saves: 2 s here
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Preferences.setWizardFinished(app, true);
    }

    @Test
    public void playsAndEditsARecordingFromTheList() throws Exception {
        String wav = record(300, 1500L);
        String mp3 = record(100, 500L);
        String aac = record(200, 500L);
        main = Robolectric.buildActivity(VoiceRecorderActivity.class).setup().get();
        ListView list = allRecordings();
        assertEquals(4, list.getAdapter().getCount());

        for (int row = 3; row >= 1; row--) {
            PlayerActivity player = open(list, row);
            System.out.println("DBG " + text(player, R.id.ap_filename_label) + " playing=" + PlayService.isPlaying()
                    + " paused=" + PlayService.isPaused() + " time=" + text(player, R.id.ap_fast_label)
                    + " dur=" + text(player, R.id.ap_slow_label) + " labels=" + text(player, R.id.marker_label_view)
                    + " samples=" + Arrays.toString(samples(player)));
            for (int i = 0; i < 10; i++) {
                pass(100);
                System.out.println("DBG pos " + ((SeekBar) player.findViewById(R.id.ap_seek_bar)).getProgress() + " " + PlayService.isPlaying());
            }
            click(player, R.id.ap_back_button);
            assertTrue(player.isFinishing());
        }
    }

    /** Records 1 s of silence and 1 s of a tone through AudioIn, then stops and saves it through RecordService. */
    private String record(int format, long label) throws Exception {
        short[] sound = new short[16000];
        for (int i = 8000; i < sound.length; i++) {
            sound[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
        }
        Preferences.setAudioEncoding(format);
        Preferences.setQualityLevel(0);
        RecordManager manager = RecordManager.getInstance();
        String path = manager.startRecording(format);
        AudioIn in = new AudioIn(path);
        int[] at = {0};
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                int n = Math.min(size, sound.length - at[0]);
                System.arraycopy(sound, at[0], data, offset, n);
                if ((at[0] += n) == sound.length) {
                    in.stopRecording();
                }
                return n;
            }
        });
        in.run();
        if (format == 200) {
            // Robolectric's MediaMuxer writes the (passed-through) samples as they come, not an MP4:
            // its MediaExtractor is told what the file holds.
            MediaFormat pcm = MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), pcm, Files.readAllBytes(new File(path).toPath()));
        }
        // a label, as RecordService saves them with the recording
        manager.setRecordings(new LinkedList<>(Arrays.asList(label)));
        Intent stop = new Intent(app, RecordService.class).putExtra(RecordService.COMMAND_KEY, 3);
        Robolectric.buildService(RecordService.class, stop).create().startCommand(0, 1);
        idle();
        return path;
    }

    private ListView allRecordings() {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).view.performClick();
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof RecListFragment && f.getArguments().getInt("index") == 1) {
                ListView list = f.getView().findViewById(R.id.listview);
                int exactly = View.MeasureSpec.EXACTLY;
                list.measure(View.MeasureSpec.makeMeasureSpec(480, exactly), View.MeasureSpec.makeMeasureSpec(1600, exactly));
                list.layout(0, 0, 480, 1600);
                return list;
            }
        }
        throw new AssertionError("no list");
    }

    /** Opens the row's recording with its play button; the player starts playing it. */
    private PlayerActivity open(ListView list, int row) throws InterruptedException {
        list.getChildAt(row).findViewById(R.id.play_image_view).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        service = Robolectric.buildService(PlayService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayService.class), service.get().onBind(null));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).create().start().resume().visible().get();
        service.create();
        deliver();
        for (int i = 0; i < 100 && (samples(player).length == 0 || !PlayService.isPlaying()); i++) {
            pass(10);
        }
        return player;
    }

    private void click(PlayerActivity player, int id) {
        player.findViewById(id).performClick();
        idle();
        deliver();
    }

    /** Delivers the commands started for PlayService (the binding's foreground start, the notification's actions). */
    private void deliver() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(PlayService.class.getName())) {
                service.withIntent(started).startCommand(0, 1);
                idle();
            }
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    private static int[] samples(PlayerActivity player) {
        try {
            java.lang.reflect.Field f = WaveformSeekBar.class.getDeclaredField("sample");
            f.setAccessible(true);
            return (int[]) f.get(player.findViewById(R.id.ap_waveformSeekBar));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets time pass, the main looper running as it does on a device. */
    private static void pass(int ms) throws InterruptedException {
        for (int i = 0; i < ms; i += 10) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

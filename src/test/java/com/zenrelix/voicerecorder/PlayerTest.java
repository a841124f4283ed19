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
import com.zenrelix.voicerecorder.audio.AudioFileFormat;
import com.zenrelix.voicerecorder.audio.AudioIn;
import com.zenrelix.voicerecorder.audio.PlayService;
import com.zenrelix.voicerecorder.audio.RecFileData;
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
    private ActivityController<VoiceRecorderActivity> main;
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
        File wav = record(300, 1500L);
        File mp3 = record(100, 1500L);
        File aac = record(200, 1500L);
        main = Robolectric.buildActivity(VoiceRecorderActivity.class).setup();
        ListView list = allRecordings();
        assertEquals(4, list.getAdapter().getCount());

        // Each format opens with its name, duration, label count and waveform (1 s of silence, then the tone).
        // Under Robolectric the WAV's PCM goes to its AudioTrack, which takes it all at once: the WAV plays to
        // its end at once, and the player rewinds and waits. No MP3 decoder is listed, so the MP3 plays its
        // timeline undecoded. The AAC file holds what Robolectric's muxer wrote, which ExoPlayer can't read.
        File[] files = {aac, mp3, wav};
        for (int row = 1; row <= 3; row++) {
            PlayerActivity player = open(list, row);
            assertEquals(files[row - 1].getName(), text(player, R.id.ap_filename_label));
            assertEquals("00:02", text(player, R.id.ap_slow_label));
            assertEquals("Labels (1)", text(player, R.id.marker_label_view));
            int[] levels = samples(player);
            System.out.println("DBG " + files[row - 1].getName() + " " + levels.length + " " + Arrays.toString(levels));
            assertEquals(0, levels[levels.length / 4]);
            assertTrue(levels[levels.length * 3 / 4] > 50000);
            assertEquals(row == 2, PlayService.isPlaying());
            if (row == 3) {
                assertEquals(0, progress(player));
                assertEquals(app.getString(R.string.action_play), notification().actions[0].title.toString());
            }
            close(player);
        }

        // The MP3: play, pause with the play button, resume from the notification, seek on the waveform,
        // double the speed, jump to the label
        PlayerActivity player = open(list, 2);
        assertEquals(app.getString(R.string.action_pause), notification().actions[0].title.toString());
        int at = progress(player);
        pass(300);
        System.out.println("DBG at " + at + " -> " + progress(player));
        assertTrue(progress(player) > at + 200);
        click(player, R.id.ap_play_button);
        assertTrue(PlayService.isPaused());
        pass(100);
        at = progress(player);
        pass(300);
        assertEquals(at, progress(player));
        notification().actions[0].actionIntent.send();
        deliver();
        assertTrue(PlayService.isPlaying());
        assertEquals(app.getString(R.string.action_pause), notification().actions[0].title.toString());

        WaveformSeekBar waveform = player.findViewById(R.id.ap_waveformSeekBar);
        touch(waveform, waveform.getWidth() / 4f);
        pass(50);
        System.out.println("DBG seek " + progress(player));
        assertEquals(500, progress(player), 80);
        at = progress(player);
        pass(200);
        int normal = progress(player) - at;
        click(player, R.id.ap_speed_button);
        choose(8 - 1);
        assertEquals("x2", text(player, R.id.ap_speed_label));
        at = progress(player);
        pass(200);
        System.out.println("DBG speed " + normal + " vs " + (progress(player) - at));
        assertEquals(2.0, (progress(player) - at) / (double) normal, 0.3);

        click(player, R.id.ap_flag_button);
        choose(0);
        pass(50);
        System.out.println("DBG label " + progress(player));
        assertEquals(1500, progress(player), 80);

        // The editor: the playback pauses; the rename reaches the file, its row and the list
        click(player, R.id.ap_edit_button);
        assertTrue(PlayService.isPaused());
        Intent edit = shadowOf(player).getNextStartedActivity();
        assertEquals(mp3.getPath(), edit.getStringExtra("edit_file_name"));
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        editor.findViewById(R.id.edit_rename_button).performClick();
        idle();
        EditText name = dialog(editor, "RenameFileDialog").findViewById(R.id.nameInput);
        assertEquals(mp3.getName().replace(".mp3", ""), name.getText().toString());
        name.setText("Interview");
        name.getRootView().findViewById(R.id.saveButton).performClick();
        idle();
        File renamed = new File(mp3.getParent(), "Interview.mp3");
        assertFalse(mp3.exists());
        assertTrue(renamed.exists());
        assertEquals("Interview.mp3", text(editor, R.id.edit_file_name));
        assertNull(Recordings.loadRecording(mp3.getName()));
        assertEquals(renamed.getPath(), Recordings.loadRecording("Interview.mp3").getFullPath());
        editor.findViewById(R.id.edit_note_button).performClick();
        idle();
        EditText note = dialog(editor, "AddNoteDialog").findViewById(R.id.fragment_feedback_subject);
        note.setText("Call Bob");
        note.getRootView().findViewById(R.id.btnSave).performClick();
        idle();
        assertEquals("Call Bob", Recordings.loadRecording("Interview.mp3").getNote());
        editor.finish();
        close(player);
        assertEquals("Interview.mp3", ((RecFileData) list.getAdapter().getItem(2)).getFileName());

        // Reopened, it still has its label
        player = open(list, 2);
        assertEquals("Interview.mp3", text(player, R.id.ap_filename_label));
        assertEquals("Labels (1)", text(player, R.id.marker_label_view));
        assertEquals(View.VISIBLE, player.findViewById(R.id.ap_notes_icon).getVisibility());
        close(player);
    }

    /** Records 1 s of silence and 1 s of a tone through AudioIn, then stops and saves it through RecordService. */
    private File record(int format, long label) throws Exception {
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
        // a label, as RecordService saves them with the recording
        manager.setRecordings(new LinkedList<>(Arrays.asList(label)));
        Intent stop = new Intent(app, RecordService.class).putExtra(RecordService.COMMAND_KEY, 3);
        Robolectric.buildService(RecordService.class, stop).create().startCommand(0, 1);
        idle();
        String ext = AudioFileFormat.getExtension(format);
        File saved = new File(FileUtil.getAllRecordingsDirectory()).listFiles((dir, n) -> n.endsWith(ext))[0];
        if (format == 200) {
            // Robolectric's MediaMuxer writes the samples (passed through its MediaCodec) as they come, not
            // an MP4: its MediaExtractor is told what the file holds.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(saved.getPath()),
                    MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1), Files.readAllBytes(saved.toPath()));
        }
        return saved;
    }

    private ListView allRecordings() {
        ((TabLayout) main.get().findViewById(R.id.tab_layout)).getTabAt(1).view.performClick();
        idle();
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof RecListFragment && f.getArguments().getInt("index") == 1) {
                return f.getView().findViewById(R.id.listview);
            }
        }
        throw new AssertionError("no list");
    }

    /** Opens the row's recording with its play button; the player loads the waveform and starts playing. */
    private PlayerActivity open(ListView list, int row) throws InterruptedException {
        int exactly = View.MeasureSpec.EXACTLY;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, exactly), View.MeasureSpec.makeMeasureSpec(1600, exactly));
        list.layout(0, 0, 480, 1600);
        list.getChildAt(row).findViewById(R.id.play_image_view).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        main.pause();
        // the first command binds PlayService: Android creates it, and it starts itself in the foreground
        service = Robolectric.buildService(PlayService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayService.class), service.get().onBind(null));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        service.create();
        deliver();
        for (int i = 0; i < 100 && (samples(player).length == 0 || PlayService.isPlaying() != true); i++) {
            pass(10);
        }
        return player;
    }

    /** The back button stops the playback and closes the player; the list comes back. */
    private void close(PlayerActivity player) {
        click(player, R.id.ap_back_button);
        assertTrue(player.isFinishing());
        assertNull(notifications().getNotification(999));
        assertFalse(PlayService.isPlaying() || PlayService.isPaused());
        main.resume();
        idle();
    }

    /** Picks an item of the menu that was shown last (the speed menu, the labels menu). */
    private void choose(int position) {
        java.util.List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView items = find(windows.get(windows.size() - 1), ListView.class);
        items.performItemClick(items.getChildAt(position), position, position);
        idle();
        deliver();
    }

    private void touch(View view, float x) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
        }
        idle();
        deliver();
    }

    private static View dialog(EditActivity editor, String tag) {
        return ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    private Notification notification() {
        Notification n = notifications().getNotification(999);
        assertNotNull(n);
        return n;
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static int progress(PlayerActivity player) {
        return ((SeekBar) player.findViewById(R.id.ap_seek_bar)).getProgress();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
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

package com.zenrelix.voicerecorder;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.tabs.TabLayout;
import com.masoudss.lib.WaveformSeekBar;
import com.zenrelix.stubserver.DropboxServer;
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

import org.junit.After;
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
import java.util.Arrays;
import java.util.LinkedList;
import java.util.function.BooleanSupplier;

import static com.zenrelix.voicerecorder.RecordServiceHost.idle;
import static com.zenrelix.voicerecorder.RecordServiceHost.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
    private DropboxServer dropbox;

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        // Runs AsyncTask work on the calling thread, so anything loaded in the background is done
        // by the time the call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Sets the emulated clock to the wall-clock time, so times read through SystemClock agree
        // with System.currentTimeMillis.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // External storage has to report mounted before anything records into it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // RecordManager asks MediaPlayer for the duration of what it saves: 2 s here
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Skips the first-run wizard, so the main screen opens straight on its tabs.
        Preferences.setWizardFinished(app, true);
        // A rename also asks Dropbox to move its copy: the stand-in server answers on this machine.
        dropbox = new DropboxServer(0, Files.createTempDirectory("dropbox").toFile());
        // Port 0 lets the system pick a free port; the property tells the app which port was
        // taken.
        System.setProperty("dropbox.server", "http://localhost:" + dropbox.getPort());
    }

    @After
    public void tearDown() {
        // Stops the server so its port does not outlive the test.
        dropbox.stop();
    }

    @Test
    public void playsAndEditsARecordingFromTheList() throws Exception {
        File wav = record(300);
        File mp3 = record(100);
        File aac = record(200);
        main = Robolectric.buildActivity(VoiceRecorderActivity.class).setup();
        ListView list = allRecordings();
        // Three recordings give four rows. The recordings sit at rows 1 to 3, newest first: aac at
        // 1, mp3 at 2, wav at 3.
        assertEquals(4, list.getAdapter().getCount());

        // Under Robolectric the AAC file holds what its muxer wrote, which ExoPlayer can't read; the WAV's PCM
        // goes to its AudioTrack, which takes it all at once, so the WAV ends at once: the player rewinds and
        // waits. No MP3 decoder is listed, so the MP3 plays its timeline undecoded.
        PlayerActivity player = open(list, 1, aac);
        assertFalse(PlayService.isPlaying());
        close(player);
        player = open(list, 3, wav);
        ImageView button = player.findViewById(R.id.ap_play_button);
        // This waits for the pause icon. It shows once the WAV has ended and the player has
        // rewound.
        until(() -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.baseline_pause_white_24);
        assertTrue(PlayService.isPaused());
        pass(100);
        // Rewound to the start: progress is 0 and the notification offers play again.
        assertEquals(0, progress(player));
        assertEquals(app.getString(R.string.action_play), notification().actions[0].title.toString());
        close(player);

        // The MP3: pause and resume with the play button, jump to the label, seek on the waveform, double the
        // speed, pause and resume from the notification
        player = open(list, 2, mp3);
        until(PlayService::isPlaying);
        assertEquals(app.getString(R.string.action_pause), notification().actions[0].title.toString());
        int at = progress(player);
        pass(300);
        // 300 ms of playback must move the bar by more than 200 ms; the rest is slack for timing.
        assertTrue(progress(player) > at + 200);
        click(player, R.id.ap_play_button);
        assertTrue(PlayService.isPaused());
        pass(100);
        at = progress(player);
        pass(300);
        // While paused, progress must not move at all.
        assertEquals(at, progress(player));
        click(player, R.id.ap_flag_button);
        // The first label is the one record() stores at 1500 ms, so choosing it seeks there.
        choose(0);
        pass(100);
        assertEquals(1500, progress(player));
        click(player, R.id.ap_play_button);
        assertTrue(PlayService.isPlaying());

        WaveformSeekBar waveform = player.findViewById(R.id.ap_waveformSeekBar);
        // A quarter of the width of a 2000 ms recording is 500 ms. The 80 ms tolerance covers the
        // 50 ms played after the seek.
        touch(waveform, waveform.getWidth() / 4f);
        pass(50);
        assertEquals(500, progress(player), 80);
        at = progress(player);
        pass(200);
        // Distance played in 200 ms at normal speed, the baseline for the speed check.
        int normal = progress(player) - at;
        click(player, R.id.ap_speed_button);
        // Item 7 of the speed menu is the one whose label reads x2.
        choose(7);
        assertEquals("x2", text(player, R.id.ap_speed_label));
        at = progress(player);
        pass(200);
        // At x2 the same 200 ms covers about twice the baseline, within 0.3.
        assertEquals(2.0, (progress(player) - at) / (double) normal, 0.3);

        // Action 0 toggles between pause and play; action 1 stops.
        action(0);
        assertTrue(PlayService.isPaused());
        assertEquals(app.getString(R.string.action_play), notification().actions[0].title.toString());
        action(0);
        assertTrue(PlayService.isPlaying());

        // The editor: the playback pauses; the rename and the note reach the file, its row and the list
        click(player, R.id.ap_edit_button);
        // Opening the editor pauses playback; it does not stop it.
        assertTrue(PlayService.isPaused());
        Intent edit = shadowOf(player).getNextStartedActivity();
        assertEquals(mp3.getPath(), edit.getStringExtra("edit_file_name"));
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        EditText name = dialog(editor, R.id.edit_rename_button, "RenameFileDialog").findViewById(R.id.nameInput);
        assertEquals(mp3.getName().replace(".mp3", ""), name.getText().toString());
        name.setText("Interview");
        name.getRootView().findViewById(R.id.saveButton).performClick();
        idle();
        File renamed = new File(mp3.getParent(), "Interview.mp3");
        assertTrue(renamed.exists() && !mp3.exists());
        assertEquals("Interview.mp3", text(editor, R.id.edit_file_name));
        // The database row follows the file to its new name.
        assertEquals(renamed.getPath(), Recordings.loadRecording("Interview.mp3").getFullPath());
        EditText note = dialog(editor, R.id.edit_note_button, "AddNoteDialog").findViewById(R.id.fragment_feedback_subject);
        note.setText("Call Bob");
        note.getRootView().findViewById(R.id.btnSave).performClick();
        idle();
        assertEquals("Call Bob", Recordings.loadRecording("Interview.mp3").getNote());
        editor.finish();
        close(player);
        // The renamed file keeps row 2 in the list.
        assertEquals("Interview.mp3", ((RecFileData) list.getAdapter().getItem(2)).getFileName());

        // Reopened from the list, it keeps its label; the notification's stop closes the player
        player = open(list, 2, renamed);
        // The notes icon shows because a note was saved in the editor.
        assertEquals(View.VISIBLE, player.findViewById(R.id.ap_notes_icon).getVisibility());
        until(PlayService::isPlaying);
        action(1);
        assertTrue(player.isFinishing());
        assertNull(notifications().getNotification(999));
    }

    /**
     * Records 1 s of silence and 1 s of a tone through AudioIn, then stops and saves it through RecordService, with
     * a label at 1.5 s.
     */
    private File record(int format) throws Exception {
        // 16000 samples at the 8000-per-second rate the sine assumes: samples 0 to 7999 stay
        // silent, and 8000 to 15999 carry a 440 Hz tone of amplitude 8000.
        short[] sound = new short[16000];
        for (int i = 8000; i < sound.length; i++) {
            sound[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
        }
        Preferences.setAudioEncoding(format);
        Preferences.setQualityLevel(0);
        RecordManager manager = RecordManager.getInstance();
        String path = manager.startRecording(format);
        AudioIn in = new AudioIn(path);
        // A one-element array, so the anonymous source can advance the read position.
        int[] at = {0};
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Hands out at most what is left of the sound.
                int n = Math.min(size, sound.length - at[0]);
                System.arraycopy(sound, at[0], data, offset, n);
                // After the last sample the recording is stopped, which lets in.run() below
                // return.
                if ((at[0] += n) == sound.length) {
                    in.stopRecording();
                }
                return n;
            }
        });
        // Runs the capture loop on the test thread until the source stops it.
        in.run();
        // a label, as RecordService saves them with the recording
        manager.setRecordings(new LinkedList<>(Arrays.asList(1500L)));
        Intent stop = new Intent(app, RecordService.class).putExtra(RecordService.COMMAND_KEY, 3);
        // Robolectric does not run the started service by itself, so the stop command is delivered
        // here.
        Robolectric.buildService(RecordService.class, stop).create().startCommand(0, 1);
        idle();
        String ext = AudioFileFormat.getExtension(format);
        // Each format is recorded once, so only one file carries this extension.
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

    /**
     * Opens the row's recording with its play button: the player shows its name, duration, label count and
     * waveform (silence, then the tone) and starts playing it.
     */
    private PlayerActivity open(ListView list, int row, File file) throws InterruptedException {
        int exactly = View.MeasureSpec.EXACTLY;
        // A ListView creates its rows only once laid out. 1600 px is tall enough for every row to
        // be a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, exactly), View.MeasureSpec.makeMeasureSpec(1600, exactly));
        list.layout(0, 0, 480, 1600);
        list.getChildAt(row).findViewById(R.id.play_image_view).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        // the first command binds PlayService: Android creates it, and it starts itself in the foreground
        service = Robolectric.buildService(PlayService.class);
        // The binding must be in place before the activity is built, since setting the activity up
        // binds PlayService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayService.class), service.get().onBind(null));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // The service is created only after the activity has bound it. deliver() then hands over
        // the foreground start.
        service.create();
        deliver();
        assertEquals(file.getName(), text(player, R.id.ap_filename_label));
        // 00:02 comes from the 2000 ms duration the MediaPlayer shadow reports.
        assertEquals("00:02", text(player, R.id.ap_slow_label));
        assertEquals("Labels (1)", text(player, R.id.marker_label_view));
        until(() -> samples(player).length > 0);
        // the loaded waveform hides the progress bar; the time labels keep the row's two ends
        View total = player.findViewById(R.id.ap_slow_label);
        ((View) total.getParent()).measure(View.MeasureSpec.makeMeasureSpec(480, exactly), 0);
        ((View) total.getParent()).layout(0, 0, 480, 40);
        assertEquals(480, total.getRight());
        int[] levels = samples(player);
        // A quarter of the way in falls in the silent first second; three quarters falls in the
        // tone.
        assertEquals(0, levels[levels.length / 4]);
        assertTrue(levels[levels.length * 3 / 4] > 50000);
        return player;
    }

    /** The back button stops the playback and closes the player; the list comes back. */
    private void close(PlayerActivity player) {
        click(player, R.id.ap_back_button);
        assertTrue(player.isFinishing());
        // Closing removes the notification and leaves the service neither playing nor paused.
        assertNull(notifications().getNotification(999));
        assertFalse(PlayService.isPlaying() || PlayService.isPaused());
        // Resuming main brings the list back for the next open().
        main.resume();
        idle();
    }

    /** Picks an item of the PowerMenu shown last (the speed menu, the labels menu). */
    private void choose(int position) {
        java.util.List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // The last window is the most recently shown popup.
        ListView items = windows.get(windows.size() - 1).findViewById(R.id.power_menu_listView);
        items.performItemClick(items.getChildAt(position), position, position);
        idle();
        deliver();
    }

    private void touch(View view, float x) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A DOWN and an UP at the same time and place make a tap at x, halfway down the view.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
        }
        idle();
        deliver();
    }

    private static View dialog(EditActivity editor, int button, String tag) {
        editor.findViewById(button).performClick();
        idle();
        // The dialog's decor view, so findViewById reaches the dialog's own fields.
        return ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    private void action(int index) throws Exception {
        // Sending the PendingIntent only queues a service start; deliver() runs it.
        notification().actions[index].actionIntent.send();
        deliver();
    }

    private Notification notification() {
        return notifications().getNotification(999);
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static int progress(PlayerActivity player) {
        return ((SeekBar) player.findViewById(R.id.ap_seek_bar)).getProgress();
    }

    private void click(PlayerActivity player, int id) {
        player.findViewById(id).performClick();
        idle();
        deliver();
    }

    /** Delivers the commands started for PlayService (the binding's foreground start, the notification's actions). */
    private void deliver() {
        Intent started;
        // Robolectric queues started services without running them. The loop runs until the queue
        // is empty, since a command can start another. Intents for other services are dropped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(PlayService.class.getName())) {
                service.withIntent(started).startCommand(0, 1);
                idle();
            }
        }
        // Once the service stops itself, it is destroyed and dropped, so the next open() builds a
        // fresh one. The null check covers calls made after that.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    private static int[] samples(PlayerActivity player) {
        try {
            // Reads the library's private "sample" field, which holds the loaded waveform levels.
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

    private static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of pass(10). The final assert makes a condition that never came true
        // fail the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            pass(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}

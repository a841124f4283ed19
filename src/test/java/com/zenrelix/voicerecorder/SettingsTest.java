/*
 * Changes recording settings and the default file name from the main screen's drawer, then records
 * and checks the saved file. setUp makes each read of the microphone shadow sleep as long as its
 * samples last at the current rate, so recordings take real time. It also builds one main activity
 * per test. Activities started from the drawer are built by hand from the started intent, and
 * their result is handed back to the main activity. record presses record and stop, then waits for
 * one file matching a name pattern and for its database row.
 */
package com.zenrelix.voicerecorder;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.VibratorManager;
import android.provider.Settings;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.navigation.NavigationView;
import com.zenrelix.voicerecorder.audio.RecordService;
import com.zenrelix.voicerecorder.dbmodel.Recordings;
import com.zenrelix.voicerecorder.files.FileUtil;
import com.zenrelix.voicerecorder.ui.NDSpinner;
import com.zenrelix.voicerecorder.ui.SettingsActivity;
import com.zenrelix.voicerecorder.util.Preferences;
import com.zenrelix.voicerecorder.util.RoundedBackgroundSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

import static com.zenrelix.voicerecorder.RecordServiceHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs: the recording settings (sample rate and format) and the default file name pattern, both opened from the
 * main screen's drawer, and the recordings made after them. The microphone is Robolectric's AudioRecord, fed
 * silence in real time.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private VoiceRecorderActivity main;
    private RecordServiceHost services;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        services = new RecordServiceHost(app);
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // The sleep matches the samples' duration at the rate read on each call: 1024
                    // samples at 22050 Hz give 1024000 / 22050 = 46 ms. The max keeps at least 1
                    // ms when that rounds to 0.
                    Thread.sleep(Math.max(1, size * 1000L / Preferences.getSampleRate()));
                } catch (InterruptedException e) {
                    return 0;
                }
                // Every requested sample counts as read and the array is left as it is, so the
                // audio is silence.
                return size;
            }
        });
        // Every media source reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Haptic feedback is switched on system-wide; the first test expects a click vibration
        // from the settings screen.
        Settings.System.putInt(app.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
        // Without this the main activity finishes and starts the wizard instead, as StartTest
        // shows.
        Preferences.setWizardFinished(app, true);
        main = Robolectric.buildActivity(VoiceRecorderActivity.class).setup().get();
    }

    @Test
    public void recordsInTheRateAndFormatChosenInSettings() throws Exception {
        assertEquals("MP3, 44100 Hz", text(main, R.id.formatTxt));
        drawerItem(R.id.settings_layout).performClick();
        // Robolectric only records started activities, so the settings screen is built from this
        // intent by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        Spanned wav = (Spanned) ((TextView) settings.findViewById(R.id.mode_3)).getText();
        // The first rounded span on the third mode's label must cover exactly ".wav".
        RoundedBackgroundSpan tag = wav.getSpans(0, wav.length(), RoundedBackgroundSpan.class)[0];
        assertEquals(".wav", wav.subSequence(wav.getSpanStart(tag), wav.getSpanEnd(tag)).toString());

        settings.findViewById(R.id.mode_1).performClick();
        assertEquals(settings.getString(R.string.mode_1_description), text(settings, R.id.mode_description));
        settings.findViewById(R.id.mode_3).performClick();
        VibratorManager vibrators = (VibratorManager) app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
        // Choosing a mode plays the click effect on the default vibrator.
        assertEquals(VibrationEffect.EFFECT_CLICK, shadowOf(vibrators.getDefaultVibrator()).getEffectId());
        settings.finish();
        // The result is delivered by hand with the same intent; the main screen then shows the new
        // format and rate.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals("WAV, 22050 Hz", text(main, R.id.formatTxt));

        // The dot is escaped because record matches names as a regular expression.
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(record("voice_x--001\\.wav").toPath()));
        assertEquals("RIFF", new String(header.array(), 0, 4, "US-ASCII"));
        // In a canonical WAV header the sample rate is the little-endian 32-bit integer at byte
        // 24.
        assertEquals(22050, header.order(ByteOrder.LITTLE_ENDIAN).getInt(24));
    }

    @Test
    public void namesTheNextRecordingAsTheFilenameDialogPreviews() throws Exception {
        // The encoding is set straight in Preferences, not through the settings screen.
        Preferences.setAudioEncoding(300);
        View dialog = openFilenameDialog();
        assertEquals("123", text(dialog, R.id.default_filename_preview));
        ((EditText) dialog.findViewById(R.id.default_filename_input)).setText("Memo ");
        ((NDSpinner) dialog.findViewById(R.id.dateTimeSpinner)).setSelection(2);
        // Gives posted work 100 ms of main-looper time so the preview follows the new prefix and
        // style.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        String preview = text(dialog, R.id.default_filename_preview);
        // The preview now holds only the date and time in the third style, without the prefix.
        assertTrue(preview, preview.matches("\\d\\d-\\d\\d-\\d{4} \\d\\d-\\d\\d-\\d\\d"));
        dialog.findViewById(R.id.btnSave).performClick();
        idle();
        assertNull(filenameDialog());

        // the preview shows the style at the dialog's opening; the file has it at its saving
        String name = record("Memo " + preview.replaceAll("\\d", "\\\\d") + "\\.wav").getName();
        SimpleDateFormat style = new SimpleDateFormat("MM-dd-yyyy HH-mm-ss", Locale.getDefault());
        // substring(5, length - 4) drops "Memo " and ".wav". The result is how far the saved time
        // trails the preview: a preview at 10-00-00 and a file at 10-00-03 give 3000 ms.
        long late = style.parse(name.substring(5, name.length() - 4)).getTime() - style.parse(preview).getTime();
        assertTrue(name, late >= 0 && late < 60000);

        // a name with a character no file name may hold is refused, and the dialog stays
        dialog = openFilenameDialog();
        assertEquals("Memo ", text(dialog, R.id.default_filename_input));
        ((EditText) dialog.findViewById(R.id.default_filename_input)).setText("a/b");
        dialog.findViewById(R.id.btnSave).performClick();
        idle();
        // Still added after Save, so a refused name keeps the dialog open, and the stored prefix
        // stays "Memo ".
        assertTrue(filenameDialog().isAdded());
        assertEquals(main.getString(R.string.default_filename_error, "#<$+%>!`&*|{?\"=}/:\\@"),
                ShadowToast.getTextOfLatestToast());
        assertEquals("Memo ", Preferences.getFilenamePrefix());
    }

    private View openFilenameDialog() {
        drawerItem(R.id.filename_layout).performClick();
        // Lets the transaction that shows the dialog commit before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // the whole Save button shows on the host's default screen
        View save = filenameDialog().getView().findViewById(R.id.btnSave);
        Rect shown = new Rect();
        // The visible rectangle must exist and be as tall as the button, so no part of it is
        // clipped.
        assertTrue(save.getGlobalVisibleRect(shown) && save.getHeight() > 0 && shown.height() == save.getHeight());
        return filenameDialog().getView();
    }

    private DialogFragment filenameDialog() {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DefaultFilenameDialog");
    }

    /** Records a moment from the recorder tab and returns the saved file, whose name must match the pattern. */
    private File record(String pattern) throws Exception {
        press(R.id.btn_record);
        // Real time passes so the sleeping microphone shadow delivers about 300 ms of samples.
        Thread.sleep(300);
        press(R.id.btn_stop);
        File dir = new File(FileUtil.getAllRecordingsDirectory());
        String[] names = dir.list((d, n) -> n.matches(pattern));
        // Exactly one whole-name match is required; on failure the message lists every name in the
        // folder.
        assertEquals(pattern + " in " + String.join(", ", dir.list()), 1, names.length);
        // The row may be saved after stop returns, so this polls up to 500 times 10 ms, about 5
        // seconds.
        for (int i = 0; i < 500 && Recordings.loadRecording(names[0]) == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull(Recordings.loadRecording(names[0]));
        return new File(dir, names[0]);
    }

    private void press(int id) {
        services.press(main.findViewById(id));
    }

    private View drawerItem(int id) {
        NavigationView nav = main.findViewById(R.id.side_nav_view);
        // The drawer's entries live in the first header view, not the menu, so they are found by
        // id there.
        return nav.getHeaderView(0).findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}

package com.zenrelix.voicerecorder;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.navigation.NavigationView;
import com.zenrelix.voicerecorder.ui.SpeechRecognizerActivity;
import com.zenrelix.voicerecorder.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: dictation, opened from the main screen's drawer. The recognizer is Robolectric's SpeechRecognizer, which
 * the test feeds with results as Android's recognition service would.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

    private SpeechRecognizerActivity speech;
    private ShadowSpeechRecognizer recognizer;

    @Before
    public void setUp() {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(RECORD_AUDIO, POST_NOTIFICATIONS, READ_PHONE_STATE);
        Preferences.setWizardFinished(app, true);
        VoiceRecorderActivity main = Robolectric.buildActivity(VoiceRecorderActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.side_nav_view);
        nav.getHeaderView(0).findViewById(R.id.speech_recognizer_layout).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        speech = Robolectric.buildActivity(SpeechRecognizerActivity.class, intent).setup().get();
        recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void dictatesPartialThenFinalResultsAndCopiesThem() {
        speak();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getLastRecognizerIntent().getAction());
        assertNotNull(listening());
        recognizer.triggerOnPartialResults(results("hello", "wor"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("hello wor", text(R.id.textView));
        assertEquals("", text(R.id.textEdit));
        recognizer.triggerOnResults(results("hello world", null));
        assertEquals("hello world", text(R.id.textEdit));
        assertNull(listening());

        // a second phrase is added after a space
        speak();
        recognizer.triggerOnResults(results("again", null));
        assertEquals("hello world again", text(R.id.textEdit));

        speech.findViewById(R.id.copyToClipboardButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) speech.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello world again", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(speech.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorsCommitTheWordsHeardSoFar() {
        // no match after partials (offline recognizers): the partial words, stable and unstable, become the result
        speak();
        recognizer.triggerOnPartialResults(results("good", "bye"));
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("good bye", text(R.id.textEdit));
        assertNull(listening());

        // any other error ends listening with what was heard; a second error in the same session is ignored
        speak();
        recognizer.triggerOnPartialResults(results("see", "you"));
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals("good bye see you", text(R.id.textEdit));
        assertNull(listening());
        speech.findViewById(R.id.speakHereButton).performClick();
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertNotNull(listening());
    }

    @Test
    public void recognizersWithoutUnstableTextAndWithAlternativesGiveEachPhraseOnce() {
        // partials without unstable text; the final result lists its alternatives, best first
        speak();
        recognizer.triggerOnPartialResults(results("hello", null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("hello", text(R.id.textView));
        Bundle alternatives = results("hello world", null);
        alternatives.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).add("hello word");
        recognizer.triggerOnResults(alternatives);
        assertEquals("hello world", text(R.id.textEdit));

        // a no-match error after such partials commits the stable words
        speak();
        recognizer.triggerOnPartialResults(results("again", null));
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("hello world again", text(R.id.textEdit));
        // and so does one after partials with an empty unstable list
        speak();
        Bundle emptyUnstable = results("once more", null);
        emptyUnstable.putStringArrayList("android.speech.extra.UNSTABLE_TEXT", new ArrayList<>());
        recognizer.triggerOnPartialResults(emptyUnstable);
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("hello world again once more", text(R.id.textEdit));

        // after an undo, a new phrase leaves nothing to redo
        speech.findViewById(R.id.undoButton).performClick();
        assertEquals("hello world again", text(R.id.textEdit));
        speak();
        recognizer.triggerOnResults(results("bye", null));
        speech.findViewById(R.id.redoButton).performClick();
        assertEquals("hello world again bye", text(R.id.textEdit));
    }

    /** Taps "speak" and lets the recognizer report it is ready, as it does at each start. */
    private void speak() {
        speech.findViewById(R.id.speakHereButton).performClick();
        recognizer.triggerOnReadyForSpeech(new Bundle());
    }

    /** The listening pulse tints the speak button; it is cleared when listening ends. */
    private Object listening() {
        return ((FrameLayout) speech.findViewById(R.id.speakHereFrame)).getBackground().getColorFilter();
    }

    private static Bundle results(String stable, String unstable) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(stable)));
        if (unstable != null) {
            bundle.putStringArrayList("android.speech.extra.UNSTABLE_TEXT", new ArrayList<>(Arrays.asList(unstable)));
        }
        return bundle;
    }

    private String text(int id) {
        return ((TextView) speech.findViewById(id)).getText().toString();
    }
}

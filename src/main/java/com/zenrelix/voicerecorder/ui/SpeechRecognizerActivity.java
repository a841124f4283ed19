/*
 * Turns speech into editable text with undo and redo. Tapping the speak button starts the platform
 * SpeechRecognizer with a free-form intent and a pulsing background. SpeechRecognitionListener,
 * wrapped in RecognizerListenerWithOfflineWorkaround, types partial text into a Typewriter view.
 * On a final result or an error it appends the collected words to the LinedEditText and stops the
 * pulse. A TextWatcher on the edit text keeps undo snapshots and the undo and redo button states
 * in step with the two stacks; clear and copy act on the whole text.
 */
package com.zenrelix.voicerecorder.ui;

import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.behavior.SystemBarBehavior;
import com.zenrelix.voicerecorder.util.RecognizerListenerWithOfflineWorkaround;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;

public class SpeechRecognizerActivity extends AppCompatActivity {

    private LinearLayout speakButton;
    private LinedEditText editText;
    ValueAnimator listenAnimator;
    private Typewriter typewriter;

    SpeechRecognizer speechRecognizer;
    /**
     * Each entry is a full copy of the text as it was before one edit, not a diff.
     */
    private Stack undoStack;
    private Stack redoStack;
    /**
     * Set by undo and redo around their setText, so that the watcher neither records the restored
     * text nor clears the redo stack.
     */
    private boolean restoringText = false;
    AppCompatImageView undoIcon;
    protected class SpeechRecognitionListener implements RecognitionListener {
        /**
         * Holds only the words from the latest callback; each partial or final result replaces
         * them rather than adding to them.
         */
        ArrayList results = new ArrayList(3);
        /**
         * Joins the words with spaces, with a leading space when text is already present; "hello"
         * plus ["big", "world"] becomes "hello big world". The single append fires the watcher
         * once, so one undo removes the whole delivery.
         */
        public void deliverResults() {
            Log.d("SpeechRecognizer", "onResult: " + results.toString());
            if(results.size() > 0) {
                if(!TextUtils.isEmpty(editText.getText().toString())) {
                    editText.append(" " + String.join(" ", results));
                } else {
                    editText.append(String.join(" ", results));
                }
                results.clear();
            }
            stopListeningAnimation();
        }
        @Override
        public void onBeginningOfSpeech() {
            Log.d("SpeechRecognizer", "onBeginningOfSpeech");
            // Drops any words left over from an earlier utterance before the new one starts.
            results.clear();
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            Log.d("SpeechRecognizer", "onBufferReceived");
        }

        @Override
        public void onEndOfSpeech() {
            Log.d("SpeechRecognizer", "onEndOfSpeech");
        }

        @Override
        public void onError(int error) {
            Log.d("SpeechRecognizer", "onError: " + error);
            // Errors also flush results, so partial words already gathered are kept in the text
            // and the pulse stops.
            deliverResults();
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
            Log.d("SpeechRecognizer", "onEvent");
        }

        @Override
        public void onPartialResults(Bundle bundle) {
            Log.d("SpeechRecognizer", "onPartialResults");
            results.clear();
            // The stable partial matches and the unstable tail found under the extra key are
            // joined and typed as a preview. Only the final result or an error writes to the edit
            // text.
            ArrayList<String> list =  bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            ArrayList<String> list2 =  bundle.getStringArrayList("android.speech.extra.UNSTABLE_TEXT");
            results.addAll(list);
            if(list2 != null)
                results.addAll(list2);
            Log.d("SpeechRecognizer", "Partial data: " + list.toString());
            Log.d("SpeechRecognizer", "Unstable matches: " + list2);
            typewriter.startTyping(String.join(" ", results), 40);
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            Log.d("SpeechRecognizer", "onReadyForSpeech");
        }

        @Override
        public void onResults(Bundle bundle) {
            Log.d("SpeechRecognizer", "onResults");
            results.clear();
            ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Only the first entry of the match list is kept; the other alternatives are ignored.
            if(!matches.isEmpty())
                results.add(matches.get(0));
            Log.d("SpeechRecognizer", "matches: " + matches.toString());
            deliverResults();
        }

        @Override
        public void onRmsChanged(float rmsdB) {

            Log.d("SpeechRecognizer", "onRmsChanged");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.speech_recognizer_activity);
        setTitle("");
        // Locked to portrait, so the activity is not rebuilt by rotation, which would drop the
        // undo stacks and the recognizer.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar mainToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mainToolbar);
        SystemBarBehavior systemBarBehavior = new SystemBarBehavior(this);
        AppBarLayout appBarLayout = findViewById(R.id.speechToolLayout);

        systemBarBehavior.attachAppBar(appBarLayout);

        systemBarBehavior.apply();
        typewriter = (Typewriter)findViewById(R.id.textView);
        speakButton = findViewById(R.id.speakHereButton);
        editText = (LinedEditText)findViewById(R.id.textEdit);

        LinearLayout bottomBar = findViewById(R.id.bottomBar);

        if(bottomBar != null) {
            SystemBarBehavior.applyBottomInsets(bottomBar);
        }
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);

        final Intent resultsIntent = new Intent(android.speech.
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        resultsIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        resultsIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                this.getPackageName());

        // The request asks for the default locale and for partial results, with 2000 ms silence
        // limits and a 3000 ms minimum input length.
        resultsIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());

        resultsIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        resultsIntent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", new Long(2000));
        resultsIntent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", new Long(2000));
        resultsIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, new Long(3000));
        SpeechRecognitionListener listener = new SpeechRecognitionListener();
        undoIcon = findViewById(R.id.undoImageView);
        undoIcon.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        redoIcon = findViewById(R.id.redoImageView);
        redoIcon.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        // The recognizer calls the wrapper, which in turn receives the listener.
        RecognizerListenerWithOfflineWorkaround workaround = new RecognizerListenerWithOfflineWorkaround(listener);
        speechRecognizer.setRecognitionListener(workaround);

        speakButton.setOnClickListener(v -> onSpeakClick(resultsIntent, v));

        LinearLayout undoButton = findViewById(R.id.undoButton);
        LinearLayout redoButton = findViewById(R.id.redoButton);
        undoButton.setOnClickListener(v -> onUndoClick(v));
        redoButton.setOnClickListener(v -> onRedoClick(v));

        // Both stacks must exist before the TextWatcher below is added, since it pushes on every
        // edit.
        undoStack = new Stack();
        redoStack = new Stack();

        LinearLayout clearButton = findViewById(R.id.clearTextButton);
        clearButton.setOnClickListener((v) -> onClearClick(v));

        LinearLayout copyToClipboardButton = findViewById(R.id.copyToClipboardButton);
        copyToClipboardButton.setOnClickListener((v) -> onCopyClick(v));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // charSequence is the text before the change. Any new edit drops the redo history,
                // so redo works only straight after undo.
                if(!restoringText) {
                    undoStack.push(charSequence.toString());
                    redoStack.clear();
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // This runs on every change, restores included, so the buttons and their white or
                // gray tint always match the stacks afterwards.
                if(!undoStack.isEmpty()) {
                    undoButton.setEnabled(true);
                    undoIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                } else {
                    undoButton.setEnabled(false);
                    undoIcon.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                }
                if(!redoStack.isEmpty()) {
                    redoButton.setEnabled(true);
                    redoIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                } else {
                    redoButton.setEnabled(false);
                    redoIcon.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void onSpeakClick(Intent resultsIntent, View v) {
        // Each tap starts a new listening session and shows a row of dots until the first partial
        // result replaces it.
        speechRecognizer.startListening(resultsIntent);
        startListeningAnimation();
        typewriter.startTyping(". . . . . . . . .", 160);
    }

    private void onUndoClick(View v) {
        undo();
    }

    private void onRedoClick(View v) {
        redo();
    }

    private void onClearClick(View v) {
        // Clearing goes through the watcher, so the cleared text can be brought back with undo.
        editText.setText("");
    }

    private void onCopyClick(View v) {
        copyToClipboard();
    }

    private static void applyColorFilter(Drawable background, ValueAnimator anim) {
        // Tints the speak frame's background with the current animated ARGB color, keeping the
        // drawable's own shape.
        background.setColorFilter((Integer) anim.getAnimatedValue(), PorterDuff.Mode.SRC_ATOP);
    }

    public void copyToClipboard() {
        try {
            String textToCopy = editText.getText().toString();
            // For empty text nothing is copied and no toast is shown; any exception is only
            // logged.
            if(!TextUtils.isEmpty(textToCopy)) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("VoiceX", textToCopy);
                clipboard.setPrimaryClip(clip);
                CharSequence text = getText(R.string.copied_to_clipboard);
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(this, text, duration);
                toast.show();
            }
        } catch (Exception ex) {
            Log.e("SpeechRecognizer", "", ex);
        }
    }

    public void redo() {
        // Mirror of undo: the current text goes onto the undo stack before the redo snapshot is
        // restored. With text "a b" after an undo from it, redo pushes "a" and restores "a b".
        if (!redoStack.isEmpty()) {
            restoringText = true;
            undoStack.push(editText.getText().toString());
            editText.setText((String)redoStack.pop());
            restoringText = false;
        }
    }

    public void startListeningAnimation() {
        FrameLayout fl2 = findViewById(R.id.speakHereFrame);
        Drawable background = fl2.getBackground();
        int colorFrom = ContextCompat.getColor(getApplicationContext(), R.color.ripple_start_color);
        int colorTo = ContextCompat.getColor(getApplicationContext(), R.color.speak_here_end_color);
        // The earlier animator is cancelled so that repeated taps do not stack pulses. The color
        // runs 600 ms each way, reversing without end until stopListeningAnimation.
        if(listenAnimator != null) {
            listenAnimator.cancel();
        }
        listenAnimator = ValueAnimator.ofArgb(colorFrom, colorTo);
        listenAnimator.addUpdateListener(anim -> applyColorFilter(background, anim));
        listenAnimator.setDuration(600);
        listenAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        listenAnimator.setRepeatCount(ValueAnimator.INFINITE);
        listenAnimator.setRepeatMode(ValueAnimator.REVERSE);
        listenAnimator.start();
    }
    public void stopListeningAnimation() {
        FrameLayout fl2 = findViewById(R.id.speakHereFrame);
        Drawable background = fl2.getBackground();
        // Works when no pulse is running; clearing the filter restores the original background.
        if(listenAnimator != null) {
            listenAnimator.cancel();
            listenAnimator = null;
        }
        background.clearColorFilter();
    }
    AppCompatImageView redoIcon;
    public void undo() {
        // Pushing the current text to redo before setText lets redo return to it. Example: with
        // text "a b" and "a" on top of the undo stack, undo shows "a" and redo holds "a b".
        if (!undoStack.isEmpty()) {
            restoringText = true;
            redoStack.push(editText.getText().toString());
            editText.setText((String)undoStack.pop());
            restoringText = false;
        }
    }
}

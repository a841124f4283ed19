package com.zenrelix.voicerecorder.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that types its text one character at a time.
 */
public class Typewriter extends AppCompatTextView {

    /**
     * The main looper makes every setText run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CharSequence text = "";
    private int index;
    private long delay;

    private final Runnable characterAdder = new Runnable() {
        @Override
        public void run() {
            // index starts at 0, so the first step shows an empty string. The full text shows when
            // index reaches text.length(), and then no further step is posted.
            setText(text.subSequence(0, index++));
            if (index <= text.length()) {
                handler.postDelayed(this, delay);
            }
        }
    };

    public Typewriter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Clears the view and types the text with delayMs between characters. A new call replaces the
     * text being typed.
     */
    public void startTyping(String text, int delayMs) {
        this.text = text;
        this.index = 0;
        this.delay = delayMs;
        // Any pending step of the previous text is dropped, so two sequences never interleave.
        handler.removeCallbacks(characterAdder);
        handler.post(characterAdder);
    }
}

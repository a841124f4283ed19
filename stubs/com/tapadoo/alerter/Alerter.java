package com.tapadoo.alerter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Stand-in for the Alerter banner library, because com.tapadoo alerter is not served. One alert
 * at a time: a coloured panel with title, text and buttons laid over the top of the activity's
 * window, which hides itself after its duration or through the static calls.
 */
public final class Alerter {

    private static View current;

    private final Activity activity;
    private final LinearLayout panel;
    private final TextView title;
    private final TextView text;
    private final LinearLayout buttons;
    private long durationMs = 3000;

    private Alerter(Activity activity) {
        this.activity = activity;
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        panel.setPadding(padding, padding, padding, padding);
        title = new TextView(activity);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        text = new TextView(activity);
        buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.END);
        panel.addView(title);
        panel.addView(text);
        panel.addView(buttons);
    }

    public static Alerter f(Activity activity) {
        return new Alerter(activity);
    }

    /** How long the alert stays, in milliseconds. */
    public Alerter k(long durationMs) {
        this.durationMs = durationMs;
        return this;
    }

    /** Background colour resource. */
    public Alerter j(int colorRes) {
        panel.setBackgroundColor(ContextCompat.getColor(activity, colorRes));
        return this;
    }

    /** Title string resource. */
    public Alerter m(int titleRes) {
        title.setText(titleRes);
        return this;
    }

    public Alerter l(CharSequence message) {
        text.setText(message);
        return this;
    }

    /** Adds a button with the given label, style resource and click action. */
    public Alerter e(CharSequence label, int styleRes, View.OnClickListener listener) {
        Button button = new Button(activity, null, 0, styleRes);
        button.setText(label);
        button.setOnClickListener(listener);
        buttons.addView(button);
        return this;
    }

    /** Shows the alert in place of any alert already showing. */
    public void n() {
        g();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Added at once, whereas the real Alerter slides its alert in and out.
        decor.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        current = panel;
        panel.postDelayed(() -> {
            if (current == panel) {
                g();
            }
        }, durationMs);
    }

    /** Hides the alert shown over the given activity, or over any activity when it is null. */
    public static void h(Activity activity) {
        if (current != null && (activity == null || current.getContext() == activity)) {
            g();
        }
    }

    /** True while an alert is showing. */
    public static boolean i() {
        return current != null;
    }

    /** Hides the alert that is showing, if any. */
    public static void g() {
        if (current != null) {
            ViewGroup parent = (ViewGroup) current.getParent();
            if (parent != null) {
                parent.removeView(current);
            }
            current = null;
        }
    }
}

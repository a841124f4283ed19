package com.zenrelix.voicerecorder.behavior;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Lays an activity out behind transparent status and navigation bars, and pads the views that
 * must stay clear of them by the bars' insets.
 */
public class SystemBarBehavior {

    private final AppCompatActivity activity;
    private boolean enabled = true;
    private AppBarLayout appBar;
    private View rootView;

    public SystemBarBehavior(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * The Boolean is unboxed into the field, so enabled must not be null.
     */
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The app bar is padded below the status bar.
     */
    public void setAppBar(AppBarLayout appBar) {
        this.appBar = appBar;
    }

    /**
     * This is the same as setAppBar.
     */
    public void attachAppBar(AppBarLayout appBar) {
        this.appBar = appBar;
    }

    /**
     * The root view is padded below the status bar and above the navigation bar.
     */
    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    /**
     * Does nothing when disabled. A missing app bar or root view is skipped.
     */
    public void apply() {
        if (!enabled) {
            return;
        }
        Window window = activity.getWindow();
        // Content now draws under the system bars; the insets listeners set below push the chosen
        // views back clear of them.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (appBar != null) {
            padByInsets(appBar, true, false);
        }
        if (rootView != null) {
            padByInsets(rootView, true, true);
        }
    }

    /**
     * Adds the platform's status bar height to the top padding of the drawer header, so its
     * content starts below the status bar. screenHeightPx is the caller's real screen height; the
     * padding itself does not depend on it.
     */
    public static void setStatusBarHeight(int screenHeightPx, LinearLayout layout) {
        Resources resources = layout.getResources();
        // The height is looked up by name in the platform's resources. An id of 0 means it was not
        // found, and the padding stays as it is.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            // The height is added to the existing padding, so each call on the same layout adds it
            // again.
            layout.setPadding(layout.getPaddingLeft(),
                    layout.getPaddingTop() + resources.getDimensionPixelSize(resourceId),
                    layout.getPaddingRight(), layout.getPaddingBottom());
        }
    }

    /**
     * Keeps the list's end above the navigation bar with a bottom margin. A margin is used since
     * the list's own padding is reset when its rows load.
     */
    public static void applyInsets(final ListView listView) {
        final ViewGroup.LayoutParams params = listView.getLayoutParams();
        // A list whose layout params carry no margins gets no listener and keeps its margin.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            // The margin at attach time is the base. Each dispatch sets base plus inset, so
            // repeated dispatches do not pile up.
            final int margin = ((ViewGroup.MarginLayoutParams) params).bottomMargin;
            ViewCompat.setOnApplyWindowInsetsListener(listView, (v, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                ((ViewGroup.MarginLayoutParams) params).bottomMargin = margin + bars.bottom;
                v.setLayoutParams(params);
                return insets;
            });
        }
    }

    public static void applyBottomInsets(LinearLayout layout) {
        padByInsets(layout, false, true);
    }

    /**
     * Adds the system bar insets to the view's own padding, each time the insets are dispatched.
     */
    private static void padByInsets(View view, final boolean top, final boolean bottom) {
        // Padding is captured once, when the listener is set. Each dispatch adds the inset to this
        // original value rather than to padding already grown by an earlier inset.
        final int left = view.getPaddingLeft();
        final int topPadding = view.getPaddingTop();
        final int right = view.getPaddingRight();
        final int bottomPadding = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(left, top ? topPadding + bars.top : topPadding,
                    right, bottom ? bottomPadding + bars.bottom : bottomPadding);
            // Insets are returned as received, so views further down still get them.
            return insets;
        });
    }
}

/*
 * Shows and dismisses one invisible, non-cancelable dialog over an activity. lock builds and shows
 * the dialog only when none is held, so repeated calls keep a single instance; unlock dismisses it
 * and clears the field so the next lock builds a fresh one. The nested dialog has zero size and no
 * dimming, sits at the bottom, may show over the lock screen, lets touches outside it pass
 * through, and swallows every touch that reaches it.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.calldorado.android.R;
import com.calldorado.util.ViewUtil;

public class HomeKeyLocker {
    private static final String TAG = "ot9";
    private LockDialog lockDialog;

    public void unlock() {
        if (lockDialog != null) {
            lockDialog.dismiss();
            lockDialog = null;
        }
        // Logged after the field is cleared, so the dialog printed here is always null.
        ClogLogger.debug(TAG, "Unlocking Homekey" + " - dialog = " + lockDialog);
    }

    public void lock(final Activity activity) {

        if (lockDialog == null) {
            lockDialog = new LockDialog(activity, R.style.a);
            lockDialog.show();
        }
        ClogLogger.debug(TAG, "Locking Homekey" + " - dialog = " + lockDialog);

    }

    private static class LockDialog extends AlertDialog {
        public LockDialog(final Activity activity, int theme) {
            super(activity, theme);
            configureWindow(activity);
        }

        private void configureWindow(final Activity activity) {
            WindowManager.LayoutParams wmlp;
            wmlp = getWindow().getAttributes();
            wmlp.type = ViewUtil.v(activity);
            wmlp.dimAmount = 0.0f;
            wmlp.width = 0;
            wmlp.height = 0;
            wmlp.gravity = Gravity.BOTTOM;

            getWindow().setAttributes(wmlp);
            // The mask 0xffffff bounds which flag bits setFlags may change; both flags set here
            // fall inside it.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    0xffffff);

            setOwnerActivity(activity);
            setCancelable(false);
        }

        @Override
        protected final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Falls back to the dialog's own context when no owner activity is set.
            FrameLayout mRequestFocusLayout = new FrameLayout(getOwnerActivity() == null ? getContext() : getOwnerActivity());
            mRequestFocusLayout.setBackgroundColor(Color.TRANSPARENT);
            setContentView(mRequestFocusLayout);
        }

        @Override
        public final boolean dispatchTouchEvent(MotionEvent ev) {
            return true; // leave no touches unhandled
        }
    }
}

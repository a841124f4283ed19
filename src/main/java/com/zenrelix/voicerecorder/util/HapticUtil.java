/*
 * Drives the default vibrator, taken from VibratorManager on Android S and later or from the
 * vibrator service before that. Every vibration is gated by hapticEnabled, which starts as
 * hasVibrator and can only be true on a device with a vibrator. performHapticClick uses the
 * predefined click effect on Q and later, and a 20 ms one-shot before that.
 */
package com.zenrelix.voicerecorder.util;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;

public class HapticUtil {

    private final Vibrator vibrator;

    private boolean hapticEnabled;

    public HapticUtil(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = (VibratorManager)context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = manager.getDefaultVibrator();
        } else {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }

        hapticEnabled = hasVibrator();
    }
    
    public static boolean isHapticFeedbackEnabled(Context context) {
        // Reads the system-wide setting, treating a missing value as 0 (off); this is independent
        // of the instance's hapticEnabled flag.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) != 0;
    }

    private void vibratePredefined(int effectId) {
        if (hapticEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            vibrator.vibrate(VibrationEffect.createPredefined(effectId));
        }
    }

    public void performHapticClick() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            vibratePredefined(VibrationEffect.EFFECT_CLICK);
        } else {
            vibrate(20);
        }
    }

    public boolean hasVibrator() {
        return vibrator.hasVibrator();
    }

    /**
     * Set Haptic feedback enabled
     *
     * @param enabled if enabled
     */
    public void setHapticEnabled(boolean enabled) {
        this.hapticEnabled = enabled && hasVibrator();
    }

    public void vibrate(long repeat) {
        if (!hapticEnabled) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // repeat is the vibration length in milliseconds; older releases use the deprecated
            // long overload.
            vibrator.vibrate(VibrationEffect.createOneShot(repeat, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(repeat);
        }
    }
}

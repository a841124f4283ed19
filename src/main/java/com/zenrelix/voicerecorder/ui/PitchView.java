package com.zenrelix.voicerecorder.ui;

import android.content.Context;

import com.zenrelix.voicerecorder.util.AWeighting;

/**
 * Turns each block of recorded samples into the values the recorder screen shows: the level, the
 * peak sample and one waveform amplitude per block.
 */
public class PitchView {

    /**
     * Milliseconds of audio per block, which is also how often the display is updated: 50 ms gives
     * 20 updates per second.
     */
    public static long getUpdateInterval(Context context) {
        // The context is not used; the interval is fixed.
        return 50;
    }

    /**
     * The digest's level is the A-weighted RMS of the block scaled to 0..1 (full scale is 1).
     * The sample value is the largest absolute sample, and the one amplitude added is
     * that peak scaled to 0..1. Only the first n samples are read.
     */
    public static SampleDigest computeDigest(short[] buffer, int n) {
        SampleDigest digest = new SampleDigest();
        // n must be at most buffer.length, or the loop reads past the end and throws.
        double[] samples = new double[n];
        // With n of 0 the peak, and so the amplitude, stays 0.
        int peak = 0;
        for (int i = 0; i < n; i++) {
            // Dividing by 32768 maps -32768 to exactly -1.0 and 32767 to just under 1.0.
            samples[i] = buffer[i] / 32768.0;
            peak = Math.max(peak, Math.abs(buffer[i]));
        }
        // -32768 has no positive short, so the peak is capped at 32767.
        peak = Math.min(peak, Short.MAX_VALUE);
        digest.setLevel(AWeighting.filterRms(samples, n));
        digest.setSampleValue((short) peak);
        digest.addAmplitude(peak / 32768.0);
        return digest;
    }
}

package com.zenrelix.voicerecorder.ui;

public class AudioMeter {

    // AudioMeter is used to accept short values and output db values

    private double level = 0;
    private double smoothingFactor = 0.1;
    private double gain = 0.5;

    private double minDb = 35;
    private double maxDb = 70;


    private double smoothedPower = 0;


    public double getLevel() {
        return normalize(level);
    }

    /**
     * 900 then gives 20·log10(900 × 0.5) ≈ 53.1 dB. A smoothed power of 0 gives negative infinity,
     * which normalize maps to 0.
     */
    public double computeDecibels(short power) {
        // Exponential smoothing that gives 90% weight to the new sample. Starting from 0, a power
        // of 1000 gives 900.
        smoothedPower = smoothedPower * smoothingFactor + power * (1 - smoothingFactor);

        // Computing the power to decibels
        return 20 * Math.log10(smoothedPower * gain);

    }

    /**
     * 53.1 dB gives (53.1 − 35) / 35 ≈ 0.52. There is no upper clamp, so levels above 70 dB give
     * more than 1.0.
     */
    public double normalize(double level) {
        // Maps minDb (and anything below) to 0.0 and maxDb to 1.0
        return ((Math.max(level, minDb) - minDb) / (maxDb - minDb));
    }

    public void updateLevel(short power) {
        level = computeDecibels(power);
    }

    public void reset() {
        smoothedPower = 0;
        level = 0;
    }
}

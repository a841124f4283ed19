/*
 * A plain holder: getAmplitudes returns the live list itself rather than a copy, so callers share
 * it and can change it, and the list only grows through addAmplitude.
 */
package com.zenrelix.voicerecorder.ui;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds one sample value, a level and a growing list of double amplitudes.
 */
public class SampleDigest {

    short sampleValue;
    double level;
    List amplitudes;

    public SampleDigest() {
        amplitudes = new LinkedList();
    }

    public void addAmplitude(double value) {
        amplitudes.add(value);
    }

    public List getAmplitudes() {
        return amplitudes;
    }

    public short getSampleValue() {
        return sampleValue;
    }

    public double getLevel() {
        return level;
    }

    public void setSampleValue(short sampleValue) {
        this.sampleValue = sampleValue;
    }

    public void setLevel(double level) {
        this.level = level;
    }
}

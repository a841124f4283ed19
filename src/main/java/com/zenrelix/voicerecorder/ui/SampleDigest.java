package com.zenrelix.voicerecorder.ui;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds one sample value, a duration and a growing list of double amplitudes.
 */
public class SampleDigest {

    short sampleValue;
    double duration;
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

    public double getDuration() {
        return duration;
    }

    public void setSampleValue(short sampleValue) {
        this.sampleValue = sampleValue;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }
}

package com.masoudss.lib;

/** Stand-in for WaveformSeekBar's progress listener (the library is not served). */
public interface SeekBarOnProgressChanged {
    void onProgressChanged(WaveformSeekBar waveformSeekBar, float progress, boolean fromUser);
}

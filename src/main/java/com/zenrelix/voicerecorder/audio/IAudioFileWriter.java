/*
 * Writers are used in this order: prepare, start, encode repeatedly with pause and resume in
 * between, then close; AudioIn treats a negative encode result as failure.
 */
package com.zenrelix.voicerecorder.audio;

import java.io.IOException;

public interface IAudioFileWriter {
    public void prepare() throws IOException;

    public int encode(short[] data, int size) throws IOException;

    public void close() throws IOException;

    public void pause();

    public void resume();

    public void start();

}

/*
 * Encodes 16-bit PCM to MP3 with the lame Encoder and appends the bytes to outputPath through a
 * buffered stream. The constructor only configures the encoder builder and sizes the output
 * buffer. prepare opens the file and builds the encoder, and close flushes the encoder's remaining
 * frames before releasing it. For stereo, interleaved samples are split into left and right
 * arrays. start, pause and resume do nothing.
 */
package com.zenrelix.voicerecorder.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.velrono.garage.android.lame.Encoder;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MP3Writer implements IAudioFileWriter {
    private BufferedOutputStream output;
    private Encoder encoder;
    private byte[] mp3Buffer;
    private int channels;
    private Encoder.Builder encoderBuilder;
    private String outputPath;

    public MP3Writer(int sampleRateHz, int channelCount, int lamePreset, int lameBitRateKbps, String outputPath) {
        // The minimum buffer size, in bytes, is used only to size mp3Buffer.
        int pcmFrameSize = AudioRecord.getMinBufferSize(sampleRateHz,
                channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        encoderBuilder = new Encoder.Builder(sampleRateHz, channelCount, lamePreset, lameBitRateKbps);
        this.outputPath = outputPath;
        channels = channelCount;
        // For example, a 1280-byte minimum gives 7200 + 1280 × 4 × 1.25 = 13600 bytes.
        mp3Buffer = new byte[(int) (7200 + (pcmFrameSize * 4 * 1.25))];
    }

    @Override
    public void prepare() throws FileNotFoundException {
        // Opens in append mode, so an existing file at the path is extended rather than replaced.
        output = new BufferedOutputStream(new FileOutputStream(outputPath, true));
        encoder = encoderBuilder.build();
    }

    @Override
    public int encode(short[] data, int size) throws IOException {
        int encodedSize;
        // Encode buffer to mp3
        if (channels == 1) {
            // Mono passes the same array as both channels.
            encodedSize = encoder.encodeBuffer(data, data, size, mp3Buffer);
        } else {
            // Input is interleaved L, R, L, R. Six samples d0 to d5 give dataL = d0, d2, d4 and
            // dataR = d1, d3, d5.
            int numOfSamplePerChannel = size / 2;
            short dataL[] = new short[numOfSamplePerChannel];
            short dataR[] = new short[numOfSamplePerChannel];
            for (int i = 0; i < size; i++) {
                if (i % 2 == 0) {
                    dataL[i / 2] = data[i];
                } else {
                    dataR[i / 2] = data[i];
                }
            }
            encodedSize = encoder.encodeBuffer(dataL, dataR, dataL.length, mp3Buffer);
        }
        // Zero or negative results write nothing and are returned as they are; AudioIn stops on a
        // negative value.
        if (encodedSize > 0) {
            output.write(mp3Buffer, 0, encodedSize);
            return encodedSize;
        }
        return encodedSize;
    }

    @Override
    public void close() throws IOException {
        // The flush output buffer holds 7200 bytes.
        byte[] flushResult = new byte[7200];
        int result = encoder.flushBuffer(flushResult);
        if (result > 0) {
            output.write(flushResult, 0, result);
        }
        encoder.release();
        output.close();
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void start() {

    }
}

/*
 * Encodes 16-bit PCM samples to AAC-LC with MediaCodec and writes the output into an MPEG-4 file
 * through MediaMuxer. Calls must run in order: prepare starts the encoder and opens the muxer,
 * start sets the clock, encode runs repeatedly, and close finishes the file. The muxer track is
 * added lazily on the first encoded buffer, since the encoder's output format is known only then.
 * Timestamps come from elapsed wall-clock time between queued buffers, and resume resets that
 * clock so paused time is left out.
 */
package com.zenrelix.voicerecorder.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AACWriter implements IAudioFileWriter {
    private MediaCodec encoder;
    private int bitRate;
    ByteBuffer[] inputBuffers;
    ByteBuffer[] outputBuffers;
    MediaCodec.BufferInfo bufferInfo;
    /**
     * Timestamp in microseconds for the next input buffer. It advances by real elapsed time, not
     * by sample count.
     */
    long presentationTimeUs = 0;
    /**
     * Wall-clock microseconds of the last queued input. start and resume set it so the first gap
     * counts only time since recording began or resumed.
     */
    long lastSampleTime = 0;
    private MediaMuxer muxer;
    private int audioTrack;
    /**
     * The muxer can start only after its track is added, and the track needs the encoder's output
     * format.
     */
    private boolean muxerStarted;
    private int sampleRate;
    private int channelCount;
    private String outputPath;

    /**
     * @param sampleRate       음성 데이터 샘플링 레이트
     * @param channelCount     음성 데이터 채널 카운트
     * @param bitRateKbps      음성 데이터 bit rate
     * @param outputPath      출력 파일 이름
     **/
    public AACWriter(int sampleRate, int channelCount, int bitRateKbps, String outputPath) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        // Converts kbps to bits per second; 64 becomes 64000.
        this.bitRate = bitRateKbps * 1000;
        this.outputPath = outputPath;
    }

    @Override
    public void prepare() throws IOException {
        // "audio/mp4a-latm" is the MIME type MediaCodec uses for AAC.
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", this.sampleRate, this.channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, this.bitRate);
        encoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        String tmpFilePath = this.outputPath;
        muxer = new MediaMuxer(tmpFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        muxerStarted = false;
        // Buffer arrays are fetched once; the indices returned by the dequeue calls point into
        // them.
        inputBuffers = encoder.getInputBuffers();
        outputBuffers = encoder.getOutputBuffers();
        bufferInfo = new MediaCodec.BufferInfo();
    }

    @Override
    public int encode(short[] data, int size) {
        int bytesPerSample = 2;
        // size counts 16-bit samples, so 512 samples means 1024 bytes.
        int bytesToSend = size * bytesPerSample;
        int bytesSent = 0;
        while (bytesToSend > 0) {
            // Waits up to 10 ms for a free input buffer. When none is free, the outer loop tries
            // again, so encode returns only after all data is queued.
            int inputBufferIndex = encoder.dequeueInputBuffer(10000);
            if (inputBufferIndex >= 0) {
                ByteBuffer buffer = inputBuffers[inputBufferIndex];
                buffer.clear();
                // Data larger than one buffer is split. For example, 10000 bytes into 4096-byte
                // buffers goes in chunks of 4096, 4096 and 1808.
                int chunkSize = Math.min(buffer.capacity(), bytesToSend);
                int tmpBytesSent = chunkSize / bytesPerSample;
                // Copy bytes from audio data to input buffers
                for (int j = 0; j < tmpBytesSent; j++) {
                    buffer.putShort(data[bytesSent + j]);
                }
                long now = (long) (System.nanoTime() / 1000);
                // The buffer gets the current timestamp before it is advanced, so the first buffer
                // after prepare is stamped 0.
                encoder.queueInputBuffer(inputBufferIndex, 0, chunkSize, presentationTimeUs, 0 /*flags*/);
                presentationTimeUs += (now - lastSampleTime);
                lastSampleTime = now;
                bytesSent += tmpBytesSent;
                bytesToSend -= chunkSize;

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // The first dequeue does not wait and later ones wait 10 ms; any negative status,
                // including format-changed, ends the drain.
                int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 0 /*timeoutUs*/);
                while (outputBufferIndex >= 0) {
                    if (!muxerStarted) {
                        // Adds and starts the track only on the first encoded output.
                        audioTrack = muxer.addTrack(encoder.getOutputFormat());
                        muxer.start();
                        muxerStarted = true;
                    }
                    ByteBuffer encodedData = outputBuffers[outputBufferIndex];
                    muxer.writeSampleData(audioTrack, encodedData, bufferInfo);
                    encoder.releaseOutputBuffer(outputBufferIndex, false);
                    outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 10000);
                }
            }
        }
        // Returns the sample count it was given, which is never negative, so AudioIn's
        // encode-failure check does not fire for this writer.
        return size;
    }

    @Override
    public void close() {
        // Nulling the fields makes a second close do nothing. The muxer is stopped only if it was
        // started, since MediaMuxer.stop throws otherwise.
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        if (muxer != null) {
            if (muxerStarted) {
                muxer.stop();
            }
            muxer.release();
            muxer = null;
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {
        // Resetting the clock keeps the paused interval out of presentationTimeUs.
        lastSampleTime = (long) (System.nanoTime() / 1000);
    }

    @Override
    public void start() {
        lastSampleTime = (long) (System.nanoTime() / 1000);
    }
}

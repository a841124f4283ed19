/*
 * Each call reads the first four bytes to pick a decoder (WAV, MP3 or MediaCodec), feeds every
 * decoded sample into Levels and returns the per-window peaks. Nothing is stored between calls,
 * and the context and cache arguments are ignored, whereas the Amplituda library can reuse results
 * it has cached.
 */
package linc.com.amplituda;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Stand-in for the Amplituda audio analyser, because com.github.lincollincol:amplituda is not
 * served. Decodes a recording to 16-bit PCM (WAV read directly, MP3 through JLayer, other formats
 * such as AAC in .m4a through Android's MediaExtractor and MediaCodec) and gives the peak of each
 * window as a fraction of full scale. Decoding errors are thrown to the caller.
 */
public final class Amplituda {

    private static final long TIMEOUT_US = 10000;

    public Amplituda(Context context) {
    }

    /**
     * The progress listener is never called here, whereas the Amplituda library reports decoding
     * progress through its listener.
     */
    public AmplitudaProcessingOutput<String> processAudio(String path, Compress compress, Cache cache,
                                                          Object progressListener) throws IOException {
        Levels levels = new Levels(compress.samplesPerSecond);
        byte[] head = new byte[4];
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            in.readFully(head);
        }
        if (head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F') {
            readWav(path, levels);
        } else if ((head[0] == 'I' && head[1] == 'D' && head[2] == '3')
                || (head[0] == (byte) 0xFF && (head[1] & 0xE6) == 0xE2)) {
            // An ID3 tag or an MPEG layer III frame header.
            readMp3(path, levels);
        } else {
            readWithMediaCodec(path, levels);
        }
        return new AmplitudaProcessingOutput<>(new AmplitudaResult<>(levels.finish()));
    }

    private static void readWav(String path, Levels levels) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            in.skipBytes(12);
            int bitsPerSample = 0;
            while (true) {
                byte[] id = new byte[4];
                in.readFully(id);
                long size = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
                String chunk = new String(id, "US-ASCII");
                if (chunk.equals("fmt ")) {
                    in.skipBytes(2);
                    int channels = Short.reverseBytes(in.readShort());
                    int sampleRate = Integer.reverseBytes(in.readInt());
                    in.skipBytes(6);
                    bitsPerSample = Short.reverseBytes(in.readShort());
                    levels.format(sampleRate, channels);
                    in.skipBytes((int) size - 16);
                } else if (chunk.equals("data")) {
                    if (bitsPerSample != 16) {
                        throw new IOException("unsupported WAV: " + bitsPerSample + " bits per sample");
                    }
                    // A recording that was not closed still has 0 here; its samples run to the end.
                    long samples = size == 0 ? Long.MAX_VALUE : size / 2;
                    try {
                        for (long i = 0; i < samples; i++) {
                            levels.add(Short.reverseBytes(in.readShort()));
                        }
                    } catch (EOFException end) {
                        // The file ends before the size in the header.
                    }
                    return;
                } else {
                    in.skipBytes((int) (size + (size & 1)));
                }
            }
        }
    }

    private static void readMp3(String path, Levels levels) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            Bitstream bitstream = new Bitstream(in);
            Decoder decoder = new Decoder();
            boolean decoded = false;
            try {
                for (Header header = bitstream.readFrame(); header != null; header = bitstream.readFrame()) {
                    SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                    if (!decoded) {
                        levels.format(output.getSampleFrequency(), output.getChannelCount());
                        decoded = true;
                    }
                    short[] buffer = output.getBuffer();
                    for (int i = 0; i < output.getBufferLength(); i++) {
                        levels.add(buffer[i]);
                    }
                    bitstream.closeFrame();
                }
            } catch (JavaLayerException e) {
                // A recording cut off mid-frame keeps the frames before the cut.
                if (!decoded) {
                    throw new IOException("cannot decode MP3 " + path, e);
                }
            }
            if (!decoded) {
                throw new IOException("no MP3 frames in " + path);
            }
        }
    }

    private static void readWithMediaCodec(String path, Levels levels) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(path);
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    format = extractor.getTrackFormat(i);
                    extractor.selectTrack(i);
                }
            }
            if (format == null) {
                throw new IOException("no audio track in " + path);
            }
            levels.format(format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                    format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            int idle = 0;
            while (true) {
                if (!inputDone) {
                    int input = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (input >= 0) {
                        int size = extractor.readSampleData(codec.getInputBuffer(input), 0);
                        if (size < 0) {
                            codec.queueInputBuffer(input, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(input, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int output = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (output >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(output);
                    buffer.position(info.offset);
                    buffer.limit(info.offset + info.size);
                    ShortBuffer pcm = buffer.slice().order(ByteOrder.nativeOrder()).asShortBuffer();
                    while (pcm.hasRemaining()) {
                        levels.add(pcm.get());
                    }
                    codec.releaseOutputBuffer(output, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return;
                    }
                } else if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat decoded = codec.getOutputFormat();
                    levels.format(decoded.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                            decoded.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                } else if (inputDone && ++idle > 100) {
                    throw new IOException("decoder gave no end of stream for " + path);
                }
            }
        } finally {
            if (codec != null) {
                codec.release();
            }
            extractor.release();
        }
    }

    /** Collects the peak of each window of samples, as a fraction of 16-bit full scale. */
    private static final class Levels {

        private final int samplesPerSecond;
        private int windowSize = 1;
        private double[] values = new double[256];
        private int count;
        private int inWindow;
        private int peak;

        Levels(int samplesPerSecond) {
            this.samplesPerSecond = samplesPerSecond;
        }

        /** Samples are interleaved, so a window spans every channel of its frames. */
        void format(int sampleRate, int channels) {
            windowSize = Math.max(1, sampleRate * channels / samplesPerSecond);
        }

        void add(short sample) {
            peak = Math.max(peak, Math.abs(sample));
            if (++inWindow >= windowSize) {
                flush();
            }
        }

        private void flush() {
            if (count == values.length) {
                values = Arrays.copyOf(values, count * 2);
            }
            values[count++] = peak / 32768.0;
            peak = 0;
            inWindow = 0;
        }

        double[] finish() {
            if (inWindow > 0) {
                flush();
            }
            return Arrays.copyOf(values, count);
        }
    }
}

package com.zenrelix.voicerecorder.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes 16-bit PCM as a canonical 44-byte WAV file. The size fields are written as 0 first and
 * patched in close, so a file left unclosed has a zero-size header.
 */
public class WaveWriter implements IAudioFileWriter {

    private String filePath;
    private int sampleRate;
    private int channels;
    private int bitsPerSample;

    private DataOutputStream output;

    private int dataSize;

    private byte[] buffer;


    public WaveWriter(int sampleRate, int channels, int bitsPerSample, String filePath) {

        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
        this.filePath = filePath;
        // Sized from the mono 16-bit minimum buffer times four; encode fails if
        // samples.length * 2 exceeds this.
        this.buffer = new byte[AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 4 + 1];

    }

    private static void updateHeaders(String filePath,int dwRealDataSize) throws IOException {

        try (RandomAccessFile file = new RandomAccessFile(filePath, "rw")) {
            // Write the total file size - 8 (RIFF - 8 header bytes) to allow processors know
            // if whole data is present and detect corrupted/cut samples
            //seek to the position in header for Chunk size
            file.seek(4L); // overwriting the int at 4th to 7th position in the Wave file.
            // RIFF chunk size is data plus the 36 header bytes after offset 8, e.g. 1000 data
            // bytes gives 1036. All fields are little-endian, hence reverseBytes on DataOutput's
            // big-endian writes.
            file.writeInt(Integer.reverseBytes(dwRealDataSize + 36));

            // data Size  at 40th to 43rd bytes of Wave file
            file.seek(40L);
            file.writeInt(Integer.reverseBytes(dwRealDataSize));
        }

    }

    private static void writeHeader(DataOutputStream nPCMWavdataForWrite, int sampleRate, int channel, int sampleBit) throws IOException {
        // Example: 44100 Hz, 1 channel, 16 bits gives byteRate 88200 and blockAlign 2.
        int byteRate = sampleRate * channel * sampleBit / 8; // AvgBytesPerSec
        short blockAlign = (short) (channel * sampleBit / 8); // BlockAlign

            nPCMWavdataForWrite.writeBytes("RIFF"); /* 00 ID */
            nPCMWavdataForWrite.writeInt(Integer.reverseBytes(0)); /* 04 ChunkSize */
            nPCMWavdataForWrite.writeBytes("WAVE"); /* 08 Format */
            nPCMWavdataForWrite.writeBytes("fmt "); /* 12 Subchunk1ID */
            nPCMWavdataForWrite.writeInt(Integer.reverseBytes(0x10)); /* 16 Subchunk1Size */
            nPCMWavdataForWrite.writeShort(Short.reverseBytes((short) 1)); /* 20 AudioFormat */
            nPCMWavdataForWrite.writeShort(Short.reverseBytes((short) channel)); /* 22 NumChannels */
            nPCMWavdataForWrite.writeInt(Integer.reverseBytes(sampleRate)); /* 24 SampleRate */
            nPCMWavdataForWrite.writeInt(Integer.reverseBytes(byteRate)); /* 28 ByteRate */
            nPCMWavdataForWrite.writeShort(Short.reverseBytes(blockAlign)); /* 32 BlockAlign */
            nPCMWavdataForWrite.writeShort(Short.reverseBytes((short) sampleBit)); /* 34 BitsPerSample */
            nPCMWavdataForWrite.writeBytes("data"); /* 36 Subchunk2ID */
            nPCMWavdataForWrite.writeInt(Integer.reverseBytes(0x0)); /* 40 Subchunk2Size */

    }

    @Override
    public void prepare() throws IOException {
        // Append mode lets a resumed session continue an existing file. dataSize is rebuilt from
        // its length minus the 44-byte header, and no header is written if the file already has
        // content.
        File file = new File(filePath);
        if (file.exists()) {
            if (file.length()>=44) {
                dataSize = (int) file.length()-44;
            } else {
                dataSize = 0;
            }
        } else {
            dataSize = 0;
        }

        output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filePath, true)));
        if (file.exists()) {

            if (file.length()!=0) {
                return;
            }
        }

        writeHeader(output, sampleRate, channels, bitsPerSample);

    }

    @Override
    public int encode(short[] samples, int amount) throws IOException {
        // The whole samples array is copied, but only amount samples (amount * 2 bytes) are
        // written.
        ByteBuffer.wrap(buffer)
                .order(ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer()
                .put(samples);
        output.write(buffer, 0, amount * 2);
        dataSize += amount *2;
        return amount;

    }

    @Override
    public void close() throws IOException {
        output.close();
        // The stream is closed first so buffered bytes reach the file before the header is patched
        // through a separate handle.
        updateHeaders(filePath,dataSize);
    }


    @Override
    public void start() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }
}

/*
 * Recording thread: reads mono 16-bit PCM from AudioRecord and passes each frame to the
 * IAudioFileWriter chosen by the format preference, until stopRecording sets its flag.
 * pauseRecording and resumeRecording stop and restart the recorder from another thread while the
 * loop sleeps. Each frame feeds MainAppData's signal level, and with auto-pause on, quiet frames
 * are left out of the file. The finally block closes any writer and recorder still open.
 */
package com.zenrelix.voicerecorder.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import com.zenrelix.voicerecorder.App;
import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.files.FileUtil;
import com.zenrelix.voicerecorder.ui.PitchView;
import com.zenrelix.voicerecorder.util.MainAppData;
import com.zenrelix.voicerecorder.util.MessageHelper;
import com.zenrelix.voicerecorder.util.Preferences;
import com.velrono.garage.android.lame.Lame;

import java.io.IOException;

/**
 * Captures the voice and writes it
 * to the output file.
 */
public class AudioIn extends Thread {
    private static final String TAG = "VoiceRecorderThread";

    /**
     * Set from other threads; the loop checks it once per frame, so stopping takes effect after
     * the current read finishes.
     */
    private boolean stopRequested = false;
    private boolean paused = false;

    /**
     * Keeps the low-storage toast to once per recording.
     */
    private boolean lowStorageWarned = false;

    /**
     * Recorder used as the audio source
     */
    private AudioRecord recorder = null;
    private int frameSize;
    /**
     * Stays 8000 when the quality level is not 0, 1 or 2.
     */
    private int sampleRate = 8000;
    private int fileFormat = 100;
    private String filePath;
    private IAudioFileWriter fileWriter;

    private void checkStorage() {
        long availableStorage = FileUtil.getAvailableStorage();

        // warn once when less than 10 MB is left
        if (availableStorage < 10485760L && !lowStorageWarned) {
            MessageHelper.showToast(R.string.low_storage_warning);
            lowStorageWarned = true;
            Log.d(TAG, "You're running low on storage!");
        }
    }

    public AudioIn(String filePath) {
        this.filePath = filePath;
        loadPreferences();
        // Loads the native lame library before any MP3Writer can encode.
        Lame.loadNativeLibrary();
    }

    private void loadPreferences() {
        int qualityLevel = Preferences.getQualityLevel();
        fileFormat = Preferences.getAudioEncoding();

        // Quality level 0 gives 8000 Hz, 1 gives 22050 Hz and 2 gives 44100 Hz.
        if (qualityLevel == 0) {
            sampleRate = 8000;
            frameSize = 144;
        }

        if (qualityLevel == 1) {
            sampleRate = 22050;
            frameSize = 386;
        }

        if (qualityLevel == 2) {
            sampleRate = 44100;
            frameSize = 512;
        }
        Log.i(TAG, "Setting Sampling rate to" + sampleRate);
    }

    /**
     * Call only after run has created recorder and fileWriter; both are null before that.
     */
    public void pauseRecording() {
        paused = true;
        recorder.stop();
        fileWriter.pause();
    }

    /**
     * On failure the error is logged and paused stays true, so the loop keeps sleeping.
     */
    public void resumeRecording() {
        try {
            recorder.startRecording();
            paused = false;
            fileWriter.resume();
        } catch (Throwable t) {
            Log.e(TAG, "resumeRecording", t);
        }
    }

    /**
     * Stops the recording.
     */
    public void stopRecording() {
        stopRequested = true;
    }

    /**
     * Records the voice.
     */
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        int bufferSize = 0;
        try {
            // Mono output at a 64 kbps bit rate, in the format read from preferences.
            fileWriter = AudioFileFormat.createWriter(fileFormat, sampleRate, 1, sampleRate, 64, filePath);
            fileWriter.prepare();
            bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // Uses twice the platform's minimum buffer size.
            bufferSize *= 2;
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);

            // A frame covers one pitch-view update interval. For example, 44100 Hz with a 50 ms
            // interval gives 2205 samples.
            int frameSize = (int) (sampleRate * (PitchView.getUpdateInterval(App.getInstance()) / 1000.0F));
            short buffer[] = new short[frameSize];
            int audioReadSize = 0;

            /* Record until the user presses stop */

            recorder.startRecording();
            fileWriter.start();
            Log.d(TAG, "Entering main loop");

            while (stopRequested == false) {
                checkStorage();
                if (!paused) {
                    audioReadSize = recorder.read(buffer, 0, frameSize);
                }

                // While paused the recorder is stopped, so there is no read; the loop sleeps 1 ms
                // per pass until resumed or stopped.
                if (paused) {
                    // no point in wasting cpu cycles while paused
                    Thread.sleep(1);
                    continue;
                }

                // Zero-length reads are skipped without encoding or a signal update.
                if (audioReadSize == 0) {
                    Log.d(TAG, "Read 0 bytes on Audio source");
                    continue;
                }

                double calculatedAmp = MainAppData.getInstance().computeSignal(buffer, audioReadSize);
                double currentDisplayScale = MainAppData.getInstance().getDisplayScale();

                // With auto-pause on, a frame whose amplitude is below the display scale is
                // dropped and the shared flag is cleared. A negative amplitude fails the >= 0 test
                // and is still recorded.
                if (MainAppData.getInstance().isAutoPauseRestart() && calculatedAmp < currentDisplayScale && calculatedAmp >= 0) {
                    // not recording
                    MainAppData.getInstance().setSharedEnabled(false);
                    continue;
                } else {
                    MainAppData.getInstance().setSharedEnabled(true);
                }
                try {
                    // A negative result ends the thread through return, and finally then closes
                    // the writer and the recorder.
                    int encodedSize = fileWriter.encode(buffer, audioReadSize);
                    if (encodedSize < 0) {
                        Log.e(TAG, "Encoder failed to encode");
                        return;
                    }
                } catch (IOException e) {
                    // A write error is logged and recording goes on with the next frame.
                    Log.e(TAG, "Error writing to mp3 file", e);
                }
            }

            fileWriter.close();
            // Nulling the writer stops finally from closing it a second time.
            fileWriter = null;

            recorder.stop();
            // After release the recorder's state is no longer initialized, so the check in finally
            // skips a second stop.
            recorder.release();
        } catch (Exception e) {
            Log.e("VoiceRecorder", "Error reading voice audio", e);
        } finally {
            // Sets the stop flag on every exit path, including errors.
            stopRecording();
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error closing audio file", e);
                }
                fileWriter = null;
            }
            // Stops and releases only a recorder that is still initialized; stop throws
            // IllegalStateException when the recorder is not recording.
            if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                try {
                    recorder.stop();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Error stopping recorder", e);
                }
                recorder.release();
            }
        }


    }
}

package com.zenrelix.voicerecorder;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.zenrelix.voicerecorder.audio.RecordService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part in running RecordService, which Robolectric doesn't play: the recorder's buttons bind the service
 * for each command; on the first, the service is created as Android does on binding, and what it starts (itself, in
 * the foreground, with the command) is delivered to it. Shared by the tests that record, with the device they record
 * on: the recorder's permissions held, overlays allowed, storage mounted with room, and a microphone fed by play.
 */
final class RecordServiceHost {
    /**
     * Set by the source provider each time the app creates an AudioRecord; cleared when the
     * service stops itself, so micOff() waits for the next one.
     */
    private final Application app;
    private ServiceController<RecordService> service;
    private final ArrayDeque<Short> heard = new ArrayDeque<>();
    private volatile AudioRecord record;
    /**
     * True while the app's read is waiting on an empty queue; play() uses it to know the app has
     * taken everything played. Guarded by heard.
     */
    private boolean reading;

    /**
     * The microphone: it passes on what is played to it while its AudioRecord runs, and the app's read waits until
     * there is sound, as a real one does. A read that waits when stop is pressed gets one more (silent) block.
     */
    private final ShadowAudioRecord.AudioRecordSource mic = new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            synchronized (heard) {
                while (heard.isEmpty()) {
                    // With nothing to hear, a stopped service or a stopped AudioRecord ends the
                    // wait instead of blocking the app's read thread for good.
                    if (RecordService.isStopped() || record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        reading = false;
                        Arrays.fill(data, offset, offset + size, (short) 0);
                        // After stop, the whole block counts as read, as silence; that is the
                        // extra silent block the recordings end with. Otherwise zero samples are
                        // returned.
                        return RecordService.isStopped() ? size : 0;
                    }
                    reading = true;
                    // Wakes play(), which waits on the same monitor for the app to be reading.
                    heard.notifyAll();
                    try {
                        // A short timed wait, so the stop and recording-state checks run again
                        // even when nobody notifies.
                        heard.wait(5);
                    } catch (InterruptedException e) {
                        return 0;
                    }
                }
                reading = false;
                // Hands over at most what the read asked for; the rest stays queued for the next
                // read.
                int n = Math.min(size, heard.size());
                for (int i = 0; i < n; i++) {
                    data[offset + i] = heard.poll();
                }
                return n;
            }
        }
    };

    RecordServiceHost(Application app) {
        this.app = app;
        shadowOf(app).grantPermissions(RECORD_AUDIO, POST_NOTIFICATIONS, READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        ShadowAudioRecord.setSourceProvider(r -> {
            record = r;
            return mic;
        });
    }

    /** Presses a button that binds RecordService; true when the service then stopped itself and let the microphone go. */
    boolean press(View button) {
        // The first press builds the service and gives bindService its binder before the click,
        // because the click is what binds.
        boolean created = service == null;
        if (created) {
            service = Robolectric.buildService(RecordService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, RecordService.class), service.get().onBind(null));
        }
        button.performClick();
        if (created) {
            // Created only after the click, as Android creates a service on binding.
            service.create();
        }
        idle();
        deliverStartedServices();
        // A service that stopped itself is destroyed and forgotten, so the next press builds a
        // fresh one and micOff() no longer looks at its old AudioRecord.
        if (shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
            record = null;
            return true;
        }
        return false;
    }

    void deliverStartedServices() {
        Intent started;
        // A loop, because handling one start command, and the looper work after it, can start the
        // service again.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(started).startCommand(0, 1);
            idle();
        }
    }

    RecordService get() {
        return service.get();
    }

    /**
     * Plays sound to the microphone and returns once the app has read all of it and waits for more, so it has
     * written it. Sound played while the app's AudioRecord is stopped is not heard.
     */
    void play(short[] sound) throws InterruptedException {
        synchronized (heard) {
            // Waits up to 2000 × 5 ms, about 10 s, for the app to be reading. A null record is not
            // "off", so it also waits for the AudioRecord to appear.
            for (int i = 0; i < 2000 && !reading && !micOff(); i++) {
                heard.wait(5);
            }
            if (micOff()) {
                return;
            }
            for (short s : sound) {
                heard.add(s);
            }
            // Cleared so that the wait below ends only after a read finds the queue empty again,
            // that is, after the app has taken all of the sound.
            reading = false;
            for (int i = 0; i < 2000 && !(heard.isEmpty() && reading); i++) {
                heard.wait(5);
            }
            assertTrue(heard.isEmpty() && reading);
        }
        idle();
    }

    private boolean micOff() {
        return record != null && record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING;
    }

    /** One second of a tone at the given sample rate. */
    static short[] tone(int rate, int hz) {
        short[] samples = new short[rate];
        for (int i = 0; i < rate; i++) {
            // Amplitude 8000 stays within the 16-bit range; rate samples make one second, for
            // example 8000 samples at 8000 Hz.
            samples[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * i / rate));
        }
        return samples;
    }

    /** Lets time pass, the main looper running as it does on a device. */
    static void pass(int ms) throws InterruptedException {
        // Sleeps in real time as well, so the app's own threads get time to run. The looper clock
        // moves in 10 ms steps, so ms is rounded up to a multiple of 10.
        for (int i = 0; i < ms; i += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

package com.zenrelix.voicerecorder;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.zenrelix.voicerecorder.audio.RecordService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part in running RecordService, which Robolectric doesn't play: the recorder's buttons bind the service
 * for each command; on the first, the service is created as Android does on binding, and what it starts (itself, in
 * the foreground, with the command) is delivered to it. Shared by the tests that record.
 */
final class RecordServiceHost {
    private final Application app;
    private ServiceController<RecordService> service;

    RecordServiceHost(Application app) {
        this.app = app;
    }

    /** Presses a button that binds RecordService; true when the service then stopped itself. */
    boolean press(View button) {
        boolean created = service == null;
        if (created) {
            service = Robolectric.buildService(RecordService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, RecordService.class), service.get().onBind(null));
        }
        button.performClick();
        if (created) {
            service.create();
        }
        idle();
        deliverStartedServices();
        if (shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
            return true;
        }
        return false;
    }

    void deliverStartedServices() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(started).startCommand(0, 1);
            idle();
        }
    }

    RecordService get() {
        return service.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

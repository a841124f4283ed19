package androidx.core.app;

/**
 * The app's base for its queued background work (Dropbox uploads, the upgrade file move). Work is
 * enqueued with JobIntentService.enqueueWork and handled in onHandleWork.
 */
public abstract class MyJobIntentService extends JobIntentService {
}

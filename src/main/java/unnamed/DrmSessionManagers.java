/*
 * Static DRM helpers that return the DRM_UNSUPPORTED manager and the EMPTY session reference
 * regardless of arguments. The prepare and release hooks take no action.
 */
package unnamed;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;

public abstract class DrmSessionManagers
{
    static
    {
        DrmSessionManager unsupportedManager = DrmSessionManager.DRM_UNSUPPORTED;
    }

    public static DrmSessionManager getUnsupportedDrmManager()
    {
        return DrmSessionManager.DRM_UNSUPPORTED;
    }

    /**
     * The manager, dispatcher and format are not consulted; every call yields EMPTY.
     */
    public static DrmSessionManager.DrmSessionReference acquireSession(DrmSessionManager drmSessionManager, DrmSessionEventListener.EventDispatcher eventDispatcher, Format format)
    {
        return DrmSessionManager.DrmSessionReference.EMPTY;
    }

    public static void prepareManager(DrmSessionManager drmSessionManager)
    {
    }

    public static void releaseManager(DrmSessionManager drmSessionManager)
    {
    }
}

/*
 * Returns a new PlaybackErrorEvent.Builder for the caller to fill and build.
 */
package unnamed;

import android.media.metrics.PlaybackErrorEvent;

public abstract class PlaybackErrorEvents {
    public static PlaybackErrorEvent.Builder createPlaybackErrorEventBuilder() {
        return new PlaybackErrorEvent.Builder();
    }
}

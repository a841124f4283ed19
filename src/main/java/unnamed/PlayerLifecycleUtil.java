/*
 * Static d_2 lifecycle hooks whose bodies are empty, so they change no player state.
 */
package unnamed;

import com.applovin.exoplayer2.j.d_2;

public abstract class PlayerLifecycleUtil {
    public static void setPlaying(d_2 player, boolean playWhenReady) {
    }

    public static void onPrepared(d_2 mediaSource) {
    }

    public static void onRelease(d_2 mediaSource) {
    }
}

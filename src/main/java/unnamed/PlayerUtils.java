/*
 * isPlaying always returns false. transferPlayer does nothing when both references are the same;
 * otherwise it calls a(null) on the new player and b(null) on the old one, skipping either if
 * null.
 */
package unnamed;

import com.applovin.exoplayer2.d.f_2;
import com.applovin.exoplayer2.d.g_2;

public abstract class PlayerUtils {
    public static boolean isPlaying(f_2 player) {
        return false;
    }

    public static void transferPlayer(f_2 oldPlayer, f_2 newPlayer) {
        if (oldPlayer == newPlayer) {
            return;
        }
        if (newPlayer != null) {
            newPlayer.a((g_2.a_2) null);
        }
        if (oldPlayer != null) {
            oldPlayer.b(null);
        }
    }
}

/*
 * Static volume hook whose empty body ignores both channel values.
 */
package unnamed;

import com.applovin.exoplayer2.ar;

public abstract class PlayerVolumeUtil {
    public static void setStereoVolume(ar player, float leftVolume, float rightVolume) {
    }
}

/*
 * Static method taking a media clock and a position in milliseconds; its body is empty, so calls
 * have no effect.
 */
package unnamed;

import com.applovin.exoplayer2.k.v;

public abstract class PlayerTimingUtil {
  public static void updatePosition(v mediaClock, long positionMs) {
  }
}

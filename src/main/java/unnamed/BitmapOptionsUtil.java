/*
 * Static helper that sets the decode options' preferred color space to the one given.
 */
package unnamed;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;

public abstract class BitmapOptionsUtil {
  public static void setPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
    options.inPreferredColorSpace = colorSpace;
  }
}

/*
 * Static helpers for ExoPlayer extractor factories: one returns an empty extractor array, the
 * other delegates to the factory's no-argument method.
 */
package unnamed;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;

import java.util.Map;

public abstract class ExtractorsUtil {
  static {
    ExtractorsFactory temp = ExtractorsFactory.EMPTY;
  }

  public static Extractor[] emptyExtractors() {
    return new Extractor[0];
  }

  /**
   * The uri and responseHeaders arguments are ignored, so the result depends only on the factory.
   */
  public static Extractor[] createExtractorsFrom(
      ExtractorsFactory extractorsFactory, Uri uri, Map responseHeaders) {
    return extractorsFactory.createExtractors();
  }
}

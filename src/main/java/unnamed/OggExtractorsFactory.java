/*
 * ExoPlayer extractor factory for Ogg media: the no-argument method asks OggExtractor.FACTORY, and
 * the URI-aware overload goes through ExtractorsUtil, which ignores the URI and headers and calls
 * back into the no-argument method.
 */
package unnamed;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.ogg.OggExtractor;

import java.util.Map;

public final class OggExtractorsFactory implements ExtractorsFactory {
  @Override
  public final Extractor[] createExtractors() {
    return OggExtractor.FACTORY.createExtractors();
  }

  @Override
  public Extractor[] createExtractors(Uri uri, Map responseHeaders) {
    return ExtractorsUtil.createExtractorsFrom(this, uri, responseHeaders);
  }
}

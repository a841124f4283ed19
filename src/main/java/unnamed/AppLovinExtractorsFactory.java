/*
 * Extractor factory for the AppLovin player: the no-argument method returns a_2.d(), and the
 * URI-aware overload hands itself to ExtractorFactories.
 */
package unnamed;

import android.net.Uri;

import com.applovin.exoplayer2.e.h_2;
import com.applovin.exoplayer2.e.j.a_2;
import com.applovin.exoplayer2.e.l;

import java.util.Map;

public final class AppLovinExtractorsFactory implements l {
  @Override
  public final h_2[] createExtractors() {
    return a_2.d();
  }

  @Override
  public h_2[] a(Uri uri, Map responseHeaders) {
    return ExtractorFactories.createExtractorsFor(this, uri, responseHeaders);
  }
}

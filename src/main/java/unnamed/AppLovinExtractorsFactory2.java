/*
 * Both entry points produce extractors: createExtractors returns ac.e() directly, and a(uri, map)
 * hands this factory, the URI and the header map to ExtractorFactories.createExtractorsFor.
 */
package unnamed;

import android.net.Uri;

import com.applovin.exoplayer2.e.h_2;
import com.applovin.exoplayer2.e.i.ac;
import com.applovin.exoplayer2.e.l;

import java.util.Map;

public final class AppLovinExtractorsFactory2 implements l {
    /**
     * {@inheritDoc}
     *
     * @see l#createExtractors()
     */
    @Override
    public final h_2[] createExtractors() {
        return ac.e();
    }

    // l implementation

    @Override
    public h_2[] a(Uri uri, Map map) {
        return ExtractorFactories.createExtractorsFor(this, uri, map);
    }
}

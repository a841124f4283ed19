/*
 * Supplies ExoPlayer extractors for AC-3 streams. The no-argument method returns whatever
 * Ac3Extractor.FACTORY creates. The URI variant passes this factory, the URI and the response
 * headers to ExtractorsUtil.createExtractorsFrom.
 */
package unnamed;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.Ac3Extractor;

import java.util.Map;

/**
 * Creates a {@link Ac3Extractor}
 */
public final class Ac3ExtractorsFactory implements ExtractorsFactory {

    @Override
    public final Extractor[] createExtractors() {
        return Ac3Extractor.FACTORY.createExtractors();
    }

    @Override
    public Extractor[] createExtractors(
        Uri uri, Map responseHeaders) {
        return ExtractorsUtil.createExtractorsFrom(this, uri, responseHeaders);
    }
}

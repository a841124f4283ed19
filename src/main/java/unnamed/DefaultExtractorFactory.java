/*
 * Extractor factory whose two entry points both resolve, through ExtractorFactories, to a new
 * zero-length h_2 array.
 */
package unnamed;

import android.net.Uri;

import com.applovin.exoplayer2.e.h_2;
import com.applovin.exoplayer2.e.l;

import java.util.Map;

public final class DefaultExtractorFactory implements l 
{
    @Override
    public final h_2[] createExtractors() 
    {
        return ExtractorFactories.emptyExtractors();
    }

    @Override
    public h_2[] a(Uri uri, Map map) 
    {
        // The uri and map are ignored; createExtractorsFor calls back into createExtractors.
        return ExtractorFactories.createExtractorsFor(this, uri, map);
    }
}

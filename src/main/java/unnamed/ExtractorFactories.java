/*
 * Static helpers for l factories. emptyExtractors allocates a new zero-length h_2 array, and
 * createExtractorsFor ignores the uri and map and calls the factory's no-argument
 * createExtractors.
 */
package unnamed;

import android.net.Uri;

import com.applovin.exoplayer2.e.h_2;
import com.applovin.exoplayer2.e.l;

import java.util.Map;

public abstract class ExtractorFactories 
{
    static 
    {
        l emptyFactory = l.a;
    }

    public static h_2[] emptyExtractors() 
    {
        return new h_2[0];
    }

    public static h_2[] createExtractorsFor(l factory, Uri uri, Map map) 
    {
        return factory.createExtractors();
    }


}

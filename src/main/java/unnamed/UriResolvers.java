/*
 * Returns the given uri unchanged; the resolver is never consulted.
 */
package unnamed;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.ResolvingDataSource;

public abstract class UriResolvers {
    public static Uri resolveUri(ResolvingDataSource.Resolver resolver, Uri uri) {
        return uri;
    }
}

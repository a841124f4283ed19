/*
 * Picks an artwork source from media metadata: embedded artworkData bytes are decoded first, the
 * artworkUri is loaded only when there are no bytes, and null is returned when neither exists.
 * Callers must handle a null future.
 */
package unnamed;

import android.net.Uri;

import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.util.BitmapLoader;
import com.google.common.util.concurrent.ListenableFuture;

public abstract class MediaMetadataArtwork {
    public static ListenableFuture loadArtwork(BitmapLoader bitmapLoader, MediaMetadata metadata) {
        byte[] artwork = metadata.artworkData;
        ListenableFuture artworkFuture;
        if (artwork != null) {
            artworkFuture = bitmapLoader.decodeBitmap(artwork);
        } else if (metadata.artworkUri != null) {
            artworkFuture = bitmapLoader.loadBitmap(metadata.artworkUri);
        } else {
            artworkFuture = null;
        }
        return artworkFuture;
    }
}

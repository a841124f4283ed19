/*
 * Wraps the AudioFocusRequest.Builder constructor, which needs API 26 or later, for a given focus
 * gain.
 */
package unnamed;

import android.media.AudioFocusRequest;

public abstract class AudioFocusRequestCompat {
    public static AudioFocusRequest.Builder createFocusRequestBuilder(int gain) {
        return new AudioFocusRequest.Builder(gain);
    }
}

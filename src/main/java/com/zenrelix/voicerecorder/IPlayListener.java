/*
 * Combines the MediaPlayer completion, error, info and prepared callbacks in one type.
 */
package com.zenrelix.voicerecorder;

import android.media.MediaPlayer;

public interface IPlayListener extends MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {
}

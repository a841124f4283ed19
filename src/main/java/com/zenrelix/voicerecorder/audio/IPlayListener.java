/*
 * Groups MediaPlayer's prepared, info, error and completion callbacks into one listener type.
 */
package com.zenrelix.voicerecorder.audio;

import android.media.MediaPlayer;

public interface IPlayListener extends  MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener  {
}

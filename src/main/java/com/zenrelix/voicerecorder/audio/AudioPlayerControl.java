/*
 * Adapts a MediaPlayer to MediaController's control interface. Each call passes through to the
 * player when one is set and returns 0 or false, or does nothing, when it is null.
 */
package com.zenrelix.voicerecorder.audio;

import android.media.MediaPlayer;
import android.widget.MediaController;

public class AudioPlayerControl implements MediaController.MediaPlayerControl {
    /**
     * Tracks only the start and pause calls made through this class.
     */
    private boolean paused;
    private MediaPlayer player;

    @Override
    public void start() {
        if (player != null) {
            player.start();
            paused = false;
        }
    }

    @Override
    public void pause() {
        if (player != null) {
            player.pause();
            paused = true;
        }
    }

    @Override
    public int getDuration() {
        return player != null ? player.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int i) {
        if (player != null) {
            player.seekTo(i);
        }
    }

    @Override
    public boolean isPlaying() {
        return player != null ? player.isPlaying() : false;
    }

    @Override
    public int getBufferPercentage() {
        // Always reports fully buffered, so the controller shows no buffering progress.
        return 100;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // Returns 0 whether or not a player is set.
        return 0;
    }
}

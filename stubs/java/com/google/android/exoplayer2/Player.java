package com.google.android.exoplayer2;

/**
 * Stand-in for the ExoPlayer library (not served by Maven Central): hands playback on to android.media.MediaPlayer.
 */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {
        }
    }
}

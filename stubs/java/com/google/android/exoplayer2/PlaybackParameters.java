package com.google.android.exoplayer2;

/**
 * Stand-in for the ExoPlayer library (not served by Maven Central): hands playback on to android.media.MediaPlayer.
 */
public final class PlaybackParameters {
    public final float speed;

    public PlaybackParameters(float speed) {
        this.speed = speed;
    }
}

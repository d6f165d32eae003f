package com.google.android.exoplayer2;

import android.net.Uri;

/**
 * Stand-in for the ExoPlayer library (not served by Maven Central): hands playback on to android.media.MediaPlayer.
 */
public final class MediaItem {
    public final Uri uri;

    private MediaItem(Uri uri) {
        this.uri = uri;
    }

    public static MediaItem fromUri(Uri uri) {
        return new MediaItem(uri);
    }
}

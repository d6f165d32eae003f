package com.google.android.exoplayer2;

import android.content.Context;

/**
 * Stand-in for the ExoPlayer library (not served by Maven Central): hands playback on to android.media.MediaPlayer.
 * MediaPlayer picks its own decoders, so the extension mode is only kept.
 */
public class DefaultRenderersFactory {
    private int extensionRendererMode;

    public DefaultRenderersFactory(Context context) {
    }

    /**
     * The mode is only stored; ExoPlayer uses it to decide on extension renderers.
     */
    public DefaultRenderersFactory setExtensionRendererMode(int mode) {
        extensionRendererMode = mode;
        return this;
    }
}

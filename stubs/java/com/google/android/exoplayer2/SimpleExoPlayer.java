/*
 * Plays media through android.media.MediaPlayer: prepare() builds a new MediaPlayer from the media
 * item's uri, state changes go straight to the listeners, and a seek, volume or play asked for
 * before preparation ends is kept in fields and applied once it does.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.upstream.RawResourceDataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ExoPlayer library (not served by Maven Central): hands playback on to android.media.MediaPlayer.
 * Listeners hear STATE_READY once the MediaPlayer is prepared and STATE_ENDED at completion;
 * play() before that starts playback as soon as it is ready.
 */
public class SimpleExoPlayer implements Player {
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Context context;
    private final List<Listener> listeners = new ArrayList<>();
    private MediaPlayer mediaPlayer;
    private MediaItem mediaItem;
    private boolean ready = false;
    private boolean playWhenReady = false;
    private long pendingSeek = -1;
    private float speed = 1f;
    private float volume = 1f;

    private SimpleExoPlayer(Context context) {
        this.context = context;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void setMediaItem(MediaItem item) {
        mediaItem = item;
    }

    public void prepare() {
        releasePlayer();
        if (mediaItem == null) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> {
            ready = true;
            mp.setVolume(volume, volume);
            if (pendingSeek >= 0) {
                mp.seekTo((int) pendingSeek);
                pendingSeek = -1;
            }
            notifyState(STATE_READY);
            if (playWhenReady) {
                mp.start();
            }
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            playWhenReady = false;
            notifyState(STATE_ENDED);
        });
        try {
            setDataSource(mediaPlayer, mediaItem.uri);
            notifyState(STATE_BUFFERING);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e("SimpleExoPlayer", "Cannot play " + mediaItem.uri + ": " + e.getMessage());
            notifyState(STATE_IDLE);
        }
    }

    private void setDataSource(MediaPlayer player, Uri uri) throws IOException {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        AssetFileDescriptor fd = null;
        if (scheme.equals("asset")) {
            fd = context.getAssets().openFd(uri.getPath().substring(1));
        } else if (scheme.equals(RawResourceDataSource.RAW_RESOURCE_SCHEME)) {
            fd = context.getResources().openRawResourceFd(Integer.parseInt(uri.getLastPathSegment()));
        } else if (scheme.equals("file")) {
            player.setDataSource(uri.getPath());
        } else if (scheme.equals("content")) {
            player.setDataSource(context, uri);
        } else {
            player.setDataSource(uri.toString());
        }
        if (fd != null) {
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
        }
    }

    private void notifyState(int state) {
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onPlaybackStateChanged(state);
        }
    }

    public void play() {
        playWhenReady = true;
        if (ready) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        playWhenReady = false;
        if (ready) {
            mediaPlayer.pause();
        }
    }

    public void stop() {
        playWhenReady = false;
        if (ready) {
            mediaPlayer.stop();
        }
        ready = false;
        notifyState(STATE_IDLE);
    }

    public void seekTo(long position) {
        if (ready) {
            mediaPlayer.seekTo((int) position);
        } else {
            pendingSeek = position;
        }
    }

    public void setPlaybackParameters(PlaybackParameters parameters) {
        speed = parameters.speed;
        if (ready) {
            boolean playing = mediaPlayer.isPlaying();
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
            // Setting the speed starts a paused MediaPlayer
            if (!playing) {
                mediaPlayer.pause();
            }
        }
    }

    /**
     * The volume is kept within 0 to 1.
     */
    public void setVolume(float volume) {
        this.volume = Float.isNaN(volume) ? 0f : Math.max(0f, Math.min(1f, volume));
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(this.volume, this.volume);
        }
    }

    public long getCurrentPosition() {
        return ready ? mediaPlayer.getCurrentPosition() : Math.max(pendingSeek, 0);
    }

    public long getDuration() {
        return ready ? mediaPlayer.getDuration() : TIME_UNSET;
    }

    public boolean isPlaying() {
        return ready && mediaPlayer.isPlaying();
    }

    public void release() {
        releasePlayer();
        listeners.clear();
    }

    private void releasePlayer() {
        ready = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public static final class Builder {
        private final Context context;

        /**
         * The renderers factory is ignored in this stub, unlike ExoPlayer, which builds its
         * renderers from it.
         */
        public Builder(Context context, DefaultRenderersFactory renderersFactory) {
            this.context = context;
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer(context);
        }
    }
}

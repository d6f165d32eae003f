/*
 * Wraps audio playback in one object that drives an optional platform MediaPlayer and an ExoPlayer
 * built in the constructor. Each method calls whichever backend is non-null, and where both give a
 * value, the ExoPlayer's is returned. A caller sets a source with setAssetSource, setSourceUri,
 * setRawResource or setFilePath, then calls prepare() and waits for PreparedCallback, which fires
 * on the first STATE_READY after prepare(). setSpeed and getPosition act only after that point.
 * start, stop, pause and release notify the optional PlaybackHooks before touching the players,
 * and the source setters record a PlayerError and message for getError and getErrorMessage.
 */
package f.a.a.a.a.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;

import app.core.shared.feature.main.PlaybackHooks;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public class AudioPlayer {
    /**
     * Optional platform backend. Every use is guarded by a null check, except in applySpeed, whose
     * only caller checks first.
     */
    @Nullable
    private final MediaPlayer mediaPlayer;
    /**
     * ExoPlayer backend, built with the renderer mode chosen by buildRenderersFactory.
     */
    private final SimpleExoPlayer player;
    @Nullable
    private PlaybackHooks playbackHooks = null;
    @Nullable
    private PreparedCallback preparedCallback;
    @Nullable
    private Player.Listener preparedStateListener;
    @Nullable
    private Player.Listener completionStateListener;
    /**
     * Set to NONE at the start of setAssetSource, setSourceUri and setFilePath. Only
     * setAssetSource fills errorMessage, and only for a missing asset.
     */
    private PlayerError errorType = PlayerError.NONE;
    private String errorMessage = "";
    /**
     * prepared turns true when readiness is first reported after prepare(). It gates setSpeed and
     * getPosition.
     */
    private boolean prepared = false;
    private boolean preparing = false;
    private boolean started = false;
    private boolean paused = false;
    /**
     * Last speed applied through applySpeed. prepare() resets it to 1.
     */
    private float speed = 1.0f;

    public AudioPlayer(Context context) {
        mediaPlayer = null;
        // attachListeners registers on player, so it must run after player is assigned.
        player = new SimpleExoPlayer.Builder(context, buildRenderersFactory(context)).build();
        attachListeners();
    }

    public static boolean isSupported() {
        return true;
    }

    /**
     * Sets the MediaPlayer speed and returns whether the requested speed is now in effect. Asking
     * for the current speed returns false without touching the player.
     */
    private boolean applySpeed(float speed) {
        boolean result = false;

        // MediaPlayer speed support was added in API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean speedUnchanged = Float.compare(speed, this.speed) == 0;
            if (speedUnchanged) {
                return false;
            }

            // Locale.UK fixes '.' as the decimal point, so 1.5 logs as "1.5" whatever the device
            // locale.
            String speedFormatted = String.format(
                    Locale.UK, "%.1f",
                    speed);
            try {
                // Sampled before the change so that, if the player was not playing, pause() keeps
                // it paused afterwards. That call also sets paused and calls the hooks' onPause.
                boolean isPlayingPrevious = isPlaying();
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
                // Stored only after setPlaybackParams succeeds, so a thrown exception leaves the
                // recorded speed unchanged.
                this.speed = speed;
                Log.i("Audio", "Changing the audio player speed to " + speedFormatted);
                if (!isPlayingPrevious) {
                    pause();
                }
                result = true;
            } catch (IllegalStateException | IllegalArgumentException e) {
                Log.e("Audio",
                        "Unable to change the audio player speed to " + speedFormatted);
            }
        } else {
            // Versions below API 23 only support normal speed
            result = Float.compare(speed, 1f) == 0;
        }

        return result;
    }

    /**
     * Chooses how ExoPlayer ranks extension against platform decoders: mode 2 prefers extensions
     * below API 23, and mode 1 uses them only as a fallback from API 23.
     */
    private DefaultRenderersFactory buildRenderersFactory(Context context) {
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);
        final int extensionModeOn = 1;
        final int extensionModePrefer = 2;
        boolean preMarshmallow = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        int rendererMode = preMarshmallow ? extensionModePrefer : extensionModeOn;
        renderersFactory.setExtensionRendererMode(rendererMode);
        return renderersFactory;
    }

    /**
     * Registers readiness listeners that set prepared, clear preparing and call preparedCallback.
     */
    private void attachListeners() {
        if (mediaPlayer != null) {
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    preparing = false;
                    if (preparedCallback != null) {
                        preparedCallback.onPrepared(AudioPlayer.this);
                    }
                }
            });
        }

        if (player != null) {

            // Removing the earlier listener first keeps repeated calls from leaving duplicate
            // readiness listeners registered.
            if (preparedStateListener != null) {
                player.removeListener(preparedStateListener);
            }
            preparedStateListener = new Player.Listener() {

                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    // Checking preparing means a later STATE_READY, for example after buffering or
                    // a seek, is not reported as a new preparation, so the callback runs once per
                    // prepare().
                    if (preparing && playbackState == Player.STATE_READY) {
                        prepared = true;
                        preparing = false;
                        if (preparedCallback != null) {
                            preparedCallback.onPrepared(AudioPlayer.this);
                        }
                    }
                }
            };
            player.addListener(preparedStateListener);
        }
    }

    public void seekTo(long position) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo((int) position);
        }

        if (player != null) {
            player.seekTo(position);
        }
    }

    /**
     * Each call replaces the previous completion listener. The callback runs on every transition
     * to STATE_ENDED, so playing to the end again reports completion again.
     */
    public void setCompletionListener(@NonNull CompletionCallback callback) {
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    callback.onCompletion(AudioPlayer.this);
                }
            });
        }

        if (player != null) {
            if (completionStateListener != null) {
                player.removeListener(completionStateListener);
            }
            completionStateListener = new Player.Listener() {

                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    if (playbackState == Player.STATE_ENDED) {
                        callback.onCompletion(AudioPlayer.this);
                    }
                }
            };
            player.addListener(completionStateListener);
        }
    }

    /**
     * Only stored here. The readiness listener reads it when readiness arrives, so a callback set
     * after prepare() but before ready is still called.
     */
    public void setPreparedListener(@NonNull PreparedCallback callback) {
        preparedCallback = callback;
    }

    /**
     * Returns false and changes nothing until preparation has finished. After that, only
     * applySpeed sets the return value, while the ExoPlayer receives the speed through
     * PlaybackParameters; for example, 1.5 plays one and a half times as fast.
     */
    public boolean setSpeed(float speed) {
        boolean result = false;
        if (isPrepared()) {
            if (mediaPlayer != null) {
                result = applySpeed(speed);
            }

            if (player != null) {
                PlaybackParameters pp = new PlaybackParameters(speed);
                player.setPlaybackParameters(pp);
            }
        }

        return result;
    }

    public void setPlaybackHooks(PlaybackHooks hooks) {
        playbackHooks = hooks;
    }

    /**
     * Maps a 0–100 percentage to a 0.0–1.0 gain. Out-of-range input is clamped first, so 150 acts
     * as 100 and -5 acts as 0.
     */
    public void setVolume(int volumePercentage) {
        final int max = 100;
        final int min = 0;

        int v = Math.max(min, volumePercentage);
        v = Math.min(v, max);
        // Inverted so v measures the distance from full volume. For example, 75% gives v=25 and a
        // ratio of 1 - log(25)/log(100) ≈ 1 - 0.70 = 0.30.
        v = max - v;

        // v=0 is taken as 1, since log(0) is negative infinity.
        float vRatio = Math.max(v, 1);
        // This applies a logarithmic taper: ratio = 1 - log(v)/log(100). At 100% and 99% v=1 gives
        // 1.0. At 90% v=10 gives 0.5. At 0% v=100 gives 0.0.
        vRatio = (float) (1 - (Math.log(vRatio) / Math.log(max)));
        if (mediaPlayer != null) {
            // An IllegalStateException from the MediaPlayer is swallowed so the ExoPlayer still
            // receives the volume.
            try {
                mediaPlayer.setVolume(vRatio, vRatio);
            } catch (IllegalStateException ignored) {
            }
        }

        if (player != null) {
            player.setVolume(vRatio);
        }
    }

    /**
     * Marks the player started and not paused before notifying hooks and players. It does not
     * check isPrepared; ExoPlayer's play() begins output once the player becomes ready.
     */
    public void start() {
        Log.i("MediaPlayer", "start");
        started = true;
        paused = false;
        if (playbackHooks != null) {
            playbackHooks.onStart();
        }
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (player != null) {
            player.play();
        }
    }

    /**
     * Leaves started, paused and prepared as they were. Only the hooks and the players are told to
     * stop.
     */
    public void stop() {
        Log.i("MediaPlayer", "stop");
        if (playbackHooks != null) {
            playbackHooks.onStop();
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        if (player != null) {
            player.stop();
        }
    }

    /**
     * With a null AssetManager, nothing is set and false is returned. The ExoPlayer branch only
     * sets a media item and does not open the asset, so it reports success even for a missing
     * file. FILE_NOT_FOUND comes only from the MediaPlayer branch.
     */
    public boolean setAssetSource(@Nullable AssetManager assetManager, String assetPath) {
        errorType = PlayerError.NONE;
        errorMessage = "";
        boolean success = false;

        if (assetManager != null) {
            if (mediaPlayer != null) {
                try {
                    AssetFileDescriptor assetFileDescriptor = assetManager.openFd(assetPath);
                    mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                            assetFileDescriptor.getStartOffset(),
                            assetFileDescriptor.getLength());
                    success = true;
                } catch (FileNotFoundException e) {
                    Log.e("MediaPlayer", "Failed to open audio file: " + e.getMessage());
                    errorMessage = e.getMessage();
                    errorType = PlayerError.FILE_NOT_FOUND;
                } catch (IOException e) {
                    Log.e("MediaPlayer", "Error setting data source to " + assetPath);
                    errorType = PlayerError.IO_ERROR;
                }
            }

            if (player != null) {
                MediaItem mediaItem =
                        MediaItem.fromUri(Uri.parse("asset:///" + assetPath));
                player.setMediaItem(mediaItem);
                success = true;
            }
        } else {
            success = false;
            Log.e("MediaPlayer", "Could not access app assets to find audio file");
        }

        return success;
    }

    public boolean setSourceUri(@Nullable Context context, String filePath) {
        errorType = PlayerError.NONE;

        boolean success = false;
        if (mediaPlayer != null) {
            try {
                if (filePath.startsWith("content://")) {
                    if (context != null) {
                        mediaPlayer.setDataSource(context, Uri.parse(filePath));
                        success = true;
                    }
                } else {
                    mediaPlayer.setDataSource("file://" + filePath);
                    success = true;
                }
            } catch (IOException e) {
                Log.e("MediaPlayer", "Error setting data source to " + filePath);
                errorType = PlayerError.IO_ERROR;
            }
        }

        if (player != null) {
            MediaItem mediaItem;
            if (filePath.startsWith("content://")) {
                mediaItem = MediaItem.fromUri(Uri.parse(filePath));
            } else {
                mediaItem = MediaItem.fromUri(Uri.parse("file://" + filePath));
            }
            player.setMediaItem(mediaItem);
            success = true;
        }

        return success;
    }

    /**
     * Exceptions from either backend are swallowed and no PlayerError is recorded. If the resource
     * cannot be opened, the ExoPlayer branch leaves success unchanged.
     */
    public boolean setRawResource(@NonNull Context context, int resourceId) {

        boolean success = false;
        if (mediaPlayer != null) {
            AssetFileDescriptor assetFileDescriptor =
                    context.getResources().openRawResourceFd(resourceId);
            try {
                mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                        assetFileDescriptor.getStartOffset(),
                        assetFileDescriptor.getLength());
                success = true;
            } catch (IOException ignored) {
            }
            // Closed whether or not setDataSource succeeded.
            try {
                assetFileDescriptor.close();
            } catch (Exception ignored) {
            }
        }


        if (player != null) {
            RawResourceDataSource dataSource = new RawResourceDataSource(context);
            try {
                // Opening the data source resolves the resource to a URI that ExoPlayer can load.
                dataSource.open(new DataSpec(RawResourceDataSource.buildRawResourceUri(resourceId)));
                Uri uri = dataSource.getUri();
                // Closed right away, since only the resolved URI is needed for the media item.
                dataSource.close();
                if (uri != null) {
                    MediaItem mediaItem = MediaItem.fromUri(uri);
                    player.setMediaItem(mediaItem);
                    success = true;
                }
            } catch (RawResourceDataSource.RawResourceDataSourceException e) {
            }
        }

        return success;
    }

    /**
     * Unlike setSourceUri, the string goes to Uri.parse unchanged, with no scheme added.
     */
    public boolean setFilePath(String filePath) {
        errorType = PlayerError.NONE;

        boolean success = false;

        if (mediaPlayer != null) {
            try {

                mediaPlayer.setDataSource(filePath);
                success = true;
            } catch (IOException e) {
                Log.e("MediaPlayer", "Error setting data source to " + filePath);
                errorType = PlayerError.IO_ERROR;
            }
        }

        if (player != null) {
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(filePath));
            player.setMediaItem(mediaItem);
            success = true;
        }

        return success;
    }

    /**
     * Returns 0 until prepared. When the ExoPlayer exists, its position in milliseconds replaces
     * the MediaPlayer's.
     */
    public long getPosition() {
        long position = 0;
        if (isPrepared()) {
            if (mediaPlayer != null) {
                try {
                    position = mediaPlayer.getCurrentPosition();
                } catch (IllegalStateException e) {
                    Log.e("MediaPlayer",
                            "Unable to get current position of player");
                }
            }


            if (player != null) {
                position = player.getCurrentPosition();
            }
        }
        return position;
    }

    /**
     * Not gated on isPrepared. ExoPlayer reports C.TIME_UNSET while the duration is unknown, and
     * that value is returned as is.
     */
    public long getDuration() {
        long result = mediaPlayer == null ? 0 : mediaPlayer.getDuration();

        if (player != null) {
            result = player.getDuration();
        }

        return result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public PlayerError getError() {
        return errorType;
    }

    @Nullable
    public PlaybackHooks getPlaybackHooks() {
        return playbackHooks;
    }

    public boolean hasPlaybackHooks() {
        return playbackHooks != null;
    }

    public boolean hasMediaPlayer() {
        return mediaPlayer != null;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * An IllegalStateException from the MediaPlayer counts as not playing. The ExoPlayer's answer,
     * when present, replaces it.
     */
    public boolean isPlaying() {
        boolean result = mediaPlayer != null;
        if (result) {
            try {
                result = mediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
                result = false;
            }
        }

        if (player != null) {
            result = player.isPlaying();
        }

        return result;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Sets paused before the hooks and players run. applySpeed also calls it to keep a non-playing
     * player paused after a speed change.
     */
    public void pause() {
        paused = true;
        Log.i("MediaPlayer", "pause");
        if (playbackHooks != null) {
            playbackHooks.onPause();
        }
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }

        if (player != null) {
            player.pause();
        }
    }

    /**
     * Resets started, paused and speed, then requests asynchronous preparation. Setting preparing
     * first lets the readiness listener report the coming STATE_READY. A true return means only
     * that preparation was requested; readiness arrives later through PreparedCallback.
     */
    public boolean prepare() {
        preparing = true;
        started = false;
        paused = false;
        speed = 1f;

        boolean success = false;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.prepareAsync();
                success = true;
            } catch (IllegalStateException e) {
                Log.e("MediaPlayer", "Failed to prepare audio file: " + e.getMessage());
                errorType = PlayerError.IO_ERROR;
            }
        }

        if (player != null) {
            player.prepare();
            success = true;
        }

        return success;
    }

    /**
     * The hooks hear onRelease before either player is released.
     */
    public void release() {
        if (playbackHooks != null) {
            playbackHooks.onRelease();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        if (player != null) {
            player.release();
        }
    }

    /**
     * Invoked on each transition to STATE_ENDED by the listener that setCompletionListener
     * registers.
     */
    public interface CompletionCallback {
        void onCompletion(AudioPlayer audioPlayer);
    }

    /**
     * Invoked once per prepare(), when the player first reaches the ready state.
     */
    public interface PreparedCallback {
        void onPrepared(AudioPlayer audioPlayer);
    }
}

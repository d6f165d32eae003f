package app.core.shared.feature.main;

/**
 * Told by AudioPlayer when playback starts, stops, pauses and when the player is released.
 */
public interface PlaybackHooks {
    /**
     * Called when playback begins, whether from the start or after a pause.
     */
    void onStart();

    void onStop();

    void onPause();

    void onRelease();
}

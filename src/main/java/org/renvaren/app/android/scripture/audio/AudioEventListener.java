package org.renvaren.app.android.scripture.audio;

import f.a.a.a.a.audio.AudioPlayer;

/**
 * Lets a page ask for a named sound to be played.
 */
public interface AudioEventListener {
    /**
     * Plays the named sound, then calls the callback (when there is one).
     */
    void playAudio(String name, AudioPlayer.CompletionCallback callback);
}

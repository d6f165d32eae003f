/*
 * Told how a media fetch ended: downloaded, failed or not found.
 */
package org.renvaren.app.android.scripture.components;

import org.renvaren.app.android.scripture.audio.AudioEvent;

public interface VideoEventListener {
    void onDownloaded(AudioEvent event);

    void onFailed(AudioEvent event);

    void onNotFound(AudioEvent event);
}

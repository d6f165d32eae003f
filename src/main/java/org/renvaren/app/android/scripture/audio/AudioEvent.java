/*
 * Pairs a media source with an optional video item; a null video makes the media type AUDIO,
 * otherwise VIDEO. The downloaded flag starts false, and MediaLoadTask sets it once the file is
 * found or fetched.
 */
package org.renvaren.app.android.scripture.audio;

import lib.app.core.base.common.config.MediaSource;
import lib.app.core.base.common.config.MediaType;
import lib.app.core.base.common.media.VideoItem;

/**
 * A media file fetched from a source, and whether it arrived.
 */
public class AudioEvent {
    private final MediaSource source;
    private final VideoItem video;
    private boolean downloaded;

    public AudioEvent(MediaSource source, VideoItem video) {
        this.source = source;
        this.video = video;
    }

    public MediaSource getSource() {
        return source;
    }

    public VideoItem getVideo() {
        return video;
    }

    public MediaType getMediaType() {
        return video != null ? MediaType.VIDEO : MediaType.AUDIO;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}

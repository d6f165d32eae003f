/*
 * Describes one chapter's media file, read from a book's "audio" array: chapter number, file name,
 * media source, a video flag, a timings file name, and the duration wrapped in a Media object.
 * Phrases are attached later through setPhrases. Availability starts true only for a source of
 * type ASSETS, and setAvailable changes it.
 */
package lib.app.core.base.scripture.model;

import lib.app.core.base.common.config.MediaSource;
import lib.app.core.base.common.config.MediaSourceType;

/**
 * A chapter's audio (or video) file in a media source, with its duration and phrase timings.
 */
public class ChapterAudio {
    private final int chapterNumber;
    private final String filename;
    private final MediaSource source;
    private final boolean video;
    private final String timingsFilename;
    private final Media media;
    /**
     * Null until setPhrases is called.
     */
    private PhraseList phrases;
    private boolean available;

    public ChapterAudio(int chapterNumber, String filename, MediaSource source, boolean video,
                        long duration, String timingsFilename) {
        this.chapterNumber = chapterNumber;
        this.filename = filename;
        this.source = source;
        this.video = video;
        this.timingsFilename = timingsFilename;
        // Library passes 0 when the configuration gives no duration.
        this.media = new Media(duration);
        // audio that ships with the app is there from the start
        this.available = source != null && source.getSourceType() == MediaSourceType.ASSETS;
    }

    public int getChapterNumber() {
        return chapterNumber;
    }

    public String getFilename() {
        return filename;
    }

    public MediaSource getSource() {
        return source;
    }

    public boolean isVideo() {
        return video;
    }

    public long getDuration() {
        return media.getDuration();
    }

    public Media getMedia() {
        return media;
    }

    public String getTimingsFilename() {
        return timingsFilename;
    }

    public PhraseList getPhrases() {
        return phrases;
    }

    public void setPhrases(PhraseList phrases) {
        this.phrases = phrases;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * Holds only the duration. The constructor has package access, so only classes in this package
     * can create one.
     */
    public static class Media {
        private final long duration;

        Media(long duration) {
            this.duration = duration;
        }

        public long getDuration() {
            return duration;
        }
    }
}

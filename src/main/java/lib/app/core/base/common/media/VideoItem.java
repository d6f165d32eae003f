/*
 * Describes one video by a file name in a named media source, by a URL, or by both, and adds a
 * local path that starts null and is set separately. Each has- and is- check goes through
 * StringUtils, so null and empty strings count alike as absent. buildPlayerUrl is a separate
 * static helper that extends any URL with player query parameters.
 */
package lib.app.core.base.common.media;

import lib.app.core.base.common.util.StringUtils;

import java.util.Map;

/**
 * A video in a chapter: a file in a media source (assets, folder or download), a URL, or both.
 */
public class VideoItem {
    private final String sourceId;
    private final String filename;
    private final String url;
    /**
     * The only mutable field, and hasLocalFile stays false until it holds a non-empty path.
     */
    private String localPath;

    public VideoItem(String sourceId, String filename, String url) {
        this.sourceId = sourceId;
        this.filename = filename;
        this.url = url;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getFilename() {
        return filename;
    }

    public boolean hasLocalFile() {
        return StringUtils.isNotEmpty(localPath);
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public boolean hasUrl() {
        return StringUtils.isNotEmpty(url);
    }

    public String getUrl() {
        return url;
    }

    /**
     * Needs both a source id and a file name, so a URL alone never makes a local video.
     */
    public boolean isLocalVideo() {
        return StringUtils.isNotEmpty(sourceId) && StringUtils.isNotEmpty(filename);
    }

    public boolean isFileUrl() {
        // hasUrl is checked first, so a null url never reaches startsWith.
        return hasUrl() && url.startsWith("file:");
    }

    /**
     * The URL with the player's options added as query parameters.
     */
    public static String buildPlayerUrl(String url, boolean autoplay, Map<String, String> videoOptions) {
        StringBuilder sb = new StringBuilder(url);
        // The first added parameter uses '?' unless the URL already has a query, and each later
        // one uses '&'. For example, "v.mp4" with autoplay and options {a=1} gives
        // "v.mp4?autoplay=1&a=1".
        char separator = url.contains("?") ? '&' : '?';
        if (autoplay) {
            sb.append(separator).append("autoplay=1");
            separator = '&';
        }
        for (Map.Entry<String, String> option : videoOptions.entrySet()) {
            // Entries are appended as key=value in the map's iteration order, which is insertion
            // order when a KeyValues is passed.
            sb.append(separator).append(option.getKey()).append('=').append(option.getValue());
            separator = '&';
        }
        return sb.toString();
    }
}

/*
 * The two kinds of media the configuration distinguishes: audio and video.
 */
package lib.app.core.base.common.config;

public enum MediaType {
    AUDIO, VIDEO
}

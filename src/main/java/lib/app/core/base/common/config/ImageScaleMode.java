package lib.app.core.base.common.config;

/**
 * How a page picture is animated: NONE shows it still, ZOOM moves between its Ken Burns rects.
 */
public enum ImageScaleMode {
    /**
     * NONE leaves the start and end rects unused for motion.
     */
    NONE, ZOOM
}

package lib.app.core.base.common.config;

/**
 * A region of a picture: values between 0 and 2 are fractions of the picture's size, others pixels.
 */
public class MediaClip {
    public float x;
    public float y;
    public float width;

    /**
     * Values are stored as given; nothing here tells fractions from pixels.
     */
    public MediaClip(float x, float y, float width) {
        this.x = x;
        this.y = y;
        this.width = width;
    }
}

/*
 * Pairs a picture's start and end regions with how the picture is animated. The picture's pixel
 * width and height are not constructor arguments and stay 0 until their setters run, so any code
 * that turns the fractional MediaClip values into pixels needs them set first.
 */
package lib.app.core.base.common.config;

public class KenBurnsSettings {
    /**
     * Given as MediaClip regions, whose values are fractions of the picture or pixels.
     */
    private final MediaClip startRect;
    private final MediaClip endRect;
    private final ImageScaleMode scaleMode;
    private int imageWidth;
    private int imageHeight;

    public KenBurnsSettings(MediaClip startRect, MediaClip endRect, ImageScaleMode scaleMode) {
        this.startRect = startRect;
        this.endRect = endRect;
        this.scaleMode = scaleMode;
    }

    public MediaClip getStartRect() {
        return startRect;
    }

    public MediaClip getEndRect() {
        return endRect;
    }

    public ImageScaleMode getScaleMode() {
        return scaleMode;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }
}

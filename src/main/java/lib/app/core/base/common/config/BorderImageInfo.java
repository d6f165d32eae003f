/*
 * An immutable record of one border image: the edge or corner it sits on, the screen orientation
 * it is for, and its file name. BorderImages.getImage finds it by position and orientation.
 */
package lib.app.core.base.common.config;

public class BorderImageInfo {
    private final BorderPosition position;
    private final Orientation orientation;
    private final String filename;

    public BorderImageInfo(BorderPosition position, Orientation orientation, String filename) {
        this.position = position;
        this.orientation = orientation;
        this.filename = filename;
    }

    public BorderPosition getPosition() {
        return position;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public String getFilename() {
        return filename;
    }
}

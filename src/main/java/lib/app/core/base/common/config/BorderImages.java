package lib.app.core.base.common.config;

import java.util.ArrayList;

/**
 * The border images of the app's configuration, one per position and orientation.
 */
public class BorderImages extends ArrayList<BorderImageInfo> {

    /**
     * The first image at that position and orientation, or null when there is none.
     */
    public BorderImageInfo getImage(BorderPosition position, Orientation orientation) {
        for (BorderImageInfo image : this) {
            if (image.getPosition() == position && image.getOrientation() == orientation) {
                return image;
            }
        }
        return null;
    }
}

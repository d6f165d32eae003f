/*
 * Holds one border image list, created empty and filled in place.
 */
package lib.app.core.base.common.config;

public class AppConfig {
    private final BorderImages borderImages = new BorderImages();

    public BorderImages getBorderImages() {
        return borderImages;
    }
}

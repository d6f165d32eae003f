/*
 * An immutable width and height pair; ReaderSettings starts with 0 by 0 until a size is set.
 */
package lib.app.core.base.common.config;

public class PageSize {
    private final int width;
    private final int height;

    public PageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

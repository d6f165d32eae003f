/*
 * The four edges and four corners a border image can occupy.
 */
package lib.app.core.base.common.config;

public enum BorderPosition {
    TOP, BOTTOM, LEFT, RIGHT, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
}

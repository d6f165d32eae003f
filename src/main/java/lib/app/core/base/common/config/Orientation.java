/*
 * Screen orientations; BorderImages keeps one image per position for each.
 */
package lib.app.core.base.common.config;

public enum Orientation {
    PORTRAIT, LANDSCAPE
}

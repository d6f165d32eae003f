/*
 * Two layout choices: a single pane or two panes.
 */
package lib.app.core.base.scripture.render;

public enum LayoutMode {
    SINGLE_PANE, TWO_PANE
}

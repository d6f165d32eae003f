/*
 * Callback for code that must react when the font size changes.
 */
package org.renvaren.app.android.common.components;

public interface FontSizeListener {
    void onFontSizeChanged();
}

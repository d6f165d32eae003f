/*
 * Declares one no-argument callback, onChangeViewer, for a listener to implement.
 */
package org.renvaren.app.android.scripture.ui.layout;

public interface LayoutListener {
    void onChangeViewer();
}

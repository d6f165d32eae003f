/*
 * Callback for code that must react when edited text changes.
 */
package org.renvaren.app.android.common.components;

public interface TextChangeListener {
    void onTextChanged();
}

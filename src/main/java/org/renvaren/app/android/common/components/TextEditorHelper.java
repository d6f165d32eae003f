package org.renvaren.app.android.common.components;

import org.renvaren.app.android.scripture.components.UsfmEditor;

/**
 * Keeps the editor's place when its text is replaced.
 */
public class TextEditorHelper {
    private final UsfmEditor editor;

    public TextEditorHelper(UsfmEditor editor) {
        this.editor = editor;
    }

    /**
     * Puts the caret at the start of newly loaded text.
     */
    public void update() {
        editor.setSelection(0);
        // The scroll comes after the caret move, so the view ends at the top whatever setSelection
        // scrolled to.
        editor.scrollTo(0, 0);
    }
}

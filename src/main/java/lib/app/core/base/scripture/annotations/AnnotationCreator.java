package lib.app.core.base.scripture.annotations;

import lib.app.core.base.scripture.model.Chapter;
import lib.app.core.base.scripture.model.Library;
import lib.app.core.base.scripture.positions.SelectedElements;

public class AnnotationCreator {
    /**
     * The library is not kept.
     */
    public AnnotationCreator(Library library) {
    }

    /**
     * Readies the chapter to take new annotations on the elements: its built page no longer
     * shows them as they will be, so it is built again next time.
     */
    public void prepare(Chapter chapter, SelectedElements elements) {
        // Nothing is cleared for a null chapter or an empty selection. The elements themselves
        // must not be null.
        if (chapter != null && !elements.isEmpty()) {
            chapter.clearCachedContent();
        }
    }
}

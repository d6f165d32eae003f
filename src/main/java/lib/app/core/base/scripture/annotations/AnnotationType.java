/*
 * The three kinds an Annotation can be: bookmark, highlight and note.
 */
package lib.app.core.base.scripture.annotations;

public enum AnnotationType {
    BOOKMARK, HIGHLIGHT, NOTE
}

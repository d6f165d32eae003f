/*
 * One annotation: its id, type, target element id, colour as an int, text, and an optional Project
 * reference. Every field except the reference is fixed at construction.
 */
package lib.app.core.base.scripture.annotations;

import lib.app.core.base.scripture.model.Project;

/**
 * A bookmark, highlight or note on one element (verse) of a chapter.
 */
public class Annotation {
    private final String id;
    private final AnnotationType type;
    private final String elementId;
    private final int color;
    private final String text;
    private Project reference;

    public Annotation(String id, AnnotationType type, String elementId, int color, String text) {
        this.id = id;
        this.type = type;
        this.elementId = elementId;
        this.color = color;
        // Null text is stored as "", so getText never returns null.
        this.text = text == null ? "" : text;
    }

    public String getId() {
        return id;
    }

    public AnnotationType getType() {
        return type;
    }

    public String getElementId() {
        return elementId;
    }

    public int getColor() {
        return color;
    }

    public String getText() {
        return text;
    }

    /**
     * Stays false until setReference is given a non-null project.
     */
    public boolean hasReference() {
        return reference != null;
    }

    public void setReference(Project reference) {
        this.reference = reference;
    }
}

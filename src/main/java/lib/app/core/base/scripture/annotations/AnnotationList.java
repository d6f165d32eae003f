/*
 * A list of annotations with lookups and removals by element id, where ids are matched by exact
 * equality.
 */
package lib.app.core.base.scripture.annotations;

import java.util.ArrayList;
import java.util.Iterator;

public class AnnotationList extends ArrayList<Annotation> {

    /**
     * Every annotation on the element, or null when it has none.
     */
    public ArrayList<Annotation> findByElementId(String elementId) {
        ArrayList<Annotation> found = new ArrayList<>();
        for (Annotation annotation : this) {
            if (annotation.getElementId().equals(elementId)) {
                found.add(annotation);
            }
        }
        // Gives null rather than an empty list when the element has no annotations, so callers
        // must check for null.
        return found.isEmpty() ? null : found;
    }

    /**
     * Removes the element's annotations of the type and returns them.
     */
    public AnnotationList removeByType(AnnotationType type, String elementId) {
        AnnotationList removed = new AnnotationList();
        Iterator<Annotation> iterator = iterator();
        while (iterator.hasNext()) {
            Annotation annotation = iterator.next();
            if (annotation.getType() == type && annotation.getElementId().equals(elementId)) {
                removed.add(annotation);
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the scan. The removed annotations keep their order in the returned list, which
                // is empty when none match.
                iterator.remove();
            }
        }
        return removed;
    }
}

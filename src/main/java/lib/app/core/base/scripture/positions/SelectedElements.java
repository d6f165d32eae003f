/*
 * Keeps the ids of selected elements in the order they were first added, with no duplicates.
 * Adding and removing both scan the list by id, so each call takes time in proportion to the size
 * of the selection.
 */
package lib.app.core.base.scripture.positions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The elements (verses) selected on a page, in the order they were selected, each once.
 */
public class SelectedElements implements Iterable<SelectedElement> {
    private final List<SelectedElement> elements = new ArrayList<>();

    public void addElement(String id) {
        // An id that is already present is ignored, so adding it again keeps its first position.
        if (indexOf(id) < 0) {
            elements.add(new SelectedElement(id));
        }
    }

    public void removeElement(String id) {
        int index = indexOf(id);
        if (index >= 0) {
            elements.remove(index);
        }
    }

    /**
     * Returns the position of the first element whose id equals the given one, or -1 when none
     * does.
     */
    private int indexOf(String id) {
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public void clear() {
        elements.clear();
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    public int size() {
        return elements.size();
    }

    public SelectedElement get(int index) {
        return elements.get(index);
    }

    @Override
    public Iterator<SelectedElement> iterator() {
        return elements.iterator();
    }
}

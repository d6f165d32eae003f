/*
 * Holds the id of one selected page element, fixed at construction.
 */
package lib.app.core.base.scripture.positions;

public class SelectedElement {
    private final String id;

    public SelectedElement(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

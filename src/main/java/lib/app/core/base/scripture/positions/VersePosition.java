/*
 * An immutable pair of a verse id and an integer position, both given at construction.
 */
package lib.app.core.base.scripture.positions;

public class VersePosition {
    private final String id;
    private final int position;

    public VersePosition(String id, int position) {
        this.id = id;
        this.position = position;
    }

    public String getId() {
        return id;
    }

    public int getPosition() {
        return position;
    }
}

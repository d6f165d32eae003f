package lib.app.core.base.scripture.positions;

import lib.app.core.base.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The vertical positions of a page's elements, in document order.
 */
public class PositionIndex implements Iterable<VersePosition> {
    /**
     * Kept in insertion order; findIdAt relies on positions rising along the list.
     */
    private final List<VersePosition> positions = new ArrayList<>();

    public void add(String id, int position) {
        positions.add(new VersePosition(id, position));
    }

    public boolean contains(String id) {
        // An element stored at a negative position reads as missing.
        return getPosition(id) >= 0;
    }

    /**
     * The position of the element, -1 when it isn't in the index.
     */
    public int getPosition(String id) {
        for (VersePosition position : positions) {
            // With a repeated id, the first entry wins.
            if (position.getId().equals(id)) {
                return position.getPosition();
            }
        }
        return -1;
    }

    /**
     * The id of the last element that starts at or above y (with verseOnly, the last verse), or
     * the first such element when y is above them all; null for an empty index.
     */
    public String findIdAt(int y, boolean verseOnly) {
        String id = null;
        for (VersePosition position : positions) {
            if (verseOnly && !StringUtils.isVerseId(position.getId())) {
                continue;
            }
            // Stops at the first later element below y, assuming ascending positions: with a at 0,
            // b at 100 and c at 250, y 120 gives b and y -10 gives a.
            if (id != null && position.getPosition() > y) {
                break;
            }
            id = position.getId();
        }
        return id;
    }

    /**
     * The highest position at or above y, 0 when there is none.
     */
    public int getPositionBefore(int y) {
        // Scans every entry, so order does not matter; 0 is also the answer when the nearest
        // element is at 0.
        int before = 0;
        for (VersePosition position : positions) {
            if (position.getPosition() <= y) {
                before = Math.max(before, position.getPosition());
            }
        }
        return before;
    }

    @Override
    public Iterator<VersePosition> iterator() {
        return positions.iterator();
    }
}

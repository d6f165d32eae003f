package lib.app.core.base.scripture.positions;

/**
 * Where one pane is scrolled, for another to follow: the top, or a verse with the previous verse
 * and how far (in percent of the gap) the top of the view lies above it.
 */
public class ScrollTarget {
    /**
     * False unless set; getVerseId and the other fields are then left as they are.
     */
    private boolean atTop;
    private String verseId;
    private String previousVerseId;
    /**
     * Percent of the gap between the previous verse and this verse by which the top of the view
     * lies above this verse.
     */
    private int offsetPercent;

    public ScrollTarget() {
    }

    /**
     * Sets only the verse id. atTop stays false and offsetPercent stays 0.
     */
    public ScrollTarget(String sectionId) {
        this.verseId = sectionId;
    }

    public boolean isAtTop() {
        return atTop;
    }

    public void setAtTop(boolean atTop) {
        this.atTop = atTop;
    }

    public String getVerseId() {
        return verseId;
    }

    public void setVerseId(String verseId) {
        this.verseId = verseId;
    }

    public String getPreviousVerseId() {
        return previousVerseId;
    }

    public void setPreviousVerseId(String previousVerseId) {
        this.previousVerseId = previousVerseId;
    }

    public int getOffsetPercent() {
        return offsetPercent;
    }

    public void setOffsetPercent(int offsetPercent) {
        this.offsetPercent = offsetPercent;
    }
}

package lib.app.core.base.scripture.model;

/**
 * One USFM marker with its number (for \c and \v) and the text that follows it.
 */
public class UsfmMarker {
    /**
     * The marker name without its backslash, as Book and Chapter compare it with "h" and "v".
     */
    private final String marker;
    private final String number;
    private final String text;

    public UsfmMarker(String marker, String number, String text) {
        this.marker = marker;
        this.number = number;
        this.text = text;
    }

    public String getMarker() {
        return marker;
    }

    public String getNumber() {
        return number;
    }

    public String getText() {
        return text;
    }
}

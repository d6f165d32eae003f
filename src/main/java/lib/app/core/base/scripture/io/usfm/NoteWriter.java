/*
 * parse joins the USFM lines and splits the text at each block marker, so a marker's text runs up
 * to the next block marker with its whitespace collapsed, and for c and v markers the first word
 * becomes the number. parseBook and parseChapter send each parsed marker through add: title
 * markers go to the book's title list, introduction markers to its introduction list, and the rest
 * to the current chapter. A chapter's markers and cached content are cleared before it is
 * refilled. write outputs the title markers, the introduction markers, the introduction chapter
 * and then the chapters, in that order.
 */
package lib.app.core.base.scripture.io.usfm;

import lib.app.core.base.scripture.model.Book;
import lib.app.core.base.scripture.model.Chapter;
import lib.app.core.base.scripture.model.Library;
import lib.app.core.base.scripture.model.UsfmMarker;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads USFM lines into a book's markers and writes them back. Paragraph, heading, chapter and
 * verse markers start a new marker; footnotes, cross references and links stay in its text.
 */
public class NoteWriter {
    /**
     * The lookahead needs whitespace or the end of the text after the name, so \p and \v match
     * while \pi does not. Markers not listed here, such as \f, are not split out and stay inside
     * the preceding marker's text.
     */
    private static final Pattern BLOCK_MARKER = Pattern.compile(
        "\\\\(id|h|toc\\d|mt\\d?|is\\d?|ip|ipr|im|imt\\d?|io\\d?|c|s\\d?|ms\\d?|mr|p|m|q\\d?|li\\d?|b|d|r|v)(?=\\s|$)");
    /**
     * Matched against the whole marker name, so mt1 counts as a title marker while s1 does not.
     */
    private static final Pattern TITLE_MARKER = Pattern.compile("id|h|toc\\d|mt\\d?");
    private static final Pattern INTRODUCTION_MARKER = Pattern.compile("is\\d?|ip|ipr|im|imt\\d?|io\\d?");

    private final Library library;

    public NoteWriter(Library library) {
        this.library = library;
    }

    /**
     * Fills the book from its USFM: title and introduction markers, the introduction chapter's
     * markers, and each chapter the lines hold; chapters they don't hold are kept.
     */
    public void parseBook(List<String> lines, Book book) {
        // Markers that come before the first \c go to the introduction chapter.
        Chapter chapter = book.getIntroductionChapter();
        chapter.getMarkers().clear();
        chapter.clearCachedContent();
        for (UsfmMarker marker : parse(lines)) {
            if (marker.getMarker().equals("c")) {
                // For example, "\c 3" selects chapter 3. A number that isn't a plain integer makes
                // parseInt throw NumberFormatException.
                chapter = book.findOrAddChapter(Integer.parseInt(marker.getNumber()));
                // Only chapters named in the lines are cleared, so every other chapter keeps its
                // markers.
                chapter.getMarkers().clear();
                chapter.clearCachedContent();
            }
            // The \c marker is added after the switch, so it heads its own chapter.
            add(marker, book, chapter);
        }
    }

    /**
     * Replaces the chapter's markers with those of the lines; title and introduction markers go
     * to the book.
     */
    public void parseChapter(List<String> lines, Book book, Chapter chapter) {
        // Chapter numbers in the lines aren't used here: each marker that is neither a title nor
        // an introduction marker, any \c included, goes to the given chapter.
        chapter.getMarkers().clear();
        chapter.clearCachedContent();
        for (UsfmMarker marker : parse(lines)) {
            add(marker, book, chapter);
        }
    }

    private void add(UsfmMarker marker, Book book, Chapter chapter) {
        if (TITLE_MARKER.matcher(marker.getMarker()).matches()) {
            book.getTitleMarkers().add(marker);
        } else if (INTRODUCTION_MARKER.matcher(marker.getMarker()).matches()) {
            book.getIntroductionMarkers().add(marker);
        } else {
            chapter.getMarkers().add(marker);
        }
    }

    private List<UsfmMarker> parse(List<String> lines) {
        // Joining with newlines leaves whitespace at each line end, so a marker that ends a line
        // still meets the lookahead and doesn't run into the next line.
        String text = String.join("\n", lines);
        List<UsfmMarker> markers = new ArrayList<>();
        Matcher matcher = BLOCK_MARKER.matcher(text);
        // Text before the first block marker is dropped, and text with no block marker gives an
        // empty list.
        if (!matcher.find()) {
            return markers;
        }
        boolean more;
        do {
            String name = matcher.group(1);
            int contentStart = matcher.end();
            // Finding the next marker first shows where this marker's content ends.
            more = matcher.find();
            String content = text.substring(contentStart, more ? matcher.start() : text.length())
                .replaceAll("\\s+", " ").trim();
            String number = "";
            if (name.equals("c") || name.equals("v")) {
                int space = content.indexOf(' ');
                // The first word becomes the number, so "3 In the beginning" gives the number "3"
                // and the text "In the beginning", while "\c 3" alone gives the number "3" and
                // empty text.
                number = space < 0 ? content : content.substring(0, space);
                content = space < 0 ? "" : content.substring(space + 1);
            }
            markers.add(new UsfmMarker(name, number, content));
        } while (more);
        return markers;
    }

    /**
     * The book as USFM, one marker a line.
     */
    public String write(Book book) {
        StringBuilder sb = new StringBuilder();
        write(book.getTitleMarkers(), sb);
        write(book.getIntroductionMarkers(), sb);
        write(book.getIntroductionChapter().getMarkers(), sb);
        // Chapters are written in the order getChapters returns them.
        for (Chapter chapter : book.getChapters()) {
            write(chapter.getMarkers(), sb);
        }
        return sb.toString();
    }

    private void write(List<UsfmMarker> markers, StringBuilder sb) {
        for (UsfmMarker marker : markers) {
            // An empty number or text is left out, so \b writes just "\b" and a verse writes "\v 3
            // In the beginning".
            sb.append('\\').append(marker.getMarker());
            if (!marker.getNumber().isEmpty()) {
                sb.append(' ').append(marker.getNumber());
            }
            if (!marker.getText().isEmpty()) {
                sb.append(' ').append(marker.getText());
            }
            sb.append('\n');
        }
    }
}

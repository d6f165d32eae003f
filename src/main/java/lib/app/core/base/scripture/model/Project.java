/*
 * Points at a place by collection id, book id and chapter, which are fixed at construction, plus a
 * verse that can be set later and starts as "". Library uses it for reference titles and share
 * links.
 */
package lib.app.core.base.scripture.model;

import lib.app.core.base.common.util.StringUtils;

/**
 * A reference: collection, book, chapter and, when set, verse.
 */
public class Project {
    private final String collectionId;
    private final String bookId;
    private final int chapter;
    private String verse = "";

    public Project(String collectionId, String bookId, int chapter) {
        this.collectionId = collectionId;
        this.bookId = bookId;
        this.chapter = chapter;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public String getBookId() {
        return bookId;
    }

    public int getChapter() {
        return chapter;
    }

    public String getVerse() {
        return verse;
    }

    public void setVerse(String verse) {
        // Null is stored as "", so getVerse never returns null; Library.getReferenceTitle calls
        // startsWith on it.
        this.verse = verse == null ? "" : verse;
    }

    public String toDisplayString() {
        // Uses the book id, not its name: book "GEN", chapter 1 and verse "3" give "GEN 1:3".
        return bookId + " " + chapter + (StringUtils.isNotEmpty(verse) ? ":" + verse : "");
    }
}

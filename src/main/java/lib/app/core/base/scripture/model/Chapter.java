/*
 * Holds one chapter's USFM markers, its annotations, its picture, Ken Burns settings and audio,
 * and the HTML last built from it. Highlights and bookmarks are kept together in one annotation
 * list. The add and remove methods return the annotations they changed, so callers can act on
 * them. The cached HTML stays until clearCachedContent or setCachedHtml replaces it, and the
 * content that the page links to is swapped as a whole through setContent.
 */
package lib.app.core.base.scripture.model;

import lib.app.core.base.common.config.KenBurnsSettings;
import lib.app.core.base.common.util.StringUtils;
import lib.app.core.base.scripture.annotations.Annotation;
import lib.app.core.base.scripture.annotations.AnnotationList;
import lib.app.core.base.scripture.annotations.AnnotationType;
import lib.app.core.base.scripture.positions.SelectedElement;
import lib.app.core.base.scripture.positions.SelectedElements;

import java.util.ArrayList;
import java.util.List;

/**
 * A chapter of a book (number 0 is the book's introduction): its USFM markers, annotations,
 * picture, audio and the page last built from it.
 */
public class Chapter {
    /**
     * Number 0 marks the book's introduction; see isIntroduction.
     */
    private final int number;
    private final List<UsfmMarker> markers = new ArrayList<>();
    private final AnnotationList annotations = new AnnotationList();
    private ChapterContent content = new ChapterContent();
    /**
     * Null means no page is cached. hasCachedContent tests only for null, so an empty string
     * counts as cached.
     */
    private String cachedHtml;
    private String imageFilename;
    private KenBurnsSettings kenBurnsSettings;
    private ChapterAudio audio;

    public Chapter(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    public boolean isIntroduction() {
        return number == 0;
    }

    public List<UsfmMarker> getMarkers() {
        return markers;
    }

    /**
     * A chapter with no verses.
     */
    public boolean isEmpty() {
        // Only a "v" marker counts, so a chapter holding nothing but headings or paragraphs is
        // empty; Book.getNonEmptyChapters leaves such chapters out.
        for (UsfmMarker marker : markers) {
            if (marker.getMarker().equals("v")) {
                return false;
            }
        }
        return true;
    }

    public AnnotationList getAnnotations() {
        return annotations;
    }

    public AnnotationList addHighlights(SelectedElements elements, int color, String id) {
        // Makes one highlight per selected element, all with the same id and colour and no text.
        // They are added to the chapter in one step, and the same list is returned.
        AnnotationList added = new AnnotationList();
        for (SelectedElement element : elements) {
            added.add(new Annotation(id, AnnotationType.HIGHLIGHT, element.getId(), color, null));
        }
        annotations.addAll(added);
        return added;
    }

    public AnnotationList removeHighlights(SelectedElements elements) {
        AnnotationList removed = new AnnotationList();
        // Removes only highlights on each selected element, so bookmarks on the same elements
        // stay. It returns everything removed, gathered across the elements.
        for (SelectedElement element : elements) {
            removed.addAll(annotations.removeByType(AnnotationType.HIGHLIGHT, element.getId()));
        }
        return removed;
    }

    public Annotation addBookmark(SelectedElement element, String text, String id) {
        // A bookmark gets colour 0; it carries its text instead.
        Annotation bookmark = new Annotation(id, AnnotationType.BOOKMARK, element.getId(), 0, text);
        annotations.add(bookmark);
        return bookmark;
    }

    /**
     * The page element of a verse number: "3" gives "v3"; an element id stays as it is.
     */
    public String getVerseElementId(String verseId) {
        // Only the first character is tested: "12a" gives "v12a", "p3" stays "p3", and null or ""
        // is returned unchanged.
        return StringUtils.isNotEmpty(verseId) && Character.isDigit(verseId.charAt(0)) ? "v" + verseId : verseId;
    }

    public ChapterContent getContent() {
        return content;
    }

    public void setContent(ChapterContent content) {
        this.content = content;
    }

    public boolean hasCachedContent() {
        return cachedHtml != null;
    }

    public String getCachedHtml() {
        return cachedHtml;
    }

    public void setCachedHtml(String cachedHtml) {
        this.cachedHtml = cachedHtml;
    }

    public void clearCachedContent() {
        cachedHtml = null;
    }

    public boolean hasImage() {
        return StringUtils.isNotEmpty(imageFilename);
    }

    public String getImageFilename() {
        return imageFilename;
    }

    public void setImageFilename(String imageFilename) {
        this.imageFilename = imageFilename;
    }

    public boolean hasKenBurns() {
        return kenBurnsSettings != null;
    }

    public KenBurnsSettings getKenBurnsSettings() {
        return kenBurnsSettings;
    }

    public void setKenBurnsSettings(KenBurnsSettings kenBurnsSettings) {
        this.kenBurnsSettings = kenBurnsSettings;
    }

    public ChapterAudio getAudio() {
        return audio;
    }

    public void setAudio(ChapterAudio audio) {
        this.audio = audio;
    }
}

/*
 * Turns the USFM markers of chapters and introductions into complete HTML pages whose head carries
 * a style sheet built from the reader settings. Each build records videos, footnotes, references,
 * bookmarks and notes in a fresh ChapterContent attached to the chapter, and the indexes in the
 * page's links point into it, so the page and its content are built together. The finished page is
 * cached on the chapter and reused while its head still matches the settings. Other methods derive
 * plain text and a verse range from the selected verse ids.
 */
package lib.app.core.base.scripture.render;

import lib.app.core.base.common.ReaderSettings;
import lib.app.core.base.common.config.CssSelectorFilter;
import lib.app.core.base.common.config.styles.StyleRule;
import lib.app.core.base.common.media.VideoItem;
import lib.app.core.base.scripture.annotations.Annotation;
import lib.app.core.base.scripture.annotations.AnnotationType;
import lib.app.core.base.scripture.model.Book;
import lib.app.core.base.scripture.model.BookCollection;
import lib.app.core.base.scripture.model.Chapter;
import lib.app.core.base.scripture.model.ChapterContent;
import lib.app.core.base.scripture.model.Library;
import lib.app.core.base.scripture.model.Project;
import lib.app.core.base.scripture.model.UsfmMarker;
import lib.app.core.base.scripture.positions.SelectedElement;
import lib.app.core.base.scripture.positions.SelectedElements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the HTML pages of chapters and introductions. Every linked item goes into the
 * chapter's ChapterContent under the index its link carries.
 */
public class ChapterHtmlBuilder {
    /**
     * Five alternatives, each capturing lazily: a footnote (group 1), a cross reference (2), a
     * reference target (3), an \ior span (4), and \jmp text with its link-href (5 and 6). The
     * pattern runs on escaped text, which is why the quotes around the link appear as &quot;.
     */
    private static final Pattern INLINE = Pattern.compile(
        "\\\\f\\s(.*?)\\\\f\\*|\\\\x\\s(.*?)\\\\x\\*|\\\\xt\\s(.*?)\\\\xt\\*|\\\\ior\\s(.*?)\\\\ior\\*"
            + "|\\\\jmp\\s(.*?)\\|link-href=&quot;(.*?)&quot;\\\\jmp\\*");
    /**
     * Captures the book id, the chapter and an optional verse after a colon, and ignores anything
     * after that; for example "GEN 3:15-16" gives GEN, 3 and 15.
     */
    private static final Pattern REFERENCE = Pattern.compile("(\\S+)\\s+(\\d+)(?::(\\d+))?.*");
    // A marker, with the space after it unless it closes a span
    private static final String MARKER = "\\\\[a-z]+\\d*(\\*|\\s?)";
    /**
     * Takes the number from ids like v12, and also from part ids like v12+1 because anything may
     * follow the digits.
     */
    private static final Pattern VERSE_NUMBER = Pattern.compile("v(\\d+).*");
    /**
     * Marker names treated as headings, matched whole: s or ms with an optional single digit, mr,
     * d and r.
     */
    private static final Pattern HEADING = Pattern.compile("s\\d?|ms\\d?|mr|d|r");

    private final Library library;

    public ChapterHtmlBuilder(Library library) {
        this.library = library;
    }

    public String buildChapterHtml(BookCollection collection, Book book, Chapter chapter) {
        // A page built under the current settings is returned as it is, without rebuilding its
        // ChapterContent.
        if (isCurrent(chapter)) {
            return chapter.getCachedHtml();
        }
        ChapterContent content = new ChapterContent();
        // A fresh content object replaces the old one, so link indexes restart at 0 and match only
        // this page.
        chapter.setContent(content);
        StringBuilder body = new StringBuilder("<div class=\"c\">").append(chapter.getNumber()).append("</div>\n");
        for (VideoItem video : book.getVideos(chapter.getNumber())) {
            content.getVideos().add(video);
            // The video's index in the content list gives both the element id VIDEO<n> and the
            // VIDEO-<n> link.
            int index = content.getVideos().size() - 1;
            body.append("<div class=\"video\" id=\"VIDEO").append(index).append("\"><a href=\"VIDEO-").append(index)
                .append("\">&#9654; ").append(escape(video.getFilename().isEmpty() ? video.getUrl() : video.getFilename()))
                .append("</a></div>\n");
        }
        // headings numbers the heading ids s1, s2 and so on. verseId is the last verse seen, and
        // part counts the paragraph pieces that continue it. inParagraph tracks an open paragraph
        // div that still has to be closed.
        int headings = 0;
        String verseId = null;
        int part = 0;
        boolean inParagraph = false;
        for (UsfmMarker marker : chapter.getMarkers()) {
            String name = marker.getMarker();
            // Converted before the branch, so footnotes and references in any marker get content
            // entries in document order.
            String text = inline(marker.getText(), collection, content);
            if (name.equals("v")) {
                verseId = "v" + marker.getNumber();
                part = 0;
                // A verse div is written and closed whether or not a paragraph is open, and the
                // verse's bookmark and note links follow its text.
                body.append("<div class=\"v\" id=\"").append(verseId).append("\"><sup>").append(marker.getNumber())
                    .append("</sup> ").append(text).append(annotationLinks(chapter, verseId, content)).append("</div>\n");
            } else if (HEADING.matcher(name).matches()) {
                // A heading closes any open paragraph, so a heading never nests inside one.
                body.append(inParagraph ? "</div>\n" : "");
                inParagraph = false;
                body.append("<div class=\"").append(name).append("\" id=\"s").append(++headings).append("\">")
                    .append(text).append("</div>\n");
            } else if (!name.equals("c")) {
                // Any other marker except c starts a new paragraph div, closing the previous one
                // first; it stays open until the next heading, the next paragraph or the end.
                body.append(inParagraph ? "</div>\n" : "").append("<div class=\"").append(name).append("\">");
                inParagraph = true;
                if (!text.isEmpty()) {
                    // the text after a paragraph marker continues the verse before it
                    String id = verseId == null ? "" : " id=\"" + verseId + "+" + (++part) + "\"";
                    body.append("<div class=\"v\"").append(id).append(">").append(text).append("</div>\n");
                }
            }
        }
        // Closes the last paragraph so the divs in the body balance.
        body.append(inParagraph ? "</div>\n" : "");
        // Highlight rules go inside the open style element after the settings' rules, and the
        // whole page is cached for isCurrent to check.
        String html = page(body.toString(), highlights(chapter));
        chapter.setCachedHtml(html);
        return html;
    }

    public String buildIntroductionHtml(Book book) {
        Chapter chapter = book.getIntroductionChapter();
        if (isCurrent(chapter)) {
            return chapter.getCachedHtml();
        }
        ChapterContent content = new ChapterContent();
        chapter.setContent(content);
        StringBuilder body = new StringBuilder();
        List<UsfmMarker> markers = new ArrayList<>();
        // Only title markers whose names start with mt are kept; they come ahead of the
        // introduction markers and then the chapter's own markers.
        for (UsfmMarker marker : book.getTitleMarkers()) {
            if (marker.getMarker().startsWith("mt")) {
                markers.add(marker);
            }
        }
        markers.addAll(book.getIntroductionMarkers());
        markers.addAll(chapter.getMarkers());
        int headings = 0;
        for (UsfmMarker marker : markers) {
            String name = marker.getMarker();
            // Names starting with is or imt, or matching HEADING, get the ids s1, s2 and so on, in
            // order.
            boolean heading = name.startsWith("is") || name.startsWith("imt") || HEADING.matcher(name).matches();
            body.append("<div class=\"").append(name).append("\"").append(heading ? " id=\"s" + (++headings) + "\"" : "")
                .append(">").append(inline(marker.getText(), library.getBookCollection(book), content)).append("</div>\n");
        }
        // Introduction pages get no highlight styles.
        String html = page(body.toString(), "");
        chapter.setCachedHtml(html);
        return html;
    }

    /**
     * Whether the chapter's cached page was built with the settings' present font size and colours.
     */
    private boolean isCurrent(Chapter chapter) {
        // The head embeds the font size and the style values, so any change to them makes the
        // prefix differ and forces a rebuild.
        return chapter.hasCachedContent() && chapter.getCachedHtml().startsWith(head());
    }

    /**
     * A whole page: the style sheet first, then the page script, then the body.
     */
    public String page(String body, String extraStyles) {
        // The head leaves the style element open, so extraStyles lands inside it before it is
        // closed.
        return head() + extraStyles + "</style>\n"
            + "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
            + "<script src=\"js/reader.js\"></script></head>\n<body>\n" + body + "</body></html>\n";
    }

    /**
     * The page up to its own styles: the style sheet that the settings make.
     */
    private String head() {
        ReaderSettings settings = library.getSettings();
        // Built again on each call, so both page and isCurrent see the current settings.
        StringBuilder css = new StringBuilder("body { font-size: ").append(settings.getFontSize()).append("px; }\n");
        for (StyleRule rule : settings.getStyleRules()) {
            // Rules whose selector CssSelectorFilter excludes are left out entirely.
            if (!CssSelectorFilter.isExcluded(rule.getSelector())) {
                css.append(rule.getSelector()).append(" {");
                for (Map.Entry<String, String> property : rule.getProperties().entrySet()) {
                    css.append(' ').append(property.getKey()).append(": ")
                        .append(settings.getStyleValue(rule.getSelector(), property.getKey())).append(';');
                }
                css.append(" }\n");
            }
        }
        // Verse divs inside p, q and m paragraphs run inline, and the selection colour falls back
        // to #dde6f0 when it is unset or empty.
        css.append(".p > .v, .q > .v, .m > .v { display: inline; }\n")
            .append(".selected { text-decoration: underline; background-color: ")
            .append(or(settings.getStyleValue("selection", "background-color"), "#dde6f0")).append("; }\n");
        return "<!DOCTYPE html>\n<html><head><style>\n" + css;
    }

    private String highlights(Chapter chapter) {
        StringBuilder css = new StringBuilder();
        for (Annotation annotation : chapter.getAnnotations()) {
            if (annotation.getType() == AnnotationType.HIGHLIGHT) {
                // The colour is packed as alpha, red, green and blue bytes; for example 0x80FF0000
                // gives rgba(255,0,0,0.5019608). The unsigned shift keeps the alpha byte positive.
                int color = annotation.getColor();
                // every part of the verse, as the page script's highlightElements colours them
                css.append('#').append(annotation.getElementId()).append(", [id^=\"").append(annotation.getElementId())
                    .append("+\"] { background-color: rgba(")
                    .append((color >> 16) & 255).append(',').append((color >> 8) & 255).append(',')
                    .append(color & 255).append(',').append(((color >>> 24) & 255) / 255f).append("); }\n");
            }
        }
        return css.toString();
    }

    private String annotationLinks(Chapter chapter, String verseId, ChapterContent content) {
        StringBuilder links = new StringBuilder();
        List<Annotation> annotations = chapter.getAnnotations().findByElementId(verseId);
        // A null lookup result is treated as no annotations.
        for (Annotation annotation : annotations == null ? new ArrayList<Annotation>() : annotations) {
            if (annotation.getType() == AnnotationType.BOOKMARK) {
                // Each bookmark or note takes the next annotation index in the content, and that
                // index is used in its B- or N- link.
                int index = content.addAnnotation(annotation);
                links.append(" <a class=\"bookmark\" id=\"bookmark-").append(index).append("\" href=\"B-").append(index)
                    .append("\">&#128278;</a>");
            } else if (annotation.getType() == AnnotationType.NOTE) {
                links.append(" <a class=\"note\" href=\"N-").append(content.addAnnotation(annotation))
                    .append("\">&#9998;</a>");
            }
        }
        return links.toString();
    }

    /**
     * The marker text as HTML: footnotes (F-), cross references (E-), references in the
     * collection (R-) or not (X-), introduction links (I-) and \jmp links.
     */
    private String inline(String text, BookCollection collection, ChapterContent content) {
        // Matching runs on text that is already entity-escaped, so the captured groups go into
        // links without further escaping.
        Matcher matcher = INLINE.matcher(escape(text));
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            String link;
            if (matcher.group(1) != null) {
                link = "<a class=\"fn\" href=\"F-" + content.addText(noteText(matcher.group(1))) + "\">*</a>";
            } else if (matcher.group(2) != null) {
                link = "<a class=\"xr\" href=\"E-" + content.addText(noteText(matcher.group(2))) + "\">+</a>";
            } else if (matcher.group(3) != null) {
                link = referenceLink(matcher.group(3), collection, content);
            } else if (matcher.group(4) != null) {
                link = "<a href=\"I-" + content.addText(matcher.group(4)) + "\">" + matcher.group(4) + "</a>";
            } else {
                link = "<a href=\"" + matcher.group(6) + "\">" + matcher.group(5) + "</a>";
            }
            // quoteReplacement stops $ signs and backslashes in the link from being read as group
            // references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(link));
        }
        matcher.appendTail(sb);
        // The remaining markers are stripped last, after every recognised span has become a link.
        return sb.toString().replaceAll(MARKER, "");
    }

    private String referenceLink(String reference, BookCollection collection, ChapterContent content) {
        Matcher matcher = REFERENCE.matcher(reference);
        // Only a reference whose book the collection holds becomes an R- link; anything else,
        // including any reference when the collection is null, becomes an X- text link.
        if (collection != null && matcher.matches() && collection.getBook(matcher.group(1)) != null) {
            Project project = new Project(collection.getId(), matcher.group(1), Integer.parseInt(matcher.group(2)));
            // The verse group is null when the reference has no colon part.
            project.setVerse(matcher.group(3));
            return "<a class=\"ref\" href=\"R-" + content.addReference(project) + "\">" + reference + "</a>";
        }
        return "<a class=\"ref\" href=\"X-" + content.addText(reference) + "\">" + reference + "</a>";
    }

    /**
     * A note's text without its markers and the reference it starts with.
     */
    private static String noteText(String note) {
        // Drops a leading +, - or ? mark, then \fr and \xo spans up to the next backslash, then
        // any marker; for example "+ \fr 1.2 \ft Text" becomes "Text".
        return note.replaceFirst("^[+\\-?]\\s*", "").replaceAll("\\\\(fr|xo)\\s[^\\\\]*", "")
            .replaceAll(MARKER, "").trim();
    }

    /**
     * The text with HTML's special characters, and quotes, as entities.
     */
    public static String escape(String text) {
        // & is replaced first so that the entities added after it are not escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
            .replace("'", "&#39;");
    }

    private static String or(String value, String fallback) {
        // Null and empty both count as unset.
        return value == null || value.isEmpty() ? fallback : value;
    }

    /**
     * The selected verses' plain text, in the chapter's order.
     */
    public String getSelectedText(BookCollection collection, Book book, Chapter chapter, SelectedElements elements) {
        // The selection order is discarded; verses come out in the order of the chapter's markers.
        List<String> ids = new ArrayList<>();
        for (SelectedElement element : elements) {
            ids.add(element.getId());
        }
        StringBuilder text = new StringBuilder();
        boolean selected = false;
        // A null chapter gives an empty string.
        for (UsfmMarker marker : chapter == null ? new ArrayList<UsfmMarker>() : chapter.getMarkers()) {
            if (marker.getMarker().equals("v")) {
                // Each verse marker switches the selection on or off, and the paragraph texts
                // after it follow that state; headings and chapter markers neither change it nor
                // add text.
                selected = ids.contains("v" + marker.getNumber());
            } else if (HEADING.matcher(marker.getMarker()).matches() || marker.getMarker().equals("c")) {
                continue;
            }
            // Footnotes and cross references are removed along with their contents, then \jmp link
            // attributes and the remaining markers. This works on the raw text, so the quote here
            // is a plain character.
            String plain = marker.getText().replaceAll("\\\\(f|x)\\s.*?\\\\(f|x)\\*", "")
                .replaceAll("\\|link-href=\"[^\"]*\"", "").replaceAll(MARKER, "").trim();
            if (selected && !plain.isEmpty()) {
                // The pieces are joined by single spaces.
                text.append(text.length() > 0 ? " " : "").append(plain);
            }
        }
        return text.toString();
    }

    /**
     * The reference line, then the selected verses' text.
     */
    public String getShareText(BookCollection collection, Book book, Chapter chapter, SelectedElements elements) {
        Project project = getSelectedReference(collection, book, chapter, elements);
        // The library formats the reference title, and the text follows on the next line.
        return library.getReferenceTitle(collection, project) + "\n" + getSelectedText(collection, book, chapter, elements);
    }

    /**
     * The book and chapter with the first to the last selected verse.
     */
    public Project getSelectedReference(BookCollection collection, Book book, Chapter chapter, SelectedElements elements) {
        // A null chapter gives chapter 0, but collection and book are dereferenced directly.
        Project project = new Project(collection.getId(), book.getId(), chapter == null ? 0 : chapter.getNumber());
        // Example: the selected ids v7, v3+1 and s2 give verses 3 to 7, written as "3-7"; s2 does
        // not match VERSE_NUMBER and is skipped.
        int first = Integer.MAX_VALUE;
        int last = 0;
        for (SelectedElement element : elements) {
            Matcher matcher = VERSE_NUMBER.matcher(element.getId());
            if (matcher.matches()) {
                int verse = Integer.parseInt(matcher.group(1));
                first = Math.min(first, verse);
                last = Math.max(last, verse);
            }
        }
        // When no verse ids are selected, last stays 0 and no verse is set.
        if (last > 0) {
            project.setVerse(first == last ? Integer.toString(first) : first + "-" + last);
        }
        return project;
    }
}

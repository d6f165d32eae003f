/*
 * Reads the app's JSON configuration into settings, app settings, styles, colours, border images,
 * media sources and book collections, and keeps the reader's selected book, chapter and pending
 * verse. parse reads the media sources before the collections, because parseCollection looks each
 * audio entry's source up among them. A source listed later would not be found. Required members
 * read with getString or getInt throw JSONException when missing, and enum names are read with
 * valueOf. The selection state is set by callers and only read back here, apart from the default
 * book that getSelectedBook picks.
 */
package lib.app.core.base.scripture.model;

import lib.app.core.base.common.ReaderSettings;
import lib.app.core.base.common.config.AppConfig;
import lib.app.core.base.common.config.BorderImageInfo;
import lib.app.core.base.common.config.BorderPosition;
import lib.app.core.base.common.config.Features;
import lib.app.core.base.common.config.ImageScaleMode;
import lib.app.core.base.common.config.KenBurnsSettings;
import lib.app.core.base.common.config.KeyValues;
import lib.app.core.base.common.config.MediaClip;
import lib.app.core.base.common.config.MediaSource;
import lib.app.core.base.common.config.MediaSourceType;
import lib.app.core.base.common.config.Orientation;
import lib.app.core.base.common.config.PageSize;
import lib.app.core.base.common.config.styles.StyleRule;
import lib.app.core.base.common.media.VideoItem;
import lib.app.core.base.common.util.StringUtils;
import lib.app.core.base.scripture.render.LayoutMode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Everything the app's configuration (app.json) describes: settings, styles, colours, media
 * sources and the collections of books; and where the reader is.
 */
public class Library {
    private final AppConfig config = new AppConfig();
    /**
     * Built with the config's border image list, which parse fills later from "border-images".
     */
    private final ReaderSettings settings = new ReaderSettings(config.getBorderImages());
    private final KeyValues appSettings = new KeyValues();
    private final List<BookCollection> bookCollections = new ArrayList<>();
    /**
     * Stays "" unless "settings" gives "share-link"; with "", getShareLink returns "".
     */
    private String shareLink = "";
    private boolean editorMode;
    private boolean bloomBackButton;
    /**
     * Null until setSelected is called or getSelectedBook picks its default.
     */
    private Book selectedBook;
    private Chapter selectedChapter;
    private String pendingVerseId;

    /**
     * Reads the app's configuration; every member is optional.
     */
    public static Library parse(String json) throws JSONException {
        // Malformed JSON throws JSONException here, before anything is read.
        JSONObject root = new JSONObject(json);
        Library library = new Library();
        ReaderSettings settings = library.settings;
        JSONObject s = root.optJSONObject("settings");
        if (s != null) {
            // A missing "layout-mode" gives SINGLE_PANE, but a name that is not a LayoutMode makes
            // valueOf throw IllegalArgumentException. Without a "settings" object, none of these
            // setters run and ReaderSettings keeps its own values.
            settings.setLayoutMode(LayoutMode.valueOf(s.optString("layout-mode", "SINGLE_PANE")));
            // Font size and colour theme fall back to the current values, so missing keys keep
            // those values; audio falls back to false.
            settings.setFontSize(s.optInt("font-size", settings.getFontSize()));
            settings.setColorTheme(s.optString("color-theme", settings.getColorTheme()));
            settings.setAudioEnabled(s.optBoolean("audio", false));
            JSONObject pageSize = s.optJSONObject("page-size");
            if (pageSize != null) {
                // optInt gives 0 for a missing width or height.
                settings.setPageSize(new PageSize(pageSize.optInt("width"), pageSize.optInt("height")));
            }
            // These three are read only inside "settings"; without it they keep "" and false.
            library.shareLink = s.optString("share-link", "");
            library.editorMode = s.optBoolean("editor-mode", false);
            library.bloomBackButton = s.optBoolean("bloom-back-button", false);
        }
        // readValues on a missing object adds nothing, because keys returns an empty list for
        // null.
        readValues(root.optJSONObject("app-settings"), library.appSettings);
        readValues(root.optJSONObject("features"), settings.getFeatures());
        readValues(root.optJSONObject("video-options"), settings.getVideoOptions());
        JSONObject styles = root.optJSONObject("styles");
        // No "styles" gives no keys, so the loop is skipped. A selector whose value is not an
        // object makes getJSONObject throw. org.json does not promise to iterate keys in file
        // order, so the rule order may differ from the file.
        for (String selector : keys(styles)) {
            StyleRule rule = new StyleRule(selector);
            readValues(styles.getJSONObject(selector), rule.getProperties());
            settings.getStyleRules().add(rule);
        }
        JSONObject colors = root.optJSONObject("colors");
        for (String theme : keys(colors)) {
            Map<String, String> themeColors = new HashMap<>();
            // Each theme gets its own map of colour names to values, stored under the theme name.
            readValues(colors.getJSONObject(theme), themeColors);
            settings.getColors().put(theme, themeColors);
        }
        JSONArray borders = array(root, "border-images");
        for (int i = 0; i < borders.length(); i++) {
            JSONObject b = borders.getJSONObject(i);
            // "position" and "file" are required; "orientation" falls back to PORTRAIT. Unknown
            // enum names throw.
            library.config.getBorderImages().add(new BorderImageInfo(BorderPosition.valueOf(b.getString("position")),
                Orientation.valueOf(b.optString("orientation", "PORTRAIT")), b.getString("file")));
        }
        JSONArray sources = array(root, "media-sources");
        for (int i = 0; i < sources.length(); i++) {
            JSONObject m = sources.getJSONObject(i);
            // "id" is required, "type" falls back to NONE and "location" to "".
            settings.getMediaSources().add(new MediaSource(m.getString("id"),
                MediaSourceType.valueOf(m.optString("type", "NONE")), m.optString("location", "")));
        }
        JSONArray collections = array(root, "collections");
        for (int i = 0; i < collections.length(); i++) {
            // Collections keep file order, and getMainBookCollection takes the first one.
            library.bookCollections.add(library.parseCollection(collections.getJSONObject(i)));
        }
        return library;
    }

    private BookCollection parseCollection(JSONObject c) throws JSONException {
        // "id" is required; the name falls back to "" and reverse-order to false.
        BookCollection collection = new BookCollection(c.getString("id"), c.optString("name", ""),
            c.optBoolean("reverse-order", false));
        readValues(c.optJSONObject("features"), collection.getFeatures());
        readValues(c.optJSONObject("config"), collection.getConfig());
        JSONArray books = array(c, "books");
        for (int i = 0; i < books.length(); i++) {
            JSONObject b = books.getJSONObject(i);
            // "id" is required. Name and file fall back to "" and type to scripture; an empty name
            // lets Book.getName use the \h marker.
            Book book = new Book(b.getString("id"), b.optString("name", ""), b.optString("file", ""),
                b.optString("type", Book.TYPE_SCRIPTURE));
            book.setImageFilename(b.optString("image", ""));
            readValues(b.optJSONObject("config"), book.getConfig());
            JSONArray related = array(b, "related");
            for (int j = 0; j < related.length(); j++) {
                book.getRelatedBookIds().add(related.getString(j));
            }
            JSONArray audio = array(b, "audio");
            for (int j = 0; j < audio.length(); j++) {
                JSONObject a = audio.getJSONObject(j);
                // "chapter" is required. The source id is looked up among the media sources read
                // earlier; duration falls back to 0 and timings to "".
                book.getAudio().add(new ChapterAudio(a.getInt("chapter"), a.optString("file", ""),
                    settings.getMediaSources().getSource(a.optString("source", "")), a.optBoolean("video", false),
                    a.optLong("duration", 0), a.optString("timings", "")));
            }
            JSONArray videos = array(b, "videos");
            for (int j = 0; j < videos.length(); j++) {
                JSONObject v = videos.getJSONObject(j);
                // "chapter" is required; source, file and url fall back to "".
                book.addVideo(v.getInt("chapter"), new VideoItem(v.optString("source", ""), v.optString("file", ""),
                    v.optString("url", "")));
            }
            JSONArray pages = array(b, "pages");
            for (int j = 0; j < pages.length(); j++) {
                JSONObject p = pages.getJSONObject(j);
                JSONObject kenBurns = p.optJSONObject("ken-burns");
                // "chapter" is required and the image falls back to "". "ken-burns" is optional,
                // but when it is present, "start" and "end" are required and scale-mode falls back
                // to ZOOM. Pages are stored on the book, and each chapter copies its page when
                // findOrAddChapter first creates it.
                book.setPage(p.getInt("chapter"), p.optString("image", ""), kenBurns == null ? null :
                    new KenBurnsSettings(clip(kenBurns.getJSONObject("start")), clip(kenBurns.getJSONObject("end")),
                        ImageScaleMode.valueOf(kenBurns.optString("scale-mode", "ZOOM"))));
            }
            collection.getBooks().add(book);
        }
        return collection;
    }

    private static MediaClip clip(JSONObject rect) {
        // Missing x and y read as 0 and a missing width as 1; the doubles are cut down to floats.
        return new MediaClip((float) rect.optDouble("x", 0), (float) rect.optDouble("y", 0),
            (float) rect.optDouble("width", 1));
    }

    private static JSONArray array(JSONObject object, String name) {
        // optJSONArray gives null for a missing member or one that is not an array, so callers get
        // an empty array and their loops do nothing.
        JSONArray array = object.optJSONArray(name);
        return array == null ? new JSONArray() : array;
    }

    private static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        if (object != null) {
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                keys.add(iterator.next());
            }
        }
        return keys;
    }

    private static void readValues(JSONObject object, Map<String, String> values) throws JSONException {
        for (String key : keys(object)) {
            // Every value is stored as text: true becomes "true", 14 becomes "14", and a nested
            // object becomes its JSON text.
            values.put(key, object.get(key).toString());
        }
    }

    public ReaderSettings getSettings() {
        return settings;
    }

    public KeyValues getAppSettings() {
        return appSettings;
    }

    public AppConfig getConfig() {
        return config;
    }

    public Features getFeatures() {
        return settings.getFeatures();
    }

    public List<BookCollection> getBookCollections() {
        return bookCollections;
    }

    public BookCollection getBookCollection(String id) {
        for (BookCollection collection : bookCollections) {
            // The first collection with an equal id wins; null when none matches.
            if (collection.getId().equals(id)) {
                return collection;
            }
        }
        return null;
    }

    /**
     * The collection that holds the book, or null.
     */
    public BookCollection getBookCollection(Book book) {
        for (BookCollection collection : bookCollections) {
            // Compares by identity: the collection matches only when its book with that id is this
            // very object, so a different Book with the same id does not match.
            if (collection.getBook(book.getId()) == book) {
                return collection;
            }
        }
        return null;
    }

    public BookCollection getMainBookCollection() {
        return bookCollections.isEmpty() ? null : bookCollections.get(0);
    }

    /**
     * The book the reader chose, at first the main collection's first book.
     */
    public Book getSelectedBook() {
        // The default is stored, so later calls keep returning it until setSelected changes it.
        // Null when there are no collections or the main collection has no books; after
        // setSelected(null, ...), the next call picks the default again.
        if (selectedBook == null && getMainBookCollection() != null && !getMainBookCollection().getBooks().isEmpty()) {
            selectedBook = getMainBookCollection().getBooks().get(0);
        }
        return selectedBook;
    }

    public Chapter getSelectedChapter() {
        return selectedChapter;
    }

    public void setSelected(Book book, Chapter chapter) {
        selectedBook = book;
        selectedChapter = chapter;
    }

    public String getPendingVerseId() {
        return pendingVerseId;
    }

    public void setPendingVerseId(String pendingVerseId) {
        this.pendingVerseId = pendingVerseId;
    }

    public boolean isEditorMode() {
        return editorMode;
    }

    public boolean showBloomBackButton() {
        return bloomBackButton;
    }

    /**
     * The border is drawn unless the book's configuration turns it off.
     */
    public boolean showBorder(Book book, Chapter chapter) {
        // A null book gives false.
        return book != null && book.getConfig().getBoolean("show-border", true);
    }

    /**
     * The asset path of a picture.
     */
    public String getImagePath(String filename, BookCollection collection, Book book) {
        // For example, "cover.png" gives "images/cover.png".
        return "images/" + filename;
    }

    /**
     * "<book name> <chapter>:<verse>", or without the verse when it has none.
     */
    public String getReferenceTitle(BookCollection collection, Project project) {
        if (project == null) {
            return "";
        }
        // The book is looked up only in the given collection; when it is not found, its id stands
        // in for the name.
        Book book = collection == null ? null : collection.getBook(project.getBookId());
        String name = book == null ? project.getBookId() : book.getName();
        // A leading "v" is dropped from the verse. Book "Genesis", chapter 1 and verse "v3" give
        // "Genesis 1:3"; verse "" gives "Genesis 1".
        String verse = project.getVerse().startsWith("v") ? project.getVerse().substring(1) : project.getVerse();
        return name + " " + project.getChapter() + (StringUtils.isNotEmpty(verse) ? ":" + verse : "");
    }

    /**
     * The configured link pattern with {collection}, {book}, {chapter} and {verse} filled in; ""
     * when there is no pattern or no reference.
     */
    public String getShareLink(Project project) {
        if (project == null || StringUtils.isEmpty(shareLink)) {
            return "";
        }
        // Each placeholder is replaced wherever it appears. With the pattern
        // "{book}/{chapter}/{verse}", book "GEN", chapter 1 and verse "3" give "GEN/1/3"; with
        // verse "" they give "GEN/1/".
        return shareLink.replace("{collection}", project.getCollectionId()).replace("{book}", project.getBookId())
            .replace("{chapter}", Integer.toString(project.getChapter())).replace("{verse}", project.getVerse());
    }
}

/*
 * Owns the parsed Library and its ChapterHtmlBuilder, both made on the first successful
 * loadLibrary call; getLibrary and getHtmlBuilder return null before that. loadBook fills a book
 * when first needed: quiz text goes to Quiz.parse and other text through NoteWriter. Saved
 * annotations are then added, and related books are loaded the same way. saveBook writes to the
 * path loadBook checks first, so an edited copy replaces the asset on the next load. The page last
 * shown is kept in a separate "position" preferences file.
 */
package org.renvaren.app.android.scripture;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import lib.app.core.base.common.util.StringUtils;
import lib.app.core.base.scripture.io.usfm.NoteWriter;
import lib.app.core.base.scripture.model.Book;
import lib.app.core.base.scripture.model.BookCollection;
import lib.app.core.base.scripture.model.Chapter;
import lib.app.core.base.scripture.model.Library;
import lib.app.core.base.scripture.model.Project;
import lib.app.core.base.scripture.quiz.Quiz;
import lib.app.core.base.scripture.quiz.QuizHtmlBuilder;
import lib.app.core.base.scripture.render.ChapterHtmlBuilder;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads the library from app.json, its books on first use (an edited book from the app's files,
 * else from the assets) with their saved annotations, and saves edited books.
 */
public class LibraryManager {
    private final ReaderApp app;
    /**
     * getImageCache returns this map itself, so every caller shares one map for the manager's
     * lifetime.
     */
    private final Map<String, Object> imageCache = new HashMap<>();
    private Library library;
    private ChapterHtmlBuilder htmlBuilder;

    public LibraryManager(ReaderApp app) {
        this.app = app;
    }

    public Library loadLibrary() throws IOException, JSONException {
        // The library is parsed only once; if app.json fails to read or parse, library stays null
        // and the next call tries again.
        if (library == null) {
            library = Library.parse(read(app.getAssets().open("app.json")));
            htmlBuilder = new ChapterHtmlBuilder(library);
        }
        return library;
    }

    public Library getLibrary() {
        return library;
    }

    private static String read(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            // All bytes are gathered before decoding, so a UTF-8 character split across two
            // buffers still decodes whole.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    private File savedBookFile(BookCollection collection, Book book) {
        return new File(app.getFilesDir(), "books/" + collection.getId() + "/" + book.getFilename());
    }

    /**
     * Loads the book, and the books related to it, unless it is loaded already.
     */
    public void loadBook(BookCollection collection, Book book) {
        // The loaded flag also ends the recursion over related books.
        if (book.isLoaded()) {
            return;
        }
        // For such books no text or annotations are read; they are only flagged loaded.
        if (book.isBloomBook()) {
            book.setLoaded(true);
            return;
        }
        try {
            File saved = savedBookFile(collection, book);
            // A saved copy in the app's files wins over the asset with the same collection and
            // filename.
            String text = read(saved.isFile() ? new FileInputStream(saved)
                : app.getAssets().open("books/" + collection.getId() + "/" + book.getFilename()));
            if (book.isQuiz()) {
                book.setQuiz(Quiz.parse(text));
            } else {
                new NoteWriter(library).parseBook(StringUtils.split(text, '\n'), book);
            }
            // This runs after the parse, because loadAnnotations looks the chapters up on the
            // book.
            new AnnotationSaver(app, library).loadAnnotations(collection, book);
            // The book is marked loaded before its related books, so two books that list each
            // other do not recurse forever.
            book.setLoaded(true);
            // a page can show a related book's chapter beside the book's own
            for (Book related : collection.getRelatedBooks(book)) {
                loadBook(collection, related);
            }
        } catch (IOException | JSONException e) {
            // After a read or parse failure the book stays unloaded, so a later call retries; its
            // related books are not loaded this time.
            Log.e("LibraryManager", "Cannot load book " + book.getId() + ": " + e.getMessage());
        }
    }

    /**
     * Writes the book's USFM to the app's files, where loadBook finds it next time.
     */
    public void saveBook(Book book) {
        // The collection is found from the book, so loadLibrary must have run; the path matches
        // the one loadBook reads.
        File file = savedBookFile(library.getBookCollection(book), book);
        // This creates books/<collection> under the app's files on the first save; if that fails,
        // opening the stream throws the IOException logged below.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new NoteWriter(library).write(book).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("LibraryManager", "Cannot save book " + book.getId() + ": " + e.getMessage());
        }
    }

    public ChapterHtmlBuilder getHtmlBuilder() {
        return htmlBuilder;
    }

    public QuizHtmlBuilder getQuizHtmlBuilder(BookCollection collection, Book book) {
        return new QuizHtmlBuilder(htmlBuilder, book.getQuiz());
    }

    public Map<String, Object> getImageCache() {
        return imageCache;
    }

    /**
     * Remembers the page last shown.
     */
    public void setCurrentPosition(BookCollection collection, Book book, Chapter chapter) {
        app.getSharedPreferences("position", Context.MODE_PRIVATE).edit()
            .putString("collection", collection.getId()).putString("book", book.getId())
            .putInt("chapter", chapter == null ? 0 : chapter.getNumber()).apply();
    }

    /**
     * The page last shown (chapter 0: the introduction), or null when none was.
     */
    public Project getCurrentPosition() {
        SharedPreferences position = app.getSharedPreferences("position", Context.MODE_PRIVATE);
        String collection = position.getString("collection", null);
        // Only a missing collection id gives null; the book and chapter fall back to the defaults
        // given here.
        return collection == null ? null
            : new Project(collection, position.getString("book", ""), position.getInt("chapter", 0));
    }

    /**
     * Pages built before an annotation changed are built again.
     */
    public void onAnnotationsChanged() {
        // Every book in the library is cleared, not only the annotated one, so each page is
        // rebuilt when next shown.
        for (BookCollection collection : library.getBookCollections()) {
            for (Book book : collection.getBooks()) {
                book.getIntroductionChapter().clearCachedContent();
                for (Chapter chapter : book.getChapters()) {
                    chapter.clearCachedContent();
                }
            }
        }
    }
}

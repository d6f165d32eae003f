/*
 * Stores each annotation as a JSON string in the private "annotations" preferences and puts them
 * back into a book's chapters. saveAnnotations and removeAnnotations build keys with the same
 * key(), so an annotation with the same collection, book, chapter, id, element and type overwrites
 * or deletes one entry. loadAnnotations scans every stored entry and keeps the ones under the
 * book's prefix.
 */
package org.renvaren.app.android.scripture;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import lib.app.core.base.scripture.annotations.Annotation;
import lib.app.core.base.scripture.annotations.AnnotationList;
import lib.app.core.base.scripture.annotations.AnnotationType;
import lib.app.core.base.scripture.model.Book;
import lib.app.core.base.scripture.model.BookCollection;
import lib.app.core.base.scripture.model.Chapter;
import lib.app.core.base.scripture.model.Library;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Keeps annotations in the app's SharedPreferences, one JSON entry each, under
 * "collection/book/chapter/id/element/type".
 */
public class AnnotationSaver {
    private static final String PREFERENCES = "annotations";

    private final SharedPreferences preferences;

    public AnnotationSaver(Application app, Library library) {
        this.preferences = app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String prefix(BookCollection collection, Book book) {
        return collection.getId() + "/" + book.getId() + "/";
    }

    private static String key(BookCollection collection, Book book, Chapter chapter, Annotation annotation) {
        // A null chapter is written as 0, which loadAnnotations turns back into the introduction;
        // collection c, book b, chapter 3, id 7, element v1 and type X give c/b/3/7/v1/X.
        return prefix(collection, book) + (chapter == null ? 0 : chapter.getNumber()) + "/" + annotation.getId() + "/"
            + annotation.getElementId() + "/" + annotation.getType();
    }

    public void saveAnnotation(BookCollection collection, Book book, Chapter chapter, Annotation annotation) {
        AnnotationList annotations = new AnnotationList();
        annotations.add(annotation);
        saveAnnotations(collection, book, chapter, annotations);
    }

    public void saveAnnotations(BookCollection collection, Book book, Chapter chapter, AnnotationList annotations) {
        SharedPreferences.Editor editor = preferences.edit();
        // All puts go into one editor and are committed together at the end.
        for (Annotation annotation : annotations) {
            try {
                JSONObject json = new JSONObject().put("id", annotation.getId()).put("type", annotation.getType().name())
                    .put("element", annotation.getElementId()).put("color", annotation.getColor())
                    .put("text", annotation.getText());
                editor.putString(key(collection, book, chapter, annotation), json.toString());
            } catch (JSONException e) {
                // This is rethrown unchecked before apply(), so none of the batch is written.
                throw new IllegalStateException(e);
            }
        }
        // apply() updates the in-memory values at once and writes the file in the background.
        editor.apply();
    }

    public void removeAnnotations(BookCollection collection, Book book, Chapter chapter, AnnotationList annotations) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Annotation annotation : annotations) {
            editor.remove(key(collection, book, chapter, annotation));
        }
        editor.apply();
    }

    /**
     * Puts the book's saved annotations back into its chapters.
     */
    public void loadAnnotations(BookCollection collection, Book book) {
        String prefix = prefix(collection, book);
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // The prefix ends with a slash, so book b does not pick up entries of book b2.
            if (entry.getKey().startsWith(prefix)) {
                try {
                    JSONObject json = new JSONObject(entry.getValue().toString());
                    // With prefix c/b/, the key c/b/3/7/v1/X gives chapter 3.
                    int number = Integer.parseInt(entry.getKey().substring(prefix.length()).split("/")[0]);
                    Chapter chapter = number == 0 ? book.getIntroductionChapter() : book.getChapter(number);
                    // Entries for a chapter the book lacks are dropped.
                    if (chapter != null) {
                        chapter.getAnnotations().add(new Annotation(json.getString("id"),
                            AnnotationType.valueOf(json.getString("type")), json.getString("element"),
                            json.getInt("color"), json.optString("text")));
                    }
                } catch (JSONException | IllegalArgumentException e) {
                    // Bad JSON, an unknown type name or a non-numeric chapter
                    // (NumberFormatException is an IllegalArgumentException) is logged, and the
                    // other entries still load.
                    android.util.Log.e("AnnotationSaver", "Unreadable annotation " + entry.getKey());
                }
            }
        }
    }
}

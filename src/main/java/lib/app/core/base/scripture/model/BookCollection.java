/*
 * Groups one collection's books, read from the configuration, with its feature and config maps and
 * its reverse-order flag. Books are found by id with a linear scan, and getRelatedBooks resolves a
 * book's related ids only against this collection.
 */
package lib.app.core.base.scripture.model;

import lib.app.core.base.common.config.KeyValues;

import java.util.ArrayList;
import java.util.List;

public class BookCollection {
    private final String id;
    private final String name;
    private final boolean reverseOrder;
    private final KeyValues features = new KeyValues();
    private final KeyValues config = new KeyValues();
    private final List<Book> books = new ArrayList<>();

    public BookCollection(String id, String name, boolean reverseOrder) {
        this.id = id;
        this.name = name;
        this.reverseOrder = reverseOrder;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isReverseOrder() {
        return reverseOrder;
    }

    public KeyValues getFeatures() {
        return features;
    }

    public KeyValues getConfig() {
        return config;
    }

    public List<Book> getBooks() {
        return books;
    }

    public Book getBook(String bookId) {
        // The first book with an equal id wins, so a later book with a duplicate id is never
        // returned; null when nothing matches.
        for (Book book : books) {
            if (book.getId().equals(bookId)) {
                return book;
            }
        }
        return null;
    }

    /**
     * The books the book names as related that the collection has, in its order.
     */
    public List<Book> getRelatedBooks(Book book) {
        List<Book> related = new ArrayList<>();
        // Keeps the order of the book's related ids and drops ids this collection lacks. For
        // example, related ["A", "X"] with only A present gives [A].
        for (String bookId : book.getRelatedBookIds()) {
            Book relatedBook = getBook(bookId);
            if (relatedBook != null) {
                related.add(relatedBook);
            }
        }
        return related;
    }
}

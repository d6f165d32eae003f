/*
 * Robolectric tests of app-level parts against the running ReaderApp. LibraryManager and
 * AnnotationSaver are checked by saving through one manager and reading back through a new one, so
 * the result comes from storage and not from memory. Audio availability is found by
 * AudioSearchTask over a local folder and a download location served by ReaderTestSupport.
 * ZoomableImageView is checked for the order in which it asks its generator for transitions and
 * tells its listener of their start and end.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.animation.LinearInterpolator;

import d.b.a.d_2;
import d.b.a.e_2;
import lib.app.core.base.scripture.annotations.AnnotationList;
import lib.app.core.base.scripture.model.Book;
import lib.app.core.base.scripture.model.BookCollection;
import lib.app.core.base.scripture.model.Chapter;
import lib.app.core.base.scripture.model.Library;
import lib.app.core.base.scripture.model.UsfmMarker;
import lib.app.core.base.scripture.positions.SelectedElements;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.components.ZoomableImageView;
import org.renvaren.app.android.scripture.audio.AudioHelper;
import org.renvaren.app.android.scripture.audio.AudioSearchTask;
import org.renvaren.app.android.scripture.reader.ReaderTestSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AndroidPartsTest {
    /**
     * The cast holds only when Robolectric runs with ReaderApp as the application class.
     */
    private final ReaderApp app = (ReaderApp) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Stops the server that ReaderTestSupport started for the audio test.
        ReaderTestSupport.stopServer();
    }

    /**
     * The library must be loaded before the book, since GEN is taken from that library's main
     * collection and then filled by loadBook.
     */
    private Book genesis(LibraryManager manager) throws Exception {
        Library library = manager.loadLibrary();
        Book book = library.getMainBookCollection().getBook("GEN");
        manager.loadBook(library.getMainBookCollection(), book);
        return book;
    }

    @Test
    public void savedAnnotationsComeBackOnTheNextLoadAndRemovedOnesDont() throws Exception {
        LibraryManager manager = new LibraryManager(app);
        Book book = genesis(manager);
        BookCollection collection = manager.getLibrary().getMainBookCollection();
        Chapter chapter = book.getChapter(1);
        SelectedElements selected = new SelectedElements();
        selected.addElement("v1");
        selected.addElement("v2");
        AnnotationSaver saver = new AnnotationSaver(app, manager.getLibrary());
        AnnotationList highlights = chapter.addHighlights(selected, 0xFFFFFF00, "h1");
        // Both highlights are saved, then element 0 is dropped from the list, so only the other
        // highlight, on v2, is removed.
        saver.saveAnnotations(collection, book, chapter, highlights);
        highlights.remove(0);
        saver.removeAnnotations(collection, book, chapter, highlights);

        // A fresh LibraryManager has to read annotations from storage, so v1's colour surviving
        // and v2 being gone show both save and remove were stored.
        Chapter reloaded = genesis(new LibraryManager(app)).getChapter(1);
        assertEquals(1, reloaded.getAnnotations().size());
        assertEquals(0xFFFFFF00, reloaded.getAnnotations().findByElementId("v1").get(0).getColor());
        assertNull(reloaded.getAnnotations().findByElementId("v2"));
    }

    @Test
    public void anEditedBookIsWhatTheNextLoadReads() throws Exception {
        LibraryManager manager = new LibraryManager(app);
        Book book = genesis(manager);
        // A verse 3 marker is appended to chapter 2 and saveBook writes it; the reload must end
        // with it.
        book.getChapter(2).getMarkers().add(new UsfmMarker("v", "3", "An added verse."));
        manager.saveBook(book);
        List<UsfmMarker> markers = genesis(new LibraryManager(app)).getChapter(2).getMarkers();
        assertEquals("An added verse.", markers.get(markers.size() - 1).getText());
    }

    @Test
    public void audioIsFoundInItsFolderAndOnItsServerOnly() throws Exception {
        // The server answers only /reader/GEN2.mp3.
        String url = ReaderTestSupport.startServer(Map.of("/reader/GEN2.mp3", "audio"));
        LibraryManager manager = new LibraryManager(app);
        Book book = genesis(manager);
        File folder = new File(app.getFilesDir(), "audio");
        folder.mkdirs();
        // The folder source points at a files directory and the download source at the server's
        // reader/ path.
        manager.getLibrary().getSettings().getMediaSources().getSource("folder").setLocation(folder.getPath());
        manager.getLibrary().getSettings().getMediaSources().getSource("download").setLocation(url + "reader/");
        app.setInternetAvailable(true);
        // Chapter 1 is found only in the folder and chapter 2 only on the server, so each source
        // gives one chapter.
        assertTrue(new File(folder, "GEN1.mp3").createNewFile());
        search(book);
        assertTrue(book.getChapter(1).getAudio().isAvailable());
        assertTrue(book.getChapter(2).getAudio().isAvailable());

        // Pointing the download source at a path the server lacks and deleting the file makes both
        // chapters unavailable, so each search recomputes availability instead of keeping the
        // earlier result.
        manager.getLibrary().getSettings().getMediaSources().getSource("download").setLocation(url + "missing/");
        assertTrue(new File(folder, "GEN1.mp3").delete());
        search(book);
        assertFalse(book.getChapter(1).getAudio().isAvailable());
        assertFalse(book.getChapter(2).getAudio().isAvailable());
    }

    private void search(Book book) throws Exception {
        AudioSearchTask task = new AudioSearchTask();
        task.setAudioHelper(new AudioHelper(app));
        task.setBook(book);
        // get() waits for the search result, so the assertions read finished availability.
        task.execute().get();
    }

    @Test
    public void theKenBurnsViewTakesItsTransitionsFromTheGeneratorAndTellsTheirStartAndEnd() throws Exception {
        List<String> calls = new ArrayList<>();
        ZoomableImageView view = new ZoomableImageView(app);
        // The generator records the drawable size each time its first method is called and returns
        // a new object built from two 20x10 rects, 1 and a linear interpolator; its second method
        // returns the drawable rect unchanged.
        view.setTransitionGenerator(new e_2() {
            public d_2 a(RectF drawable, RectF viewport) {
                calls.add("next " + (int) drawable.width() + "x" + (int) drawable.height());
                return new d_2(new RectF(0, 0, 20, 10), new RectF(10, 5, 30, 15), 1, new LinearInterpolator());
            }

            public RectF b(RectF drawable, RectF viewport) {
                return drawable;
            }
        });
        // The listener records "start" from its first method and "end" from its second.
        view.setTransitionListener(new d.b.a.b.a() {
            public void b(d_2 transition) {
                calls.add("start");
            }

            public void c(d_2 transition) {
                calls.add("end");
            }
        });
        // A 40x20 bitmap gives the drawable size the generator records.
        view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)));
        view.layout(0, 0, 200, 100);
        // The 5 ms pause lets time pass between layout and draw; the expected calls show the first
        // transition starting and ending and a second one requested and started.
        Thread.sleep(5);
        view.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        assertEquals(List.of("next 40x20", "start", "end", "next 40x20", "start"), calls);
    }
}

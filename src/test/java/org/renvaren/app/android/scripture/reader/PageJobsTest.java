/*
 * Robolectric tests of which page the reader shows and how the menu, panes and the viewer button
 * move between chapters, books and collections. They drive the activity through ReaderTestSupport
 * helpers and read back the HTML last loaded into a pane's web view, the activity title and the
 * last alert dialog's text. Several tests build a second activity to check that position, selected
 * collection and pane state survive a restart. The only state shared between tests is the support
 * class's static server, which tearDown stops.
 */
package org.renvaren.app.android.scripture.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.click;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.dialogText;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.html;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.menu;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.openBook;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.shown;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.touch;

import android.view.ViewGroup;
import android.widget.TextView;

import lib.app.core.base.scripture.model.Book;
import lib.app.core.base.scripture.render.LayoutMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.ReaderApp;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
    /**
     * ReaderTestSupport.start() starts a server whenever none runs, so every test leaves one
     * behind to stop.
     */
    @After
    public void tearDown() {
        ReaderTestSupport.stopServer();
    }

    @Test
    public void theFirstChapterOfTheFirstBookIsShown() throws Exception {
        ReaderActivity activity = ReaderTestSupport.start().get();
        String html = html(activity.getFragment(0));
        // The page is passed as the failure message so a mismatch shows what was loaded.
        assertTrue(html, html.contains("<div class=\"v\" id=\"v1\"><sup>1</sup> In the beginning"));
        assertTrue(html.contains("id=\"s1\">The Creation</div>"));
        assertTrue(html.contains("href=\"F-0\""));
        assertEquals("Genesis 1", activity.getTitle().toString());
        menu(activity, R.id.nextPage);
        // A fresh activity opens where the first one moved to, read from the saved position.
        assertEquals("Genesis 2", Robolectric.buildActivity(ReaderActivity.class).setup().get().getTitle().toString());
        // commit() writes synchronously, so the activity built next reads GENS; it opens that book
        // at chapter 1, not the stored 7.
        activity.getSharedPreferences("position", 0).edit().putString("book", "GENS").putInt("chapter", 7).commit();
        activity = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        assertEquals("Genesis (simple) 1", activity.getTitle().toString());
        menu(activity, R.id.nextPage);
        assertEquals("Genesis (simple) 2", activity.getTitle().toString());
    }

    @Test
    public void booksAndTheirPagesAreChosenFromTheMenu() throws Exception {
        ReaderActivity activity = ReaderTestSupport.start().get();
        // Place 1 in the books list is the simple Genesis, as the title shows.
        openBook(activity, 1);
        assertEquals("Genesis (simple) 1", activity.getTitle().toString());
        menu(activity, R.id.nextPage);
        menu(activity, R.id.nextPage);
        assertEquals("Genesis (simple) 2", activity.getTitle().toString());
        assertTrue(html(activity.getFragment(0)).contains("Then God rested."));
        openBook(activity, 0);
        // From chapter 1 of the first book, the previous page is the introduction.
        menu(activity, R.id.previousPage);
        assertTrue(html(activity.getFragment(0)).contains("id=\"s1\">Introduction</div>"));
        menu(activity, R.id.nextPage);
        assertEquals("Genesis 1", activity.getTitle().toString());
    }

    @Test
    public void pageZeroOfABookWithAnIntroductionIsTheIntroduction() throws Exception {
        ReaderActivity activity = ReaderTestSupport.start().get();
        Book book = activity.getFragment(0).getLibrary().getSelectedBook();
        // The book is given an image file name before stepping back to its introduction.
        book.setImageFilename("story1.png");
        menu(activity, R.id.previousPage);
        String html = html(activity.getFragment(0));
        assertTrue(html, html.contains("id=\"s1\">Introduction</div>"));
        assertTrue(html.contains("href=\"I-0\">1:1-2</a>"));
        // The audio helper follows the page shown, here the book's introduction chapter.
        assertSame(book.getIntroductionChapter(), activity.getAudioHelper().getChapter());
    }

    @Test
    public void aRelatedBookTabShowsItsChapterOfTheSameNumber() throws Exception {
        ReaderActivity activity = ReaderTestSupport.start().get();
        // Adds "ZZZ" to the shown book's related ids so the relatedBook item has a book to switch
        // to.
        activity.getFragment(0).getLibrary().getSelectedBook().getRelatedBookIds().add("ZZZ");
        menu(activity, R.id.relatedBook);
        assertTrue(html(activity.getFragment(0)).contains("God made the sky and the land."));
        click(activity.getFragment(0), "F-0");
        // The footnote link opens the related book's own note, not the first book's.
        assertEquals("An easy wording.", dialogText());
        // A second press returns to the first book's chapter.
        menu(activity, R.id.relatedBook);
        assertTrue(html(activity.getFragment(0)).contains("In the beginning"));
    }

    @Test
    public void twoPanesKeepTheirOwnCollectionsPagesAndLinks() throws Exception {
        ReaderApp app = (ReaderApp) RuntimeEnvironment.getApplication();
        // Stored before the activity is built, so it creates two panes, fragments 0 and 1.
        app.getLibraryManager().loadLibrary().getSettings().setLayoutMode(LayoutMode.TWO_PANE);
        ReaderActivity activity = ReaderTestSupport.start().get();
        menu(activity, R.id.previousPage);
        click(activity.getFragment(1), "I-0");
        // Pane 1's introduction link gives its own reference, "1:3", rather than pane 0's.
        assertEquals("1:3", dialogText());
        menu(activity, R.id.edit);
        // In edit mode a touch on pane 1 must not bring up the done item.
        touch(activity, 1);
        assertFalse(shown(activity, R.id.done));
        touch(activity, 0);
        // The book is chosen in pane 0, selected by the touch before it; the touch on pane 1 then
        // makes the previous-page press act there.
        openBook(activity, 1);
        touch(activity, 1);
        menu(activity, R.id.previousPage);
        assertTrue(html(activity.getFragment(1)).contains("The second text"));
        // Pane 0's current book stays the library's selected book after pane 1 moved.
        assertSame(activity.getFragment(0).getCurrentBook(), activity.getFragment(0).getLibrary().getSelectedBook());
        // Each pane gets back its own collection after a restart.
        ReaderActivity restarted = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        assertEquals("C01", restarted.getFragment(0).getCurrentCollection().getId());
        assertEquals("C02", restarted.getFragment(1).getCurrentCollection().getId());
    }

    @Test
    public void hiddenTextComesBackAsItWas() throws Exception {
        ReaderActivity activity = ReaderTestSupport.start().get();
        ChapterFragment fragment = activity.getFragment(0);
        String page = html(fragment);
        menu(activity, R.id.hideText);
        // Hiding loads an empty string into the web view; showing must reload the identical page.
        assertEquals("", html(fragment));
        menu(activity, R.id.showText);
        assertEquals(page, html(fragment));
    }

    @Test
    public void theViewerButtonSwitchesThePaneToTheNextCollection() throws Exception {
        // The controller is kept so the activity can be recreated mid-test.
        ActivityController<ReaderActivity> controller = ReaderTestSupport.start();
        TextView button = viewerButton(controller.get());
        assertEquals("Bible", button.getText().toString());
        // Opaque black, 0xFF000000.
        assertEquals(0xFF000000, button.getCurrentTextColor());
        button.performClick();
        ChapterFragment page = controller.get().getFragment(0);
        assertTrue(html(page).contains("At the start God made"));
        // The switch keeps the book: GEN from collection C02 becomes the selected book.
        assertSame(page.getLibrary().getBookCollection("C02").getBook("GEN"), page.getLibrary().getSelectedBook());
        // After a recreate the button still works and takes the pane back to the first
        // collection's text.
        controller.recreate();
        viewerButton(controller.get()).performClick();
        assertTrue(html(controller.get().getFragment(0)).contains("In the beginning"));
    }

    /**
     * The button is found by position, child 1 of the chapter frame; reordering that frame's
     * children breaks this lookup.
     */
    private static TextView viewerButton(ReaderActivity activity) {
        ViewGroup frame = activity.getFragment(0).getView().findViewById(R.id.chapterFrame);
        return (TextView) frame.getChildAt(1);
    }
}

/*
 * Robolectric tests for what taps on a chapter page's links and selected verses lead to: dialogs
 * for footnotes and references, outside links, moves to a related book, highlights, bookmarks,
 * notes, copying and sharing. Clicks on link ids play the page, and the tests check the last
 * script sent back to it. Saved annotations are read through a new LibraryManager, not through the
 * objects the running page holds. Each test calls start() first, and the server is stopped after
 * it.
 */
package org.renvaren.app.android.scripture.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.click;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.dialogText;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.html;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.js;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.lastScript;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.menu;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import lib.app.core.base.scripture.annotations.AnnotationType;
import lib.app.core.base.scripture.model.Book;
import lib.app.core.base.scripture.model.Chapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.scripture.LibraryManager;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.ReaderApp;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectionJobsTest {
    private ReaderActivity activity;
    private ChapterFragment page;

    private void start() throws Exception {
        activity = ReaderTestSupport.start().get();
        page = activity.getFragment(0);
    }

    @After
    public void tearDown() {
        ReaderTestSupport.stopServer();
    }

    /**
     * Loads the library and its selected book through a new LibraryManager and returns chapter 1,
     * so annotations are checked as another load of the library sees them.
     */
    private Chapter reloadedChapter() throws Exception {
        LibraryManager manager = new LibraryManager((ReaderApp) activity.getApplication());
        manager.loadLibrary();
        manager.loadBook(manager.getLibrary().getMainBookCollection(), manager.getLibrary().getSelectedBook());
        return manager.getLibrary().getSelectedBook().getChapter(1);
    }

    @Test
    public void linksShowTheirTextOrGoWhereTheyPoint() throws Exception {
        start();
        click(page, "F-0");
        // Footnote, reference and cross-reference ids each open a dialog, and a cross-reference to
        // a book this app lacks gets a message instead of a move.
        assertEquals("Or: When God began to create.", dialogText());
        click(page, "E-1");
        assertEquals("Jhn 1:1", dialogText());
        click(page, "X-2");
        assertEquals("EXO 3:2 is not in this app.", dialogText());
        Book related = page.getLibrary().getMainBookCollection().getBook("GENS");
        // The count is taken before the jump, so the test can show that opening the related book
        // does not add its title markers again.
        int titleMarkers = related.getTitleMarkers().size();
        click(page, "https://read.example.org/");
        // An outside web link leaves the app through an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        click(page, "R-0");
        assertEquals("Genesis (simple) 1", activity.getTitle().toString());
        // The related book opens at chapter 1, with verse 1 left pending to be scrolled to.
        assertEquals("1", page.getLibrary().getPendingVerseId());
        assertEquals(titleMarkers, related.getTitleMarkers().size());
        click(activity.getFragment(0), "G-1-1");
        assertTrue(html(activity.getFragment(0)).contains("At the start God made"));
    }

    @Test
    public void highlightsAreSavedAndRemovedWithTheSelection() throws Exception {
        start();
        click(page, "SELECT-v1");
        click(page, "SELECT-v2");
        // Each click adds one verse to the selection, and only the newly selected element gets a
        // script.
        assertEquals("modifyClassOfElements('v2', 'selected', true);", lastScript(page));
        menu(activity, R.id.highlight);
        // 0xFFFFF176 is an int literal, so string concatenation writes it into the script as a
        // negative decimal number.
        assertEquals("highlightElements('v2', " + 0xFFFFF176 + ");", lastScript(page));
        // One highlight is stored for each selected verse, which makes two for v1 and v2.
        assertEquals(2, reloadedChapter().getAnnotations().size());
        // Selecting v1 alone and removing its highlight leaves only v2's highlight stored.
        click(page, "SELECT-v1");
        menu(activity, R.id.removeHighlight);
        assertEquals("removeHighlightingFromElements('v1');", lastScript(page));
        assertNull(reloadedChapter().getAnnotations().findByElementId("v1"));
        assertEquals(1, reloadedChapter().getAnnotations().size());
    }

    @Test
    public void aBookmarkIsAddedThenFoundByItsLinkThenRemoved() throws Exception {
        start();
        click(page, "SELECT-v3");
        menu(activity, R.id.bookmark);
        // The bookmark link appears only in HTML rendered after the bookmark was added, hence the
        // refresh.
        page.refreshPage();
        assertTrue(html(page).contains("href=\"B-0\""));
        // Following the bookmark selects v3 again, so the next bookmark action applies to v3 and
        // takes the bookmark away, leaving no annotations.
        click(page, "B-0");
        assertEquals("selectElements('v3');", lastScript(page));
        assertEquals(AnnotationType.BOOKMARK, reloadedChapter().getAnnotations().get(0).getType());
        menu(activity, R.id.bookmark);
        assertTrue(reloadedChapter().getAnnotations().isEmpty());
        click(page, "SELECT-v3");
        menu(activity, R.id.highlight);
        // v3 then gets a highlight and a bookmark, and removing bookmarks on v3 by type takes out
        // exactly one, so the two exist side by side.
        click(page, "SELECT-v3");
        menu(activity, R.id.bookmark);
        assertEquals(1, reloadedChapter().getAnnotations().removeByType(AnnotationType.BOOKMARK, "v3").size());
    }

    @Test
    public void selectedTextIsCopiedSharedAndNoted() throws Exception {
        start();
        click(page, "SELECT-v1");
        click(page, "SELECT-v2");
        menu(activity, R.id.note);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The note dialog's title names the selected range, v1 to v2, as 1:1-2.
        assertEquals("Genesis 1:1-2", shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText("Mine");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the button click before the note's link is clicked.
        ReaderTestSupport.idle();
        click(page, "N-0");
        assertEquals("Mine", dialogText());
        assertEquals(AnnotationType.NOTE, reloadedChapter().getAnnotations().get(0).getType());
        click(page, "SELECT-v1");
        menu(activity, R.id.copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text holds the reference, the verse text, a line naming the app and a link to
        // the verse.
        assertEquals("Genesis 1:1\nIn the beginning God created the heavens and the earth.\n"
            + "Shared from the Scripture Reader\nhttps://read.example.org/C01/GEN/1/1",
            clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Text copied", ShadowToast.getTextOfLatestToast());
        menu(activity, R.id.share);
        // Sharing first asks the page for its selected text with request 2, and the next line
        // answers as the page would, with "light" and 2.
        assertTrue(lastScript(page).contains("JsInterface.retrievedSelectedText(text, 2)"));
        js(page, "JsInterface", "retrievedSelectedText", "light", 2);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The shared text has the app's line but, unlike the copy, no reference or link.
        assertEquals("light\nShared from the Scripture Reader", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}

/*
 * Robolectric tests that drive ReaderActivity through ReaderTestSupport helpers: starting the
 * activity, choosing menu items, clicking page links and reading the page HTML, the last script
 * run and whether an action is shown. One test edits chapter 1's USFM source, finishes, and checks
 * both the rendered page and what a fresh LibraryManager reads back. Another switches the colour
 * theme and checks the page background, body style, border tint, highlight script and editor text
 * colour. The last checks that the eight border images are scaled to the screen and rescaled after
 * rotation.
 */
package org.renvaren.app.android.scripture.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.click;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.html;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.lastScript;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.menu;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.shown;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import lib.app.core.base.scripture.model.Chapter;
import lib.app.core.base.scripture.model.Library;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.scripture.LibraryManager;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.ReaderApp;
import org.renvaren.app.android.scripture.components.UsfmEditor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LookJobsTest {
    @After
    public void tearDown() {
        ReaderTestSupport.stopServer();
    }

    @Test
    public void anEditedChapterIsSavedShownAndKept() throws Exception {
        // Editor mode is set on the app manager's loaded library before the activity starts, so
        // the activity opens with the done action and the source editor.
        Library library = ((ReaderApp) RuntimeEnvironment.getApplication()).getLibraryManager().loadLibrary();
        ReflectionHelpers.setField(library, "editorMode", true);
        ReaderActivity activity = ReaderTestSupport.start().get();
        ChapterFragment page = activity.getFragment(0);
        assertTrue(shown(activity, R.id.done));
        UsfmEditor editor = page.getView().findViewById(R.id.sourceTextEditor);
        assertTrue(editor.getText().toString().startsWith("\\c 1\n\\s The Creation\n\\p\n\\v 1 In the beginning"));
        // Verse insertion happens at the cursor, so the cursor is moved to the end first and the
        // verse number and text are appended after the inserted marker.
        editor.setSelection(editor.length());
        menu(activity, R.id.insertVerse);
        editor.append("5 An added verse.");
        int end = editor.length();
        menu(activity, R.id.insertFootnote);
        // The footnote insert leaves the cursor 5 characters past the old end, just after "\f + ",
        // so the note text lands before the closing "\f*" and gives the saved text "\f + \ft A
        // note.\f*".
        assertEquals(end + 5, editor.getSelectionStart());
        editor.getText().insert(end + 5, "\\ft A note.");
        assertTrue(activity.isTextEdited());
        menu(activity, R.id.done);
        // Finishing the edit re-renders the page with the new verse 5.
        assertTrue(html(activity.getFragment(0)).contains("id=\"v5\"><sup>5</sup> An added verse."));

        // A fresh manager reads chapter 1 back from storage, so its last marker must be the added
        // verse with the footnote inline.
        LibraryManager restarted = new LibraryManager((ReaderApp) activity.getApplication());
        restarted.loadLibrary();
        restarted.loadBook(restarted.getLibrary().getMainBookCollection(), restarted.getLibrary().getSelectedBook());
        Chapter chapter = restarted.getLibrary().getSelectedBook().getChapter(1);
        assertEquals("An added verse.\\f + \\ft A note.\\f*", chapter.getMarkers().get(chapter.getMarkers().size() - 1).getText());
    }

    /**
     * The cards view holds rows of ImageViews; row and column index a 3x3 grid, and (0, 1) is the
     * top middle image.
     */
    private static ImageView border(ChapterFragment page, int row, int column) {
        ViewGroup cards = page.getView().findViewById(R.id.viewPagerCards);
        return (ImageView) ((ViewGroup) cards.getChildAt(row)).getChildAt(column);
    }

    private static int borderColor(ChapterFragment page) {
        // Pixel (0, 0) of the border bitmap shows the colour it is tinted.
        return ((BitmapDrawable) border(page, 0, 1).getBackground()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void aNewThemeRecoloursThePageAndItsBorder() throws Exception {
        ReaderActivity activity = ReaderTestSupport.start().get();
        ChapterFragment page = activity.getFragment(0);
        // The border starts black; after the theme change the page, body style and border all take
        // the new theme's colours.
        assertEquals(0xFF000000, borderColor(page));
        menu(activity, R.id.colourTheme);
        assertEquals(0xFFF4ECD8, ((ColorDrawable) page.getView().getBackground()).getColor());
        assertTrue(html(page).contains("body { color: #5B4636; background-color: #F4ECD8;"));
        assertEquals(0xFF5B4636, borderColor(page));
        click(page, "SELECT-v1");
        menu(activity, R.id.highlight);
        // 0xFFF0C36D is a negative int, so the expected script holds its signed decimal form.
        assertEquals("highlightElements('v1', " + 0xFFF0C36D + ");", lastScript(page));
        menu(activity, R.id.nextPage);
        menu(activity, R.id.edit);
        // The editor opened after turning the page uses the theme's text colour.
        assertEquals(0xFF5B4636, ((UsfmEditor) activity.getFragment(0).getView().findViewById(R.id.sourceTextEditor)).getCurrentTextColor());
        // With only Sepia left in the settings' colour map, the theme menu item is no longer
        // shown.
        page.getSettings().getColors().keySet().retainAll(Set.of("Sepia"));
        assertFalse(shown(activity, R.id.colourTheme));
    }

    @Test
    public void thePageHasEightBorderImagesSizedToTheScreenAndItsTurns() throws Exception {
        ActivityController<ReaderActivity> controller = ReaderTestSupport.start();
        ChapterFragment page = controller.get().getFragment(0);
        // The eight positions are the 3x3 grid without its centre.
        int[][] images = {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 2}, {2, 0}, {2, 1}, {2, 2}};
        // Heights scale by screen height / 1024 and widths by screen width / 768, each truncated
        // to an int.
        float heightRatio = page.getScreenHeight() / 1024f;
        for (int[] image : images) {
            assertTrue(border(page, image[0], image[1]).getBackground() instanceof BitmapDrawable);
        }
        ImageView top = border(page, 0, 1);
        assertEquals((int) (top.getBackground().getIntrinsicHeight() * heightRatio), top.getLayoutParams().height);
        int width = page.getScreenWidth();
        assertEquals((int) (border(page, 1, 0).getBackground().getIntrinsicWidth() * width / 768f),
            border(page, 1, 0).getLayoutParams().width);
        // Landscape widens the screen, so the side border width must be recomputed from the new
        // width.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertTrue(page.getScreenWidth() > width);
        assertEquals((int) (border(page, 1, 0).getBackground().getIntrinsicWidth() * page.getScreenWidth() / 768f),
            border(page, 1, 0).getLayoutParams().width);
    }
}

package org.renvaren.app.android.scripture.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.html;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import lib.app.core.base.scripture.model.Chapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.scripture.LibraryManager;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.ReaderApp;
import org.renvaren.app.android.scripture.components.UsfmEditor;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LookJobsTest {
    @After
    public void tearDown() {
        ReaderTestSupport.stopServer();
    }

    @Test
    public void anEditedChapterIsSavedShownAndKept() throws Exception {
        ReaderActivity activity = ReaderTestSupport.start().get();
        ChapterFragment page = activity.getFragment(0);
        page.showNextPage();
        UsfmEditor editor = page.getView().findViewById(R.id.sourceTextEditor);
        assertTrue(editor.getText().toString().startsWith("\\c 1\n\\s The Creation\n\\p\n\\v 1 In the beginning"));
        editor.setSelection(editor.length());
        page.insertEditorText("\\v 5 An added verse.", true);
        int end = editor.length();
        page.insertEditorText("\\f + \\ft A note.\\f*", false);
        assertEquals(end + 5, editor.getSelectionStart());
        assertTrue(activity.isTextEdited());
        page.showPreviousPage();
        assertTrue(html(activity.getFragment(0)).contains("id=\"v5\"><sup>5</sup> An added verse."));

        LibraryManager restarted = new LibraryManager((ReaderApp) activity.getApplication());
        restarted.loadLibrary();
        restarted.loadBook(restarted.getLibrary().getMainBookCollection(), restarted.getLibrary().getSelectedBook());
        Chapter chapter = restarted.getLibrary().getSelectedBook().getChapter(1);
        assertEquals("An added verse.\\f + \\ft A note.\\f*", chapter.getMarkers().get(chapter.getMarkers().size() - 1).getText());
    }

    private static ImageView border(ChapterFragment page, int row, int column) {
        ViewGroup cards = page.getView().findViewById(R.id.viewPagerCards);
        return (ImageView) ((ViewGroup) cards.getChildAt(row)).getChildAt(column);
    }

    private static int borderColor(ChapterFragment page) {
        return ((BitmapDrawable) border(page, 0, 1).getBackground()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void aNewThemeRecoloursThePageAndItsBorder() throws Exception {
        ReaderActivity activity = ReaderTestSupport.start().get();
        ChapterFragment page = activity.getFragment(0);
        assertEquals(0xFF000000, borderColor(page));
        page.getSettings().setColorTheme("Dark");
        page.applyColorScheme();
        assertEquals(0xFF121212, ((ColorDrawable) page.getView().getBackground()).getColor());
        assertTrue(html(page).contains("body { color: #E0E0E0; background-color: #121212;"));
        assertEquals(0xFFE0E0E0, borderColor(page));
    }

    @Test
    public void thePageHasEightBorderImagesSizedToTheScreen() throws Exception {
        ChapterFragment page = ReaderTestSupport.start().get().getFragment(0);
        int[][] images = {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 2}, {2, 0}, {2, 1}, {2, 2}};
        float heightRatio = page.getScreenHeight() / 1024f;
        for (int[] image : images) {
            assertTrue(border(page, image[0], image[1]).getBackground() instanceof BitmapDrawable);
        }
        ImageView top = border(page, 0, 1);
        assertEquals((int) (top.getBackground().getIntrinsicHeight() * heightRatio), top.getLayoutParams().height);
        assertEquals((int) (border(page, 1, 0).getBackground().getIntrinsicWidth() * page.getScreenWidth() / 768f),
            border(page, 1, 0).getLayoutParams().width);
    }
}

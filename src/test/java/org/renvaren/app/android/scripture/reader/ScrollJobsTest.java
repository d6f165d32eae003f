/*
 * Robolectric tests of scrolling and pinch handling in ReaderActivity's chapter panes. JS-bridge
 * calls play the page reporting its verse positions, built MotionEvents play fingers, and menu
 * items and link clicks play taps. Each test then checks the last script sent to a pane, the page
 * HTML, the saved font size or the web view's scroll position. Layout mode is set on the loaded
 * settings before the activity starts.
 */
package org.renvaren.app.android.scripture.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.click;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.html;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.js;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.lastScript;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.menu;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.pageFinished;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.webView;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import lib.app.core.base.common.ReaderSettings;
import lib.app.core.base.scripture.render.LayoutMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.components.ContentWebView;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.ReaderApp;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScrollJobsTest {
    @After
    public void tearDown() {
        // @After runs even when a test fails, so a failed test does not leave the server running
        // for the next one.
        ReaderTestSupport.stopServer();
    }

    private static ReaderSettings settings() throws Exception {
        return ((ReaderApp) RuntimeEnvironment.getApplication()).getLibraryManager().loadLibrary().getSettings();
    }

    /** The page reports where its verses are. */
    private static void versePositions(ChapterFragment page) throws Exception {
        // Verse n is reported at y = n * 500, so v1 to v4 sit at 500, 1000, 1500 and 2000, and the
        // tests scroll to values between these to pick a verse.
        for (int verse = 1; verse <= 4; verse++) {
            js(page, "JsInterface", "addVersePosition", "v" + verse, Integer.toString(verse * 500), "0");
        }
        js(page, "JsInterface", "finishedUpdatingVersePositions");
    }

    /**
     * Sends one MotionEvent with a pointer for each entry of xs, with pointer ids 0, 1 and so on,
     * each at y = 100, so only xs sets the spread between fingers.
     */
    private static void touch(ContentWebView view, int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void aPinchChangesTheFontSizeInBothPanes() throws Exception {
        settings().setLayoutMode(LayoutMode.TWO_PANE);
        ReaderActivity activity = ReaderTestSupport.start().get();
        ChapterFragment page = activity.getFragment(0);
        menu(activity, R.id.lineSpacing);
        // The line spacing picked from the menu reaches the second pane too, as a script on its
        // already loaded page.
        assertTrue(lastScript(activity.getFragment(1)).contains("el.style.lineHeight = '200%'"));
        int size = settings().getFontSize();
        ContentWebView view = webView(page);
        touch(view, MotionEvent.ACTION_DOWN, 100);
        // Pointer index 1 is packed into the action above ACTION_POINTER_INDEX_SHIFT, so this
        // reads as a second finger going down, 100 away from the first.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200);
        touch(view, MotionEvent.ACTION_MOVE, 50, 300);
        Thread.sleep(150);
        // The spread went from 100 to 250 and now to 500, five times where the pinch began, and
        // the test expects this to raise the font size by exactly 2 and to send it to the other
        // pane.
        touch(view, MotionEvent.ACTION_MOVE, 0, 500);
        assertEquals(size + 2, settings().getFontSize());
        assertTrue(lastScript(activity.getFragment(1)).contains("el.style.fontSize = '" + (size + 2) + "px'"));
        menu(activity, R.id.nextPage);
        // After the move to the next page, the second pane is rendered afresh, and both the new
        // font size and the line height are now in its CSS, not only in scripts.
        assertTrue(html(activity.getFragment(1)).contains("body { font-size: " + (size + 2) + "px; }"));
        assertTrue(html(activity.getFragment(1)).contains("line-height: 200%;"));
    }

    @Test
    public void aVerseAskedForBeforeThePageIsReadyIsScrolledToAndThePlaceIsKept() throws Exception {
        ActivityController<ReaderActivity> controller = ReaderTestSupport.start();
        ChapterFragment page = controller.get().getFragment(0);
        // The verse is asked for before pageFinished, and the scroll script naming v3 is still the
        // last one sent once the page is reported loaded.
        click(page, "V-3");
        pageFinished(page);
        assertTrue(lastScript(page), lastScript(page).endsWith("})('v3')"));
        versePositions(page);
        // Verse 3 is at y 1500, so the pane must end above v2 at 1000 and no lower than 1500.
        js(page, "JsInterface", "scrollToYPos", "1500", "1990");
        int scrollY = webView(page).getScrollY();
        assertTrue(Integer.toString(scrollY), scrollY > 1000 && scrollY <= 1500);
        // 1520 is past v3 at 1500 but short of v4 at 2000, so v3 stays the verse in place, and
        // after recreate the restored page scrolls to v3 again.
        webView(page).scrollToY(1520, false);

        controller.recreate();
        ChapterFragment restored = controller.get().getFragment(0);
        pageFinished(restored);
        assertTrue(lastScript(restored), lastScript(restored).endsWith("})('v3')"));
    }

    @Test
    public void scrollingOnePaneScrollsTheOtherToTheSameVerse() throws Exception {
        settings().setLayoutMode(LayoutMode.TWO_PANE);
        ReaderActivity activity = ReaderTestSupport.start().get();
        ChapterFragment first = activity.getFragment(0);
        ChapterFragment second = activity.getFragment(1);
        pageFinished(first);
        pageFinished(second);
        // The first pane is touched and then scrolled before it has reported verse positions, and
        // again before the second pane has; only the last scroll, made when both panes' positions
        // are known, is checked.
        touch(webView(first), MotionEvent.ACTION_DOWN, 100);
        webView(first).scrollToY(1250, false);
        versePositions(first);
        webView(first).scrollToY(1260, false);
        versePositions(second);
        webView(first).scrollToY(1250, false);
        ReaderTestSupport.idle();
        // Both panes got the same positions, so 1250, halfway between v2 at 1000 and v3 at 1500,
        // maps to the same y in the second pane.
        assertEquals(1250, webView(second).getScrollY());

        ReaderTestSupport.touch(activity, 1);
        click(second, "V-3");
        assertTrue(lastScript(second), lastScript(second).endsWith("})('v3')"));
    }
}

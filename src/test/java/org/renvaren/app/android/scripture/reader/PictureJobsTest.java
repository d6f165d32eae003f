package org.renvaren.app.android.scripture.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.js;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.lastScript;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.webView;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.flaviofaria.kenburnsview.Transition;

import lib.app.core.base.scripture.model.Book;
import lib.app.core.base.scripture.model.Library;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.components.TappableImageView;
import org.renvaren.app.android.common.components.ZoomableImageView;
import org.renvaren.app.android.scripture.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PictureJobsTest {
    @After
    public void tearDown() {
        ReaderTestSupport.stopServer();
    }

    private static ViewGroup cards(ChapterFragment page) {
        return page.getView().findViewById(R.id.viewPagerCards);
    }

    @Test
    public void slideshowPagesShowTheirPicture() throws Exception {
        ReaderActivity activity = ReaderTestSupport.start().get();
        Library library = activity.getFragment(0).getLibrary();
        Book story = library.getMainBookCollection().getBook("STORY");
        activity.showChapter(story, story.getChapter(1), null);
        ZoomableImageView zoom = (ZoomableImageView) cards(activity.getFragment(0)).getChildAt(0);
        zoom.layout(0, 0, 320, 240);
        Transition transition = ReflectionHelpers.getField(zoom, "mCurrentTrans");
        assertEquals(6000, transition.getDuration());

        activity.showChapter(story, story.getChapter(2), null);
        TappableImageView picture = (TappableImageView) cards(activity.getFragment(0)).getChildAt(0);
        assertEquals(activity.getFragment(0).getScreenHeight() * 45 / 100, picture.getLayoutParams().height);
        picture.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        picture.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.getActionBar().isShowing());

        activity.setImmersiveMode(true);
        activity.showChapter(story, story.getChapter(2), null);
        assertNull(webView(activity.getFragment(0)));
        assertEquals(1, cards(activity.getFragment(0)).getChildCount());
    }

    @Test
    public void aBloomBookPlaysInThePlayerAndSteersTheScreen() throws Exception {
        ActivityController<ReaderActivity> controller = ReaderTestSupport.start();
        ReaderActivity activity = controller.get();
        Library library = activity.getFragment(0).getLibrary();
        activity.showChapter(library.getMainBookCollection().getBook("BLOOM"), null, null);
        ChapterFragment page = activity.getFragment(0);
        assertEquals("file:///android_asset/bloom-player/bloomplayer.htm?url=file:///android_asset/books/C01/BLOOM/book.htm"
            + "&allowToggleAppBar=true&initiallyShowAppBar=false&hideFullScreenButton=true&host=readerapp&showBackButton=true",
            shadowOf(webView(page)).getLastLoadedUrl());
        js(page, "ParentProxy", "receiveMessage",
            "{\"messageType\": \"reportBookProperties\", \"params\": {\"canRotate\": false, \"landscape\": true}}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        controller.pause();
        assertEquals("window.BloomPlayer.receiveMessage(\"{\\\"messageType\\\":\\\"control\\\", \\\"pause\\\":true}\")",
            lastScript(page));
        js(page, "ParentProxy", "receiveMessage", "{\"messageType\": \"backButtonClicked\"}");
        assertTrue(activity.isFinishing());
    }
}

/*
 * Robolectric tests of picture pages: the Ken Burns moving picture in slideshow books, taps that
 * hide the bar or go immersive, the animation following chapter audio, and a Bloom book run in a
 * player inside the web view. The helpers find the pane's card container, give its first picture a
 * size and read the animation's progress from the Ken Burns view's private fields by reflection.
 * Taps and animation steps are timed on Robolectric's main-looper clock, advanced by idleFor, not
 * on real time. The Bloom test talks to the app as the player's script would, through the web
 * view's JavaScript interface.
 */
package org.renvaren.app.android.scripture.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.js;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.lastScript;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.menu;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.openBook;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.webView;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.flaviofaria.kenburnsview.Transition;

import lib.app.core.base.scripture.model.Book;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.components.TappableImageView;
import org.renvaren.app.android.common.components.ZoomableImageView;
import org.renvaren.app.android.scripture.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PictureJobsTest {
    @After
    public void tearDown() {
        ReaderTestSupport.stopServer();
    }

    /**
     * The card container of a pane; its first child holds the page's picture.
     */
    private static ViewGroup cards(ChapterFragment page) {
        return page.getView().findViewById(R.id.viewPagerCards);
    }

    /** The first pane's Ken Burns picture, laid out. */
    private static ZoomableImageView movingPicture(ReaderActivity activity) {
        // The cast fails if the first card is not a moving picture, so this suits Ken Burns pages
        // only.
        ZoomableImageView zoom = (ZoomableImageView) cards(activity.getFragment(0)).getChildAt(0);
        // Lays the view out by hand at 320 by 240 so the animation has a size to work with.
        zoom.layout(0, 0, 320, 240);
        return zoom;
    }

    private static void tap(View picture, long time) {
        // A down and an up 50 ms apart at (10, 10), with the given time as event time; calls 100
        // ms apart, such as 2000 and 2100, make a double tap.
        picture.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        picture.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void slideshowPagesShowTheirPicture() throws Exception {
        ReaderActivity activity = ReaderTestSupport.start().get();
        // Place 3 in the books list is a slideshow book.
        openBook(activity, 3);
        ZoomableImageView zoom = movingPicture(activity);
        // Reads the Ken Burns view's private current transition; its 6000 ms duration comes from
        // the page's settings.
        Transition transition = ReflectionHelpers.getField(zoom, "mCurrentTrans");
        assertEquals(6000, transition.getDuration());

        menu(activity, R.id.nextPage);
        int views = cards(activity.getFragment(0)).getChildCount();
        menu(activity, R.id.colourTheme);
        // Changing the colour theme must not add or drop card views.
        assertEquals(views, cards(activity.getFragment(0)).getChildCount());
        TappableImageView picture = (TappableImageView) cards(activity.getFragment(0)).getChildAt(0);
        // The picture takes 45 percent of the screen height in integer arithmetic; a height of 800
        // gives 360.
        assertEquals(activity.getFragment(0).getScreenHeight() * 45 / 100, picture.getLayoutParams().height);
        tap(picture, 0);
        // Advances the clock a second so the action delayed after a single tap runs and hides the
        // action bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.getActionBar().isShowing());

        // These taps come two seconds after the first, so the earlier tap is not counted with
        // them.
        tap(picture, 2000);
        tap(picture, 2100);
        assertTrue(activity.isImmersiveMode());
        // In immersive mode the pane has no web view and only the picture card.
        assertNull(webView(activity.getFragment(0)));
        assertEquals(1, cards(activity.getFragment(0)).getChildCount());
    }

    /** The Ken Burns animation's time after a frame, then another a tenth of a second later. */
    private static long animationTime(ZoomableImageView zoom) {
        // Draws twice with 100 ms of clock between; the tests expect 0 while the picture is still
        // and more than 0 once it moves.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        zoom.draw(canvas);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        zoom.draw(canvas);
        return ReflectionHelpers.getField(zoom, "mElapsedTime");
    }

    @Test
    public void theChapterAudioMovesThePictureUntilPaused() throws Exception {
        // Every sound lasts 6000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
        ActivityController<ReaderActivity> controller = ReaderTestSupport.start();
        ReaderActivity activity = controller.get();
        openBook(activity, 3);
        ZoomableImageView zoom = movingPicture(activity);
        assertEquals(0, animationTime(zoom));
        menu(activity, R.id.play);
        assertTrue(activity.getAudioHelper().isPlaying());
        long moved = animationTime(zoom);
        assertTrue(Long.toString(moved), moved > 0);
        // A double tap on the moving picture leaves the audio playing.
        tap(zoom, 2000);
        tap(zoom, 2100);
        assertTrue(activity.getAudioHelper().isPlaying());
        // The picture is looked up again after the double tap, as the cards may have been rebuilt.
        zoom = movingPicture(activity);
        assertTrue(animationTime(zoom) > 0);
        menu(activity, R.id.pause);
        assertFalse(activity.getAudioHelper().isPlaying());
        // While paused, two readings agree, so the animation has stopped.
        assertEquals(animationTime(zoom), animationTime(zoom));
        menu(activity, R.id.play);
        Book story = activity.getFragment(0).getCurrentBook();
        // Chapter 2 gets chapter 1's Ken Burns settings so the next page also has a moving
        // picture, whose animation starts back at 0.
        story.getChapter(2).setKenBurnsSettings(story.getChapter(1).getKenBurnsSettings());
        menu(activity, R.id.nextPage);
        zoom = movingPicture(activity);
        assertEquals(0, animationTime(zoom));
        // Tearing the activity down must stop the audio.
        controller.pause().stop().destroy();
        assertFalse(activity.getAudioHelper().isPlaying());
    }

    @Test
    public void aBloomBookPlaysInThePlayerAndSteersTheScreen() throws Exception {
        ActivityController<ReaderActivity> controller = ReaderTestSupport.start();
        ReaderActivity activity = controller.get();
        // Place 4 in the books list is a Bloom book.
        openBook(activity, 4);
        ChapterFragment page = activity.getFragment(0);
        // The bundled player page is loaded with the book's asset path and its display flags in
        // the query.
        assertEquals("file:///android_asset/bloom-player/bloomplayer.htm?url=file:///android_asset/books/C01/BLOOM/book.htm"
            + "&allowToggleAppBar=true&initiallyShowAppBar=false&hideFullScreenButton=true&host=readerapp&showBackButton=true",
            shadowOf(webView(page)).getLastLoadedUrl());
        // The player reports a landscape book that may not rotate, so the activity asks for sensor
        // landscape.
        js(page, "ParentProxy", "receiveMessage",
            "{\"messageType\": \"reportBookProperties\", \"params\": {\"canRotate\": false, \"landscape\": true}}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // Pausing the activity sends the player a pause control message through a script.
        controller.pause();
        assertEquals("window.BloomPlayer.receiveMessage(\"{\\\"messageType\\\":\\\"control\\\", \\\"pause\\\":true}\")",
            lastScript(page));
        // The player's back button message finishes the activity.
        js(page, "ParentProxy", "receiveMessage", "{\"messageType\": \"backButtonClicked\"}");
        assertTrue(activity.isFinishing());
    }
}

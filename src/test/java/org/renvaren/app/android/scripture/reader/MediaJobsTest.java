/*
 * Robolectric tests of video and chapter audio, with media fetched through the local HTTP server
 * from ReaderTestSupport. Each test fills the files map before or after start(). The server looks
 * the map up on every request, so entries added later are still served. start() points the
 * "download" media source at that server, makes the SDK report 25, grants storage reading and
 * builds the activity, in that order. The video tests also wait for the app's internet check
 * before clicking links. tearDown stops the static server, so the next start() builds a fresh one.
 */
package org.renvaren.app.android.scripture.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.click;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.lastScript;
import static org.renvaren.app.android.scripture.reader.ReaderTestSupport.menu;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import lib.app.core.base.common.ReaderSettings;
import lib.app.core.base.scripture.model.Book;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.ReaderApp;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Below API 26 the internet check asks over http, which the JVM's proxy setting sends to the
 * server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    /**
     * The application Robolectric built for this test; its stored library settings are changed
     * before the activity is created so startup reads them.
     */
    private final ReaderApp app = (ReaderApp) RuntimeEnvironment.getApplication();
    /**
     * Request path to response body; a path found here gets a 200 with that body, others a 404,
     * and "/generate_204" a 204 unless an entry overrides it.
     */
    private final Map<String, String> files = new HashMap<>();

    @After
    public void tearDown() {
        ReaderTestSupport.stopServer();
    }

    /** The reader started with the internet check answered, the media sources on this machine. */
    private ReaderActivity start() throws Exception {
        String url = ReaderTestSupport.startServer(files);
        ReaderSettings settings = app.getLibraryManager().loadLibrary().getSettings();
        settings.getMediaSources().getSource("download").setLocation(url + "reader/");
        // Set before the activity is built, so code run during startup already sees 25.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A server is already running, so ReaderTestSupport.start() does not replace it with one
        // that has an empty map.
        return ReaderTestSupport.start().get();
    }

    private void waitForTheInternetCheck() throws InterruptedException {
        // When a test has put a "/generate_204" entry, this holds at once and no waiting happens;
        // that test's later wait covers the check instead.
        waitFor(() -> app.isInternetAvailable() || files.containsKey("/generate_204"));
    }

    /**
     * Polls at most 250 times with 20 ms sleeps, about five seconds, idling the main looper each
     * round so results posted from the server exchange run; it returns without failing on timeout,
     * leaving the caller's assertion to fail.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ReaderTestSupport.idle();
        }
    }

    @Test
    public void videosPlayOnlineOrDownloadedOrAreNotFound() throws Exception {
        ChapterFragment page = start().getFragment(0);
        // The server delays the check by a second, so clicking sooner would find the app still
        // without internet.
        waitForTheInternetCheck();
        click(page, "VIDEO-1");
        assertEquals("playOnlineVideo('VIDEO1', 'https://video.example.org/light?autoplay=1&rel=0')", lastScript(page));
        // Denied for the click, then granted and answered with request code 202 as the system
        // would after its dialog, so the download runs from the permission result.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(page, "VIDEO-0");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        page.onRequestPermissionsResult(202, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
            new int[]{PackageManager.PERMISSION_GRANTED});
        // The 404 for creation.mp4 comes back from the server, so the dialog appears only after
        // polling, not after one idle.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The video creation.mp4 was not found.",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        files.put("/reader/creation.mp4", "video");
        click(page, "VIDEO-0");
        waitFor(() -> String.valueOf(lastScript(page)).startsWith("playVideoFile"));
        // The download lands under the app's files directory; its bytes must equal the served body
        // "video".
        File video = new File(app.getFilesDir(), "video/creation.mp4");
        assertEquals("playVideoFile('VIDEO0', 'file://" + video.getPath() + "')", lastScript(page));
        assertEquals("video", new String(Files.readAllBytes(video.toPath())));
    }

    @Test
    public void withoutTheInternetAVideoIsNotDownloadedButPlayedFromItsUrl() throws Exception {
        // The check gets a 200 with a sign-in page instead of a 204, so the video is not
        // downloaded.
        files.put("/generate_204", "<html>Sign in</html>");
        ChapterFragment page = start().getFragment(0);
        waitForTheInternetCheck();
        click(page, "VIDEO-0");
        waitFor(() -> String.valueOf(lastScript(page)).startsWith("playOnlineVideo"));
        assertEquals("playOnlineVideo('VIDEO0', 'https://video.example.org/creation?autoplay=1&rel=0')", lastScript(page));
    }

    @Test
    public void aShownBooksAudioIsFoundOnceAndPlayed() throws Exception {
        // Served before start so the audio search finds chapter 2's file.
        files.put("/reader/GEN2.mp3", "audio");
        app.getLibraryManager().loadLibrary().getSettings().setAudioEnabled(true);
        ReaderActivity activity = start();
        ChapterFragment page = activity.getFragment(0);
        Book book = page.getLibrary().getSelectedBook();
        // Delivers the web view's page-finished callback by hand; the audio search is then
        // awaited.
        ReaderTestSupport.pageFinished(page);
        waitFor(() -> book.getChapter(2).getAudio().isAvailable());
        assertTrue(book.getChapter(2).getAudio().isAvailable());
        // The book records that the search was made, so it is not repeated.
        assertTrue(book.getProperties().getBoolean("searched-for-audio"));
        // Every source gets a 1000 ms duration and no preparation delay, so playback can start
        // under the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Moves from chapter 1 to chapter 2, the chapter whose audio was found.
        menu(activity, R.id.nextPage);
        menu(activity, R.id.play);
        assertTrue(activity.getAudioHelper().isPlaying());
    }
}

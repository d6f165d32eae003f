/*
 * Robolectric tests that take AudioPlayer through loading an asset, preparing, playing, pausing,
 * seeking and completing. Player callbacks reach the test only when the main looper is idled, so
 * each step that expects an event advances the looper by hand, either fully or by a set span of
 * time. The prepared and completed callbacks append to the events list, and each test reads that
 * list to check which callbacks fired and in what order.
 */
package f.a.a.a.a.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    @Before
    public void giveEveryTrackOneSecond() {
        // Every data source reports a length of 1000 ms and no preparation delay, which gives the
        // durations and positions the tests expect.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private AudioPlayer preparedPlayer() {
        AudioPlayer player = new AudioPlayer(context);
        player.setPreparedListener(p -> events.add("prepared"));
        player.setCompletionListener(p -> events.add("completed"));
        assertTrue(player.setAssetSource(context.getAssets(), "audio/right.wav"));
        assertTrue(player.prepare());
        // Idling runs the posted prepared callback, so events already holds "prepared" when the
        // player is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    @Test
    public void anAssetPlaysToItsEndAndTellsBothCallbacks() {
        AudioPlayer player = preparedPlayer();
        assertTrue(player.isPrepared());
        assertEquals(List.of("prepared"), events);
        player.start();
        assertTrue(player.isPlaying());
        // Advancing 1100 ms passes the 1000 ms end of the track, so the completion callback fires
        // and playback stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(List.of("prepared", "completed"), events);
        assertFalse(player.isPlaying());
    }

    @Test
    public void pauseKeepsThePlaceAndSeekMovesIt() {
        AudioPlayer player = preparedPlayer();
        player.setSpeed(1.5f);
        player.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        player.pause();
        assertTrue(player.isPaused());
        assertFalse(player.isPlaying());
        // The position equals the 300 ms the looper advanced, not 450, even though the speed was
        // set to 1.5.
        assertEquals(300, player.getPosition());
        player.seekTo(700);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(700, player.getPosition());
        assertEquals(1000, player.getDuration());
    }

    @Test
    public void nothingIsPreparedWithoutAssets() {
        AudioPlayer player = new AudioPlayer(context);
        // With no AssetManager the source is refused, and the unprepared player reports position
        // 0.
        assertFalse(player.setAssetSource(null, "audio/right.wav"));
        assertEquals(0, player.getPosition());
    }
}

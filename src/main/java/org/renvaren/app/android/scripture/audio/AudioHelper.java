package org.renvaren.app.android.scripture.audio;

import android.util.Log;

import app.core.shared.feature.main.PlaybackHooks;
import f.a.a.a.a.audio.AudioPlayer;
import lib.app.core.base.common.config.MediaSource;
import lib.app.core.base.common.config.MediaSourceType;
import lib.app.core.base.common.util.StringUtils;
import lib.app.core.base.scripture.model.Book;
import lib.app.core.base.scripture.model.Chapter;
import lib.app.core.base.scripture.model.ChapterAudio;
import lib.app.core.base.scripture.model.PhraseList;

import org.renvaren.app.android.scripture.ReaderApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The chapter whose audio plays, through AudioPlayer, its phrase timings and the audio mode.
 * The player tells the playback hooks when it starts, pauses, stops and is released.
 */
public class AudioHelper {
    private final ReaderApp app;
    private AudioPlayer player;
    private AudioMode audioMode = AudioMode.OFF;
    private Chapter chapter;
    private PlaybackHooks playbackHooks;

    public AudioHelper(ReaderApp app) {
        this.app = app;
    }

    public ReaderApp getApp() {
        return app;
    }

    public void setAudioMode(AudioMode audioMode) {
        this.audioMode = audioMode;
    }

    public Chapter getChapter() {
        return chapter;
    }

    public void setPlaybackHooks(PlaybackHooks playbackHooks) {
        this.playbackHooks = playbackHooks;
    }

    /**
     * Makes the chapter the one whose audio plays; with audio on, its audio is made ready. The
     * audio of the chapter already set plays on.
     */
    public void setChapter(Book book, Chapter chapter) {
        // The same chapter with a player already made is left alone, so its audio keeps its place.
        if (chapter == this.chapter && player != null) {
            return;
        }
        this.chapter = chapter;
        // With audio off, only the chapter is recorded; play() makes the player later.
        if (audioMode == AudioMode.ON) {
            prepare(book.getChapterAudio(chapter));
        }
    }

    /**
     * A new player for the audio, when it is available: from the assets' audio folder, a folder's
     * file, or the URL of a download source.
     */
    private void prepare(ChapterAudio audio) {
        // The old player is let go first, also when the new chapter has no audio.
        release();
        if (audio != null && audio.isAvailable()) {
            player = new AudioPlayer(app);
            player.setPlaybackHooks(playbackHooks);
            MediaSource source = audio.getSource();
            // Download and FCBH locations are joined to the filename with no separator: "base/"
            // and "01.mp3" give "base/01.mp3". A non-empty location is a folder; otherwise the
            // assets' audio folder is used.
            boolean ready = source.getSourceType() == MediaSourceType.DOWNLOAD || source.getSourceType() == MediaSourceType.FCBH
                ? player.setFilePath(source.getLocation() + audio.getFilename())
                : StringUtils.isNotEmpty(source.getLocation())
                ? player.setSourceUri(app, new File(source.getLocation(), audio.getFilename()).getPath())
                : player.setAssetSource(app.getAssets(), "audio/" + audio.getFilename());
            // Prepared only when the player accepted the source.
            if (ready) {
                player.prepare();
            }
        }
    }

    /**
     * Whether the chapter has audio that can play.
     */
    public boolean hasAudio() {
        return chapter != null && chapter.getAudio() != null && chapter.getAudio().isAvailable();
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Plays the chapter's audio, turning the audio on when it is off.
     */
    public void play() {
        // Turning audio on makes the current chapter's player; with no chapter no player is made
        // and nothing plays.
        if (audioMode == AudioMode.OFF) {
            audioMode = AudioMode.ON;
            prepare(chapter == null ? null : chapter.getAudio());
        }
        if (player != null) {
            player.start();
        }
    }

    /**
     * Lets the chapter's player go.
     */
    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * Reads the chapter audio's timings (assets timings/, lines "start end label" in seconds).
     */
    public void loadTimings(Book book, Chapter chapter) {
        ChapterAudio audio = book.getChapterAudio(chapter);
        // Read only once: nothing is done when there is no timings file or the phrases are already
        // set.
        if (audio == null || StringUtils.isEmpty(audio.getTimingsFilename()) || audio.getPhrases() != null) {
            return;
        }
        PhraseList phrases = new PhraseList();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
            app.getAssets().open("timings/" + audio.getTimingsFilename())))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Example: "1.5 3.25 v1" gives a phrase from 1500 to 3250 ms (fractions of a
                // millisecond are cut off). Lines with fewer than two parts are skipped.
                String[] parts = line.trim().split("\\s+");
                if (parts.length >= 2) {
                    phrases.add(new PhraseList.Phrase(chapter.getNumber(),
                        (int) (Double.parseDouble(parts[0]) * 1000), (int) (Double.parseDouble(parts[1]) * 1000)));
                }
            }
            audio.setPhrases(phrases);
        } catch (IOException | NumberFormatException e) {
            // The phrases stay unset, so a later call reads the file again.
            Log.e("AudioHelper", "Cannot read timings " + audio.getTimingsFilename() + ": " + e.getMessage());
        }
    }
}

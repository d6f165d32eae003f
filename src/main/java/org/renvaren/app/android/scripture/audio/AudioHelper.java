package org.renvaren.app.android.scripture.audio;

import android.util.Log;

import f.a.a.a.a.audio.AudioPlayer;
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
 */
public class AudioHelper {
    private final ReaderApp app;
    private AudioPlayer player;
    private AudioMode audioMode = AudioMode.OFF;
    private Chapter chapter;

    public AudioHelper(ReaderApp app) {
        this.app = app;
    }

    public ReaderApp getApp() {
        return app;
    }

    public AudioMode getAudioMode() {
        return audioMode;
    }

    public void setAudioMode(AudioMode audioMode) {
        this.audioMode = audioMode;
    }

    public Chapter getChapter() {
        return chapter;
    }

    /**
     * Makes the chapter the one whose audio plays; with audio on, its audio is made ready.
     */
    public void setChapter(Book book, Chapter chapter) {
        this.chapter = chapter;
        ChapterAudio audio = book.getChapterAudio(chapter);
        if (audioMode == AudioMode.ON && audio != null && audio.isAvailable()) {
            if (player != null) {
                player.release();
            }
            player = new AudioPlayer(app);
            boolean ready = StringUtils.isNotEmpty(audio.getSource().getLocation())
                ? player.setSourceUri(app, new File(audio.getSource().getLocation(), audio.getFilename()).getPath())
                : player.setAssetSource(app.getAssets(), "audio/" + audio.getFilename());
            if (ready) {
                player.prepare();
            }
        }
    }

    /**
     * Reads the chapter audio's timings (assets timings/, lines "start end label" in seconds).
     */
    public void loadTimings(Book book, Chapter chapter) {
        ChapterAudio audio = book.getChapterAudio(chapter);
        if (audio == null || StringUtils.isEmpty(audio.getTimingsFilename()) || audio.getPhrases() != null) {
            return;
        }
        PhraseList phrases = new PhraseList();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
            app.getAssets().open("timings/" + audio.getTimingsFilename())))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length >= 2) {
                    phrases.add(new PhraseList.Phrase(chapter.getNumber(),
                        (int) (Double.parseDouble(parts[0]) * 1000), (int) (Double.parseDouble(parts[1]) * 1000)));
                }
            }
            audio.setPhrases(phrases);
        } catch (IOException | NumberFormatException e) {
            Log.e("AudioHelper", "Cannot read timings " + audio.getTimingsFilename() + ": " + e.getMessage());
        }
    }
}

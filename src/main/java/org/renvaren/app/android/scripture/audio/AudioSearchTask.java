/*
 * Checks each of the book's chapter audio entries against its source on a background thread and
 * sets whether it is available. The count found comes back on the UI thread. If at least one is
 * found, the helper's audio is switched on and setChapter runs again for its current chapter.
 * setAudioHelper and setBook must be called before execute.
 */
package org.renvaren.app.android.scripture.audio;

import android.os.AsyncTask;
import android.util.Log;

import lib.app.core.base.common.config.MediaSource;
import lib.app.core.base.scripture.model.Book;
import lib.app.core.base.scripture.model.ChapterAudio;
import lib.app.core.base.scripture.model.Library;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks for a book's chapter audio in its sources (a folder on the device, or a URL) and marks
 * what it finds available. URLs are asked only when the internet check said yes.
 */
public class AudioSearchTask extends AsyncTask<Void, Void, Integer> {
    private AudioHelper audioHelper;
    private Book book;

    public void setAudioHelper(AudioHelper audioHelper) {
        this.audioHelper = audioHelper;
    }

    /**
     * The search needs only the book and its sources.
     */
    public void setLibrary(Library library) {
    }

    public void setBook(Book book) {
        this.book = book;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        int found = 0;
        for (ChapterAudio audio : book.getAudio()) {
            MediaSource source = audio.getSource();
            // An entry without a source keeps its flag and is not counted.
            if (source == null) {
                continue;
            }
            switch (source.getSourceType()) {
                case FOLDER:
                    audio.setAvailable(new File(source.getLocation(), audio.getFilename()).isFile());
                    break;
                case DOWNLOAD:
                case FCBH:
                    // This blocks the background thread until the app's internet check answers or
                    // the wait ends; the HEAD request is made only if the answer is yes.
                    audio.setAvailable(audioHelper.getApp().awaitInternetAvailable() && exists(source.getLocation() + audio.getFilename()));
                    break;
                default:
                    // Other source types keep their earlier availability, which is still counted
                    // below.
                    break;
            }
            found += audio.isAvailable() ? 1 : 0;
        }
        return found;
    }

    private static boolean exists(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // HEAD asks for the status without the body; any code but 200 marks the audio
            // unavailable.
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(5000);
            int code = connection.getResponseCode();
            connection.disconnect();
            return code == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            Log.e("AudioSearchTask", "Cannot reach " + url + ": " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Integer found) {
        Log.i("AudioSearchTask", found + " audio files found for " + book.getId());
        if (found > 0) {
            audioHelper.setAudioMode(AudioMode.ON);
            // The helper's current chapter is set again so that, with audio now ON, its audio can
            // be prepared.
            audioHelper.setChapter(book, audioHelper.getChapter());
        }
    }
}

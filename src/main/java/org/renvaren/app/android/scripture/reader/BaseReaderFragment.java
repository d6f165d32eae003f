/*
 * Base fragment that gives reader pages the ReaderApp, its LibraryManager and Library, and the
 * hosting ReaderActivity, plus screen, layout and orientation helpers. initBase must run before
 * initState, and both before any getter that reads app or library, since those fields are null
 * until then. The inner MediaLoadTask fetches an event's video off the main thread and reports to
 * a VideoEventListener on the main thread.
 */
package org.renvaren.app.android.scripture.reader;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import f.a.a.a.a.connectivity.ColorUtils;
import lib.app.core.android.common.FontManager;
import lib.app.core.base.common.ReaderSettings;
import lib.app.core.base.common.config.AppConfig;
import lib.app.core.base.common.config.KeyValues;
import lib.app.core.base.common.config.MediaSource;
import lib.app.core.base.common.config.MediaSourceType;
import lib.app.core.base.common.media.VideoItem;
import lib.app.core.base.common.util.StringUtils;
import lib.app.core.base.scripture.model.Book;
import lib.app.core.base.scripture.model.Chapter;
import lib.app.core.base.scripture.model.Library;
import lib.app.core.base.scripture.model.Project;
import lib.app.core.base.scripture.render.LayoutMode;

import org.renvaren.app.android.common.components.ContentWebView;
import org.renvaren.app.android.scripture.LibraryManager;
import org.renvaren.app.android.scripture.ReaderApp;
import org.renvaren.app.android.scripture.audio.AudioEvent;
import org.renvaren.app.android.scripture.audio.AudioHelper;
import org.renvaren.app.android.scripture.components.VideoEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * What every reader page needs from the app and the activity hosting it.
 */
public class BaseReaderFragment extends Fragment {
    protected Library library;
    private ReaderApp app;

    protected void initBase() {
        // The cast throws ClassCastException unless the application is a ReaderApp.
        app = (ReaderApp) getActivity().getApplication();
    }

    protected void initState() {
        // This takes the manager's library as it stands; if loadLibrary has not run, library stays
        // null and isLibraryLoaded returns false.
        library = app.getLibraryManager().getLibrary();
    }

    protected void log(String message) {
        Log.d(getClass().getSimpleName(), message);
    }

    public Library getLibrary() {
        return library;
    }

    public ReaderApp getApp() {
        return app;
    }

    /**
     * These getters read through library, so they need initState with a loaded library.
     */
    public ReaderSettings getSettings() {
        return library.getSettings();
    }

    public KeyValues getAppSettings() {
        return library.getAppSettings();
    }

    public AppConfig getAppConfig() {
        return library.getConfig();
    }

    public LibraryManager getLibraryManager() {
        return app.getLibraryManager();
    }

    public AssetManager getAssetManager() {
        return getActivity().getAssets();
    }

    public ReaderActivity getReaderActivity() {
        // The cast works only while the host activity is a ReaderActivity.
        return (ReaderActivity) getActivity();
    }

    public AudioHelper getAudioHelper() {
        return getReaderActivity().getAudioHelper();
    }

    public Book getBook() {
        return library.getSelectedBook();
    }

    public Chapter getChapter() {
        return library.getSelectedChapter();
    }

    public ImageLoader getImageLoader() {
        // Each call returns a new loader that opens the asset path and closes the stream once the
        // drawable is made.
        return path -> {
            try (InputStream stream = getAssetManager().open(path)) {
                return Drawable.createFromStream(stream, path);
            }
        };
    }

    /**
     * The string resource of that name, or the name itself when there is none.
     */
    public String getLocalizedString(String name) {
        int id = getResources().getIdentifier(name, "string", getActivity().getPackageName());
        // getIdentifier returns 0 when no string of that name exists, so a missing "share_title"
        // gives back "share_title".
        return id == 0 ? name : getString(id);
    }

    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    private boolean isTwoPane() {
        return getSettings().getLayoutMode() == LayoutMode.TWO_PANE;
    }

    /**
     * In two-pane layout the panes are stacked in portrait and side by side in landscape.
     */
    public boolean isStackedLayout() {
        return isTwoPane() && isPortrait();
    }

    public int getPaneWidth() {
        // The width is halved only when the panes sit side by side: a 2000-pixel-wide landscape
        // two-pane screen gives 1000, and any other case gives the full width.
        return isTwoPane() && !isStackedLayout() ? getScreenWidth() / 2 : getScreenWidth();
    }

    public int getOtherPaneHeight() {
        // Stacked panes split the height, so a 1920-pixel-high screen gives 960; when the panes
        // are not stacked the result is 0.
        return isStackedLayout() ? getScreenHeight() / 2 : 0;
    }

    public boolean hasActionBar() {
        ActionBar actionBar = getActivity().getActionBar();
        // This is false both when there is no action bar and when it is hidden.
        return actionBar != null && actionBar.isShowing();
    }

    public int getActionBarHeight() {
        ActionBar actionBar = getActivity().getActionBar();
        // The height is reported even while the bar is hidden; 0 comes only when there is no bar.
        return actionBar == null ? 0 : actionBar.getHeight();
    }

    public boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public boolean isRightToLeft() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public int dpToPx(int dp) {
        // The result is rounded to the nearest pixel: 10 dp at density 2.625 is 26.25, which gives
        // 26.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public boolean isImmersiveMode() {
        return getReaderActivity().isImmersiveMode();
    }

    public boolean isSelectionDisabled() {
        return hasFeature("disable-selection");
    }

    public boolean hasFeature(String name) {
        return getSettings().getFeatures().getBoolean(name);
    }

    public boolean isLibraryLoaded() {
        return library != null;
    }

    /**
     * The activity's title names the book and chapter shown.
     */
    public void onSelectedChapterShown() {
        Chapter chapter = getChapter();
        // With no selected chapter the title is the book name alone; chapter 5 of Genesis gives
        // "Genesis 5".
        getActivity().setTitle(getBook().getName() + (chapter == null ? "" : " " + chapter.getNumber()));
    }

    public void updateViewState() {
        // The activity rebuilds its options menu, so the menu items follow the current state.
        getActivity().invalidateOptionsMenu();
    }

    public ContentWebView createWebView() {
        return new ContentWebView(getActivity());
    }

    public void showAlert(String message) {
        new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * A short message; a negative duration is the short one.
     */
    public void showMessage(String text, int duration) {
        // Any other value, zero included, gives Toast.LENGTH_LONG.
        Toast.makeText(getActivity(), text, duration < 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }

    public void copyToClipboard(Activity activity, String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * Analytics stand-in: the share is only logged.
     */
    public void trackShare(String type, Project project) {
        // A null project logs the type alone.
        Log.i("Analytics", "share " + type + (project == null ? "" : " " + project.toDisplayString()));
    }

    /**
     * Gives the text view the style's colour, size and font.
     */
    public void styleTextView(Library library, TextView textView, String styleName, Activity activity) {
        ReaderSettings settings = library.getSettings();
        // Black is the fallback passed to parseColor.
        textView.setTextColor(ColorUtils.parseColor(settings.getStyleValue(styleName, "color"), Color.BLACK));
        int fontSize = StringUtils.parseFirstInt(settings.getStyleValue(styleName, "font-size"));
        // A result of 0 or less leaves the view's size unchanged; sizes are in scaled pixels, so
        // they follow the user's font scale.
        if (fontSize > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        }
        // The typeface looked up for the style is applied under the same style name.
        FontManager.INSTANCE.applyTypeface(library, textView, styleName,
            FontManager.INSTANCE.getTypeface(activity.getApplication(), library, styleName));
    }

    public void allowRotation() {
        // Orientation is handed back to the system.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public void lockLandscape() {
        // Either landscape direction is allowed, following the sensor.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    public void lockPortrait() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    /**
     * True when media of the source may be read; otherwise the permission is asked for.
     */
    public boolean checkMediaPermission(MediaSource source, int requestCode) {
        // From API level 33 the video media permission is asked for instead of external storage
        // reading.
        String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_VIDEO
            : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The answer comes later in onRequestPermissionsResult with requestCode, so the caller has
        // to try again then; this call returns false at once.
        requestPermissions(new String[]{permission}, requestCode);
        return false;
    }

    public interface ImageLoader {
        Drawable loadDrawable(String path) throws IOException;
    }

    /**
     * Fetches an event's video: from its folder, or downloaded from the source's URL into the
     * app's files (only when the internet check said yes); then tells the listener.
     */
    public class MediaLoadTask extends AsyncTask<Void, Void, Integer> {
        /**
         * The result codes run from doInBackground to onPostExecute, and any value other than
         * DOWNLOADED or NOT_FOUND is reported as a failure.
         */
        private static final int DOWNLOADED = 0;
        private static final int FAILED = 1;
        private static final int NOT_FOUND = 2;

        private final AudioEvent event;
        private final VideoEventListener listener;
        private final File videoDir;
        private final boolean online;

        public MediaLoadTask(AudioEvent event, VideoEventListener listener) {
            this.event = event;
            this.listener = listener;
            // This is worked out on the constructing thread, so doInBackground never calls
            // getActivity.
            this.videoDir = new File(getActivity().getFilesDir(), "video");
            // The internet answer is taken as it stands when the task is made; a later check
            // result does not change this task.
            this.online = app.isInternetAvailable();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            VideoItem video = event.getVideo();
            MediaSource source = event.getSource();
            // Folder sources never use the network, and the file is used where it is, not copied.
            if (source.getSourceType() == MediaSourceType.FOLDER) {
                File file = new File(source.getLocation(), video.getFilename());
                return file.isFile() ? found(file) : NOT_FOUND;
            }
            if (!online) {
                // Without the internet, a URL source is reported as failed, not as not found.
                return FAILED;
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(source.getLocation() + video.getFilename()).openConnection();
                connection.setConnectTimeout(10000);
                int code = connection.getResponseCode();
                // A 404 means not found; any other code but 200 counts as failure.
                if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                    return NOT_FOUND;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    return FAILED;
                }
                // files/video is created when needed, and FileOutputStream overwrites any earlier
                // file of the same name.
                videoDir.mkdirs();
                File file = new File(videoDir, video.getFilename());
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                return found(file);
            } catch (IOException e) {
                // Connection, read and write errors all end as FAILED.
                Log.e("MediaLoadTask", "Download failed: " + e.getMessage());
                return FAILED;
            }
        }

        private int found(File file) {
            // The local path and the downloaded flag are set before onPostExecute hands the event
            // to the listener.
            event.getVideo().setLocalPath(file.getPath());
            event.setDownloaded(true);
            return DOWNLOADED;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // This runs on the main thread, so listeners may touch views.
            if (result == DOWNLOADED) {
                listener.onDownloaded(event);
            } else if (result == NOT_FOUND) {
                listener.onNotFound(event);
            } else {
                listener.onFailed(event);
            }
        }
    }
}

/*
 * Builds an anonymous object whose @JavascriptInterface methods a page's script can call once the
 * object is added to a WebView. Each method forwards to the ChapterFragment the object was built
 * for. Most calls move to the UI thread through runOnUiThread, so the fragment handles them in the
 * order the page sent them.
 */
package org.renvaren.app.android.scripture;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import org.renvaren.app.android.scripture.reader.ChapterFragment;

/**
 * Builds the object a page calls. The page's calls come on another thread, so each is handed to
 * the fragment on the UI thread.
 */
public class ReaderJsInterfaceBuilder {

    public Object build(final Activity activity, final ChapterFragment fragment) {
        return new Object() {
            @JavascriptInterface
            public void scrollToYPos(final String top, final String bottom) {
                // The top and bottom values arrive as strings and are passed on unchanged.
                activity.runOnUiThread(() -> fragment.scrollToYPos(top, bottom));
            }

            @JavascriptInterface
            public void addVersePosition(final String id, final String top, final String bottom) {
                activity.runOnUiThread(() -> fragment.recordVersePosition(id, top, bottom));
            }

            @JavascriptInterface
            public void finishedUpdatingVersePositions() {
                // Sent after the addVersePosition calls, this is posted to the same UI queue, so
                // it is handled after them.
                activity.runOnUiThread(fragment::markVersePositionsUpdated);
            }

            @JavascriptInterface
            public void addSectionHeadingPosition(final String id, final String top, final String bottom) {
                activity.runOnUiThread(() -> fragment.recordSectionHeading(id, top, bottom));
            }

            @JavascriptInterface
            public void retrievedSelectedText(String text, int mode) {
                // This is not posted: handleSelectedText runs on the thread the page's call
                // arrives on.
                fragment.handleSelectedText(text, mode);
            }

            @JavascriptInterface
            public void receiveMessage(final String message) {
                activity.runOnUiThread(() -> fragment.handleBloomPlayerMessage(message));
            }

            @JavascriptInterface
            public void logDebug(String message) {
                // This is also called directly on the page's calling thread.
                fragment.logDebug(message);
            }

            @JavascriptInterface
            public void showJsMessage(final String message) {
                activity.runOnUiThread(() -> fragment.showJsMessage(activity, message));
            }
        };
    }
}

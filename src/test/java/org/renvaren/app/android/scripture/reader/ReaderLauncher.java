package org.renvaren.app.android.scripture.reader;

import android.text.Html;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host here, and prints what the screen shows:
 * mvn -q test -Dtest=ReaderLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderLauncher {
    @Test
    public void start() throws Exception {
        ReaderActivity activity = ReaderTestSupport.start().get();
        // Styles and scripts are removed with their content, which fromHtml would otherwise print.
        // (?s) lets a match span lines, and \1 closes the same tag.
        String html = ReaderTestSupport.html(activity.getFragment(0)).replaceAll("(?s)<(style|script).*?</\\1>", "");
        String page = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT).toString();
        System.out.println("== " + activity.getTitle() + " ==\n" + page);
        // There is no @After here, so the server is stopped by hand.
        ReaderTestSupport.stopServer();
    }
}

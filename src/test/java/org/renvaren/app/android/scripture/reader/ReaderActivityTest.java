package org.renvaren.app.android.scripture.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {
    @After
    public void tearDown() {
        ReaderTestSupport.stopServer();
    }

    @Test
    public void theFirstChapterOfTheFirstBookIsShown() throws Exception {
        ReaderActivity activity = ReaderTestSupport.start().get();
        String html = ReaderTestSupport.html(activity.getFragment(0));
        assertTrue(html, html.contains("<div class=\"v\" id=\"v1\"><sup>1</sup> In the beginning"));
        assertTrue(html.contains("id=\"s1\">The Creation</div>"));
        assertTrue(html.contains("href=\"F-0\""));
        assertEquals("Genesis 1", activity.getTitle().toString());
    }
}

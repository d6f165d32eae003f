/*
 * Robolectric tests of ColorUtils: parseColor returns the given fallback for text it can't read as
 * a colour, and replaceColor changes only pixels close enough to the target colour.
 */
package f.a.a.a.a.connectivity;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorUtilsTest {
    @Test
    public void aColourThatCannotBeReadGivesTheFallback() {
        assertEquals(Color.RED, ColorUtils.parseColor("#ff0000", Color.WHITE));
        assertEquals(Color.WHITE, ColorUtils.parseColor("not a colour", Color.WHITE));
        // An empty string also gives the fallback instead of failing.
        assertEquals(Color.WHITE, ColorUtils.parseColor("", Color.WHITE));
    }

    @Test
    public void onlyPixelsWithinTheToleranceAreReplaced() {
        Bitmap bitmap = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
        // This pixel differs from white by at most 10 in any channel, inside the tolerance of 20,
        // so the white pass turns it blue; the grey pixel is 55 from white and 200 from black, so
        // neither pass changes it.
        bitmap.setPixel(0, 0, Color.rgb(245, 250, 255));
        bitmap.setPixel(1, 0, Color.rgb(200, 200, 200));
        ColorUtils.replaceColor(bitmap, Color.WHITE, Color.BLUE, 20);
        ColorUtils.replaceColor(bitmap, Color.BLACK, Color.BLUE, 20);
        assertEquals(Color.BLUE, bitmap.getPixel(0, 0));
        assertEquals(Color.rgb(200, 200, 200), bitmap.getPixel(1, 0));
        // The third pixel was never set, so it keeps the transparent value of a fresh bitmap.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(2, 0));
    }
}

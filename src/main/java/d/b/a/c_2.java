package d.b.a;

import android.graphics.RectF;

/**
 * The Ken Burns view's rect arithmetic.
 */
public class c_2 {

    /**
     * The rect's width to height ratio.
     */
    public static float a(RectF rect) {
        // A zero-height rect gives infinity or NaN, since this is float division.
        return rect.width() / rect.height();
    }
}

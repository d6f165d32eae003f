package d.b.a;

import android.graphics.RectF;
import android.view.animation.Interpolator;

import com.flaviofaria.kenburnsview.Transition;

/**
 * A Ken Burns transition from one rect of the picture to another.
 */
public class d_2 extends Transition {

    /**
     * Passes both rects, the duration and the interpolator to the library's Transition as they
     * are.
     */
    public d_2(RectF from, RectF to, long duration, Interpolator interpolator) {
        super(from, to, duration, interpolator);
    }
}

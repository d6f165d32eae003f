package d.b.a;

import android.graphics.RectF;

import com.flaviofaria.kenburnsview.Transition;
import com.flaviofaria.kenburnsview.TransitionGenerator;

/**
 * The Ken Burns view's TransitionGenerator: a gives the next transition, b the first rect, each
 * from the picture's bounds and the view's.
 */
public interface e_2 extends TransitionGenerator {
    d_2 a(RectF drawableRect, RectF viewRect);

    RectF b(RectF drawableRect, RectF viewRect);

    /**
     * Delegates to a, so an implementation only has to write a and b.
     */
    @Override
    default Transition generateNextTransition(RectF drawableBounds, RectF viewport) {
        return a(drawableBounds, viewport);
    }
}

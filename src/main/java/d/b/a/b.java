package d.b.a;

import android.content.Context;

import com.flaviofaria.kenburnsview.KenBurnsView;
import com.flaviofaria.kenburnsview.Transition;

/**
 * The Ken Burns image view (com.flaviofaria:kenburnsview) under the name the reader calls.
 */
public class b extends KenBurnsView {

    /**
     * Builds the view in code, without layout attributes.
     */
    public b(Context context) {
        super(context);
    }

    /**
     * Pauses the animation.
     */
    public void g() {
        pause();
    }

    /**
     * The view's TransitionListener: b is told a transition's start, c its end.
     */
    public interface a extends KenBurnsView.TransitionListener {
        /**
         * Called with the transition that is starting.
         */
        void b(d_2 transition);

        void c(d_2 transition);

        /**
         * The casts need every transition to be a d_2. e_2's generator only ever gives d_2.
         */
        @Override
        default void onTransitionStart(Transition transition) {
            b((d_2) transition);
        }

        @Override
        default void onTransitionEnd(Transition transition) {
            c((d_2) transition);
        }
    }
}

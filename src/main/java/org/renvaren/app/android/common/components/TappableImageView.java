/*
 * Sends the view's touches through a GestureDetector so that single and double taps reach a
 * ScreenTapListener. The detector exists only after setOnScreenTapListener; until then touches get
 * ImageView's default handling. ZoomableImageView reuses the same detector factory.
 */
package org.renvaren.app.android.common.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An image view that tells a ScreenTapListener of single and double taps.
 */
public class TappableImageView extends ImageView {
    private GestureDetector tapDetector;

    public TappableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScreenTapListener(ScreenTapListener listener) {
        // A new detector replaces any earlier one, so only the last listener set is told of taps.
        tapDetector = createTapDetector(getContext(), listener);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Once a detector is set, every touch goes to it alone and the superclass's handling is
        // skipped.
        return tapDetector != null ? tapDetector.onTouchEvent(event) : super.onTouchEvent(event);
    }

    static GestureDetector createTapDetector(Context context, final ScreenTapListener listener) {
        return new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what delivers the rest of the gesture to this view;
                // without it no tap would ever be confirmed.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                listener.onScreenTap();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                listener.onScreenDoubleTap();
                return true;
            }
        });
    }
}

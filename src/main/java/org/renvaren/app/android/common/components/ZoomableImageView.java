/*
 * Adds the same tap handling as TappableImageView, through its shared detector factory. It also
 * exposes the superclass's pause and resume as pauseZoom and resumeZoom.
 */
package org.renvaren.app.android.common.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A Ken Burns image view that tells a ScreenTapListener of taps.
 */
public class ZoomableImageView extends d.b.a.b {
    private GestureDetector tapDetector;

    public ZoomableImageView(Context context) {
        super(context);
    }

    public void setOnScreenTapListener(ScreenTapListener listener) {
        tapDetector = TappableImageView.createTapDetector(getContext(), listener);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Once a listener is set, touches go only to the tap detector; before that the superclass
        // handles them.
        return tapDetector != null ? tapDetector.onTouchEvent(event) : super.onTouchEvent(event);
    }

    public void pauseZoom() {
        pause();
    }

    public void resumeZoom() {
        resume();
    }
}

/*
 * Receives the single and double taps that the tappable image views report.
 */
package org.renvaren.app.android.common.components;

public interface ScreenTapListener {
    void onScreenTap();

    void onScreenDoubleTap();
}

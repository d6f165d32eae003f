/*
 * Callbacks from a web view for link clicks, page load and scrolling.
 */
package org.renvaren.app.android.common.components;

public interface WebViewListener {
    void onLinkClicked(String url);

    void onPageLoaded();

    void onReadyToScroll();

    void onScrollChanged();
}

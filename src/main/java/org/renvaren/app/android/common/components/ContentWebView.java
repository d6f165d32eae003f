/*
 * Wraps an Android WebView for app pages loaded against the asset folder. setup enables
 * JavaScript, installs the JavaScript interface, and installs clients that turn every link into a
 * listener call and report when a page has loaded. applySettings, enableLongPress followed by
 * finishSetup, and setAllowFullScreen shape how the view behaves. A ready flag drops on each load
 * and rises when the page finishes, and the scale follows the page zoom.
 */
package org.renvaren.app.android.common.components;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web view a page is shown in: links go to the listener with the page's base taken off,
 * and the listener hears when the page has loaded and when it scrolls.
 */
public class ContentWebView extends WebView {
    /**
     * Relative hrefs in loaded HTML resolve against this base, and shouldOverrideUrlLoading strips
     * it again, so a link to F-3 reaches the listener as F-3.
     */
    public static final String BASE_URL = "file:///android_asset/";

    private WebViewListener listener;
    private boolean ready = false;
    private boolean longPressEnabled = false;
    private boolean allowFullScreen = false;
    /**
     * Starts at the display density and is then updated by onScaleChanged.
     */
    private float scale;

    public ContentWebView(Context context) {
        super(context);
        scale = context.getResources().getDisplayMetrics().density;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void setup(WebViewListener listener, final Activity activity, Object jsInterface, String interfaceName) {
        this.listener = listener;
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(jsInterface, interfaceName);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Returning true means the web view itself navigates nowhere; every link,
                // including outside URLs, goes to the listener.
                ContentWebView.this.listener.onLinkClicked(url.startsWith(BASE_URL) ? url.substring(BASE_URL.length()) : url);
                return true;
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                scale = newScale;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The flag is set before the listener is told, so its handlers see isReady as
                // true; the scroll notice follows the load notice.
                ready = true;
                ContentWebView.this.listener.onPageLoaded();
                ContentWebView.this.listener.onReadyToScroll();
            }
        });
        setWebChromeClient(new WebChromeClient() {
            private View fullScreenView;

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // When full screen is not allowed, the custom view is declined at once by telling
                // the callback that it is hidden.
                if (!allowFullScreen) {
                    callback.onCustomViewHidden();
                    return;
                }
                // The view is kept so that onHideCustomView can remove it from the window's decor
                // view.
                fullScreenView = view;
                ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            @Override
            public void onHideCustomView() {
                // Guards against a hide with no earlier show.
                if (fullScreenView != null) {
                    ((ViewGroup) activity.getWindow().getDecorView()).removeView(fullScreenView);
                    fullScreenView = null;
                }
            }
        });
    }

    public void applySettings() {
        WebSettings settings = getSettings();
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        // Media may start without a tap, and text zoom is fixed at 100% so the font size comes
        // only from the page's style sheet.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setBuiltInZoomControls(false);
        settings.setTextZoom(100);
    }

    public void enableLongPress() {
        longPressEnabled = true;
    }

    /**
     * Long press selects text only where it was enabled.
     */
    public void finishSetup() {
        // enableLongPress only has an effect if it is called before this. A long-click handler
        // that returns true consumes the press and stops the view's own text selection, while null
        // leaves the default.
        setLongClickable(longPressEnabled);
        setOnLongClickListener(longPressEnabled ? null : v -> true);
    }

    public void setAllowFullScreen(boolean allowFullScreen) {
        this.allowFullScreen = allowFullScreen;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * How many screen pixels a CSS pixel of the page takes.
     */
    @Override
    public float getScale() {
        return scale;
    }

    public void setFullyZoomedOut(boolean fullyZoomedOut) {
        getSettings().setLoadWithOverviewMode(fullyZoomedOut);
        getSettings().setUseWideViewPort(fullyZoomedOut);
    }

    public void loadHtml(String html) {
        // Cleared before loading, so isReady stays false until onPageFinished runs for the new
        // page.
        ready = false;
        // Loaded with the asset base so that relative scripts such as js/reader.js, and relative
        // links, resolve there.
        loadDataWithBaseURL(BASE_URL, html, "text/html", "UTF-8", null);
    }

    @Override
    public void loadUrl(String url) {
        ready = false;
        super.loadUrl(url);
    }

    public void clear() {
        loadHtml("");
    }

    public void runJavascript(String script) {
        // Runs asynchronously and ignores the result.
        evaluateJavascript(script, null);
    }

    public int getScrollYPosition() {
        return getScrollY();
    }

    public void scrollToY(int y, boolean smooth) {
        if (smooth) {
            // Animates scrollY over 300 ms from the current position, and each step calls
            // onScrollChanged.
            ObjectAnimator.ofInt(this, "scrollY", getScrollY(), y).setDuration(300).start();
        } else {
            setScrollY(y);
        }
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (listener != null) {
            listener.onScrollChanged();
        }
    }

    public void release() {
        // The flag drops first, so isReady reports false once the view has been destroyed.
        ready = false;
        stopLoading();
        destroy();
    }
}

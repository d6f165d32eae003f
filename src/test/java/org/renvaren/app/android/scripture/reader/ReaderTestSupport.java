package org.renvaren.app.android.scripture.reader;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.renvaren.app.android.common.components.ContentWebView;
import org.renvaren.app.android.scripture.R;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Map;

/**
 * Starts the reader as the app does, and delivers what the web view would: page loads, link
 * clicks and the page's script calls. Web traffic goes to a server on this machine.
 */
public class ReaderTestSupport {
    public static HttpServer server;

    /**
     * A server on 127.0.0.1, also the JVM's http and https proxy, answering with the files it is
     * given, 204 for the internet check (after a moment) unless it is given a file, and 404 for
     * anything else.
     */
    public static String startServer(Map<String, String> files) throws IOException {
        // Port 0 takes a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String file = files.get(path);
            // A path with no file gets an empty body.
            byte[] body = file == null ? new byte[0] : file.getBytes();
            if (path.equals("/generate_204")) {
                // the check answers after the first page has loaded, as on a slow network
                try {
                    // Only the check waits.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // Set by hand so that a HEAD also reports the size it would send.
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            // A file gives 200, the check with no file 204, anything else 404. A length of -1
            // sends no body, which is used for HEAD and for empty bodies.
            exchange.sendResponseHeaders(file != null ? 200 : path.equals("/generate_204") ? 204 : 404,
                head || body.length == 0 ? -1 : body.length);
            if (!head) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        String port = Integer.toString(server.getAddress().getPort());
        // These are JVM-wide, so every URL connection in the test process goes through this
        // server. stopServer does not clear them.
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", port);
        }
        // The trailing slash lets paths be appended directly.
        return "http://127.0.0.1:" + port + "/";
    }

    public static void stopServer() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static ActivityController<ReaderActivity> start() throws IOException {
        // When a test has not started a server, an empty one answers, so the app's requests still
        // go to this machine.
        if (server == null) {
            startServer(Map.of());
        }
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class).setup();
        // Runs what the activity posted while starting.
        idle();
        return controller;
    }

    /** A tap on an item of the reader's options menu. */
    public static void menu(ReaderActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** Menu Books, then the book at that place in the list. */
    public static void openBook(ReaderActivity activity, int index) {
        menu(activity, R.id.books);
        // The index is the book's place in the dialog's list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    /** Whether the reader's menu shows the item now. */
    public static boolean shown(ReaderActivity activity, int id) {
        // A fresh menu is built and prepared so that visibility is read as it would be now.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isVisible();
    }

    /** A touch on the pane's page. */
    public static void touch(ReaderActivity activity, int pane) {
        int[] location = new int[2];
        activity.getFragment(pane).getView().getLocationOnScreen(location);
        // Only a down event is sent, 10 px inside the pane's top left corner.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, location[0] + 10, location[1] + 10, 0));
    }

    public static String dialogText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    public static void idle() {
        // Runs the tasks that are due now without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first web view found, or null when there is none.
     */
    public static ContentWebView webView(View view) {
        if (view instanceof ContentWebView) {
            return (ContentWebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ContentWebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static ContentWebView webView(ChapterFragment fragment) {
        return webView(fragment.getView());
    }

    public static String html(ChapterFragment fragment) {
        // Only content loaded with a base URL; a page loaded by URL, as the player, is not seen
        // here.
        return shadowOf(webView(fragment)).getLastLoadDataWithBaseURL().data;
    }

    public static String lastScript(ChapterFragment fragment) {
        return shadowOf(webView(fragment)).getLastEvaluatedJavascript();
    }

    /** The page has finished loading. */
    public static void pageFinished(ChapterFragment fragment) {
        WebView view = webView(fragment);
        shadowOf(view).getWebViewClient().onPageFinished(view, ContentWebView.BASE_URL);
        idle();
    }

    /** A tap on a link of the page. */
    public static void click(ChapterFragment fragment, String href) {
        WebView view = webView(fragment);
        // Hrefs without a scheme are taken relative to the page's base URL.
        Uri url = Uri.parse(href.contains(":") ? href : ContentWebView.BASE_URL + href);
        // Delivered as a tap on the main frame, with a gesture, not a redirect.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        idle();
    }

    /** A call of the page's script on the object under the name the fragment gave it. */
    public static void js(ChapterFragment fragment, String name, String method, Object... args) throws Exception {
        Object jsInterface = shadowOf(webView(fragment)).getJavascriptInterface(name);
        // Every public method with this name is called, and with the same arguments.
        for (Method m : jsInterface.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                // Needed when the interface's class itself is not public, even though its methods
                // are.
                m.setAccessible(true);
                m.invoke(jsInterface, args);
            }
        }
        idle();
    }
}

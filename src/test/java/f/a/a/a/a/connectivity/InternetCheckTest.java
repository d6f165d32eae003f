/*
 * Runs InternetCheck against a local HttpServer whose reply status and body each test sets, then
 * polls until the check's callback delivers a result. The server answers every path, and the proxy
 * properties set in setup route the check's request to it. Teardown stops the server and clears
 * those properties.
 */
package f.a.a.a.a.connectivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;

/**
 * The check's own URL is kept; below API 26 it is plain http, so the JVM's http proxy setting
 * sends it to a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class InternetCheckTest {
    private HttpServer server;
    private int status;
    private byte[] body;

    @Before
    public void startLocalServer() throws Exception {
        // Forcing SDK_INT to 25 puts the check on the below-26 branch that the class comment
        // relies on.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler reads status and body when a request arrives, so a test must set both before
        // calling check.
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            exchange.sendResponseHeaders(status, -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    @After
    public void stopLocalServer() {
        server.stop(0);
        // Clearing the properties keeps later tests in the same JVM from sending http through a
        // stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private Boolean check() throws InterruptedException {
        // A one-element array lets the lambda store the result, because captured locals must be
        // effectively final.
        Boolean[] result = {null};
        new InternetCheck(value -> result[0] = value);
        // Up to 250 passes of 20 ms wait about five seconds; each pass idles the main looper so
        // work posted there can run, and null is returned if no answer came.
        for (int i = 0; i < 250 && result[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void anEmpty204MeansOnline() throws Exception {
        status = 204;
        body = new byte[0];
        assertEquals(Boolean.TRUE, check());
    }

    @Test
    public void aPortalPageOrNoNetworkMeansOffline() throws Exception {
        status = 200;
        body = "<html>Sign in</html>".getBytes();
        assertEquals(Boolean.FALSE, check());
        // Once the server is stopped the proxied connection fails, and that case must also report
        // offline.
        server.stop(0);
        assertEquals(Boolean.FALSE, check());
    }
}

/*
 * Checks RequestUtil.requestWithRetry against a throwaway local HTTP server that records the
 * X-Token header of each request. On /once, the first request gets 401 and the second gets 200, so
 * the call succeeds after exactly two requests. On /never every request gets 401, so the call
 * throws a JXException carrying 401 after two requests, which shows the retry happens once and no
 * more.
 */
package com.quavenia.im.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.quavenia.im.example.ExampleApp;
import com.quavenia.im.example.Host;
import com.quavenia.im.exception.JXException;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class RequestUtilTest {

    @Test
    public void aFirst401RefreshesTheTokenAndRetriesOnce() throws Exception {
        // A logged-in user is needed so the SDK has a token to send and refresh.
        Host.startRequestedService();
        String user = Host.newUser("rita");
        Host.register(user);
        Host.login(user);
        final List<String> tokens = new ArrayList<String>();
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            tokens.add(exchange.getRequestHeaders().getFirst("X-Token"));
            // tokens.size() already includes the current request. The first /once request sees 1
            // and gets 401, and the second sees 2 and gets 200.
            int status = exchange.getRequestURI().getPath().equals("/once") && tokens.size() > 1 ? 200 : 401;
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals(200, RequestUtil.requestWithRetry(base + "/once", null, "GET").getCode());
            assertEquals(2, tokens.size());
            tokens.clear();
            try {
                RequestUtil.requestWithRetry(base + "/never", null, "GET");
                fail();
            } catch (JXException e) {
                assertEquals(401, e.getErrorCode());
                assertEquals(2, tokens.size());
            }
        } finally {
            // Runs even when an assertion fails, so the port is freed and later tests start logged
            // out.
            server.stop(0);
            Host.logout();
        }
    }
}

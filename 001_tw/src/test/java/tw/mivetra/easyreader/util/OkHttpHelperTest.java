/*
 * Shows that, with "easyreader.server" set, the shared OkHttp client sends a request for any site
 * to that server instead. The Host header still names the site, and the path and query stay as
 * given. A JDK HttpServer on loopback echoes the Host header and request URI back as the body.
 */
package tw.mivetra.easyreader.util;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;

public class OkHttpHelperTest {

    private HttpServer server;

    @After
    public void tearDown() {
        System.clearProperty("easyreader.server");
        // server is created inside the test, so it may be null if the test failed first; stop(0)
        // waits for no exchanges to finish.
        if (server != null) server.stop(0);
    }

    @Test
    public void siteRequestGoesToTheStandInServerWithTheOriginalHost() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Host and URI are joined with a space, so the single body string proves both were
            // kept.
            byte[] b = (ex.getRequestHeaders().getFirst("Host") + " " + ex.getRequestURI()).getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        System.setProperty("easyreader.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");

        Request req = new Request.Builder().url("https://www.novel-site.test/book/1.html?p=2").build();
        try (Response resp = OkHttpHelper.getInstance().getClient().newCall(req).execute()) {
            assertEquals("www.novel-site.test /book/1.html?p=2", resp.body().string());
        }
    }
}

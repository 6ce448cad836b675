package stubs.siteserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the novel web sites: one HTTP server on 127.0.0.1 that answers by the original
 * host name (Host header) and path, from the Catalogue, in each site's page structure. The
 * plug-in's NetClient sends its requests here when the system property easyreader.server is
 * "http://127.0.0.1:PORT". On any host, /txt/N.txt is novel N of the Catalogue as a TXT file to
 * download (e.g. http://127.0.0.1:PORT/txt/1.txt). www.masiro.me's login pages: MasiroLogin.
 */
public class SiteServer {

    private static final Pattern TXT = Pattern.compile("/txt/(\\d+)\\.txt");

    private static final List<StandInSite> SITES = Arrays.asList(new XbiqugeLaSite(), new NbiqukuSite());

    private final HttpServer server;

    private SiteServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on the port (0: any free one). */
    public static SiteServer start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", SiteServer::handle);
        s.start();
        return new SiteServer(s);
    }

    /** Starts on a free port; the base URL "http://127.0.0.1:PORT". */
    public static String start() throws IOException {
        return start(0).getBaseUrl();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            Map<String, String> params = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), params);
            if ("POST".equals(ex.getRequestMethod())) {
                parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
            }
            String path = ex.getRequestURI().getPath();
            if (MasiroLogin.HOST.equals(host) && MasiroLogin.handle(ex, path, params)) {
                return;
            }
            String page = null;
            byte[] file = null;
            Matcher m = TXT.matcher(path);
            if (m.matches()) {
                Catalogue.Novel n = Catalogue.novel(Integer.parseInt(m.group(1)));
                file = n == null ? null : n.txt();
            }
            for (StandInSite site : SITES) {
                if (file == null && site.serves(host)) {
                    file = site.file(host, path);
                    page = file != null ? null : site.page(host, ex.getRequestMethod(), path, params);
                    break;
                }
            }
            int code = page == null && file == null ? 404 : 200;
            if (code == 404) {
                page = "<html><body><h1>404 Not Found</h1></body></html>";
            }
            byte[] b = file != null ? file : page.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", file == null ? "text/html; charset=utf-8"
                    : path.endsWith(".txt") ? "text/plain; charset=utf-8" : "image/jpeg");
            ex.sendResponseHeaders(code, b.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        } finally {
            ex.close();
        }
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            into.put(k, v);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** java stubs.siteserver.SiteServer [port]: serves until stopped (default port 8930). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8930;
        SiteServer s = start(port);
        System.out.println("stand-in novel sites on " + s.getBaseUrl()
                + " (run the app with -Deasyreader.server=" + s.getBaseUrl() + ")");
    }
}

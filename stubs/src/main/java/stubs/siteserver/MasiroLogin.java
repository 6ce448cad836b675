package stubs.siteserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the login pages of www.masiro.me, for one fixed test account (USER / PASSWORD).
 * /admin/auth/login is the web login form the app shows in a web view: a right user name and
 * password there set the session cookies laravel_session and last_signin; a wrong one shows the
 * form again with an error. /admin/auth/setting is the page the site class fetches to check its
 * session: a session this server gave gets the page, any other is sent to the login form.
 */
public class MasiroLogin {

    static final String HOST = "www.masiro.me";
    public static final String USER = "reader";
    public static final String PASSWORD = "secret";

    private static final Pattern SESSION = Pattern.compile("(?:^|;\\s*)laravel_session=([^;]+)");
    private static final Set<String> SESSIONS = ConcurrentHashMap.newKeySet();

    /** Answers the request and returns true when it asks for one of these two pages. */
    static boolean handle(HttpExchange ex, String path, Map<String, String> params) throws IOException {
        if (path.equals("/admin/auth/setting")) {
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            Matcher m = SESSION.matcher(cookie == null ? "" : cookie);
            if (m.find() && SESSIONS.contains(m.group(1))) {
                send(ex, 200, "<html><body><h1>Settings</h1><p>" + USER + "</p></body></html>");
            } else {
                ex.getResponseHeaders().set("Location", "/admin/auth/login");
                send(ex, 302, "");
            }
            return true;
        }
        if (!path.equals("/admin/auth/login")) {
            return false;
        }
        String error = "";
        if ("POST".equals(ex.getRequestMethod())) {
            if (USER.equals(params.get("username")) && PASSWORD.equals(params.get("password"))) {
                String session = UUID.randomUUID().toString();
                SESSIONS.add(session);
                ex.getResponseHeaders().add("Set-Cookie", "laravel_session=" + session + "; path=/");
                ex.getResponseHeaders().add("Set-Cookie", "last_signin=" + System.currentTimeMillis() + "; path=/");
                send(ex, 200, "<html><body><p>Logged in as " + USER + "</p></body></html>");
                return true;
            }
            error = "<p class=\"error\">Wrong user name or password</p>";
        }
        send(ex, 200, "<html><body>" + error + "<form method=\"post\" action=\"/admin/auth/login\">"
                + "<input name=\"username\"><input type=\"password\" name=\"password\">"
                + "<button type=\"submit\">Login</button></form></body></html>");
        return true;
    }

    private static void send(HttpExchange ex, int code, String page) throws IOException {
        byte[] b = page.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}

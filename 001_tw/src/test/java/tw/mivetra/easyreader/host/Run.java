package tw.mivetra.easyreader.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The run command: starts the stand-in servers on 127.0.0.1, points the app at them through their
 * settings (system properties easyreader.server: the novel sites, easyreader.makerserver: the
 * maker's server) and walks the app in Robolectric by the steps
 * given as arguments (see Walk): tap ID|TEXT, type ID=TEXT, menu ID|TITLE, back, open URL|FILE.
 */
public class Run {
    public static void main(String[] args) throws Exception {
        startServers();
        System.setProperty("walk.steps", String.join("\n", args));
        Result r = new JUnitCore().run(Walk.class);
        for (Failure f : r.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** The stand-in servers of stubs/, when built; each returns its base URL. */
    private static void startServers() throws Exception {
        startServer("stubs.siteserver.SiteServer", "easyreader.server");
        startServer("stubs.makerserver.MakerServer", "easyreader.makerserver");
    }

    private static void startServer(String name, String setting) throws Exception {
        Class<?> c;
        try {
            c = Class.forName(name);
        } catch (ClassNotFoundException e) {
            return;
        }
        Object base = c.getMethod("start").invoke(null);
        System.setProperty(setting, String.valueOf(base));
    }
}

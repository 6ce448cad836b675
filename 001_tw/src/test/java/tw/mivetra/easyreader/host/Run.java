package tw.mivetra.easyreader.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.IOException;
import java.net.BindException;

import stubs.makerserver.MakerServer;
import stubs.siteserver.SiteServer;
import tw.mivetra.easyreader.helper.PluginsHelper;

/**
 * The run command: starts the stand-in servers on 127.0.0.1, points the app at them through
 * their settings (easyreader.server: the novel sites, read by the plug-in; easyreader.makerserver:
 * the maker's server, read by PluginsHelper) and walks the app in Robolectric by the steps given
 * as arguments (see Walk): tap ID|TEXT, type ID=TEXT, menu ID|TITLE, back, open URL|FILE.
 */
public class Run {
    public static void main(String[] args) {
        boolean ok = false;
        try {
            System.setProperty("easyreader.server", SiteServer.start(0).getBaseUrl());
            System.setProperty(PluginsHelper.MAKER_SERVER, startMakerServer().getBaseUrl());
            System.setProperty("walk.steps", String.join("\n", args));
            // walk.shots=DIR: each printed screen is also drawn, which takes the native graphics
            if (System.getProperty("walk.shots") != null) System.setProperty("robolectric.graphicsMode", "NATIVE");
            // as on a device, a service the app binds (TTSService) is created and its onBind binder handed over
            System.setProperty("robolectric.bindRealServices", "true");
            Result r = new JUnitCore().run(Walk.class);
            for (Failure f : r.getFailures()) {
                System.out.println(f.getTrace());
            }
            ok = r.wasSuccessful();
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        } finally {
            System.exit(ok ? 0 : 1); // the servers' threads would keep the JVM alive
        }
    }

    /** The maker's server, on 8089 (the port its resources name) when free. */
    private static MakerServer startMakerServer() throws IOException {
        try {
            return MakerServer.start(8089);
        } catch (BindException e) {
            return MakerServer.start(0);
        }
    }
}

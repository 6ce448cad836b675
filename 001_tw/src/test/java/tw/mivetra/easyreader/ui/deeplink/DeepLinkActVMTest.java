/*
 * Loads the plug-ins against a local site server and drives DeepLinkActVM.startFetch with three
 * URLs. The first is a site's novel page, the second the same kind of page wrapped in a google.com
 * redirect link, and the third an unknown host, which yields a message instead of a parse result.
 */
package tw.mivetra.easyreader.ui.deeplink;

import static org.junit.Assert.assertEquals;
import static tw.mivetra.easyreader.ui.settings.PluginPrefsViewModelTest.await;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.siteserver.Catalogue;
import stubs.siteserver.SiteServer;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.helper.PluginsHelper;

/** Job 27: a site URL handed to the app resolves to its novel, also wrapped in a search link; another URL gets the message. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkActVMTest {

    /**
     * Clears the last result before fetching, so the awaited value belongs to this URL and not to
     * the previous one.
     */
    private static ParseData open(DeepLinkActVM vm, String url) throws InterruptedException {
        ((MutableLiveData<?>) vm.getParseResult()).setValue(null);
        vm.startFetch(url, null);
        return await(() -> (ParseData) vm.getParseResult().getValue());
    }

    @Test
    public void siteUrlsOpenTheirNovelOthersAreRefused() throws Exception {
        SiteServer server = SiteServer.start(0);
        System.setProperty("easyreader.server", server.getBaseUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            PluginsHelper.reset();
            PluginsHelper.loadJar(app, false);
            PluginsHelper.loadAllJsons(app, PluginsHelper.getJsonDir(app), false);
            DeepLinkActVM vm = new DeepLinkActVM(app, PluginsHelper.getInstance(app));

            ParseData d = open(vm, "https://www.nbiquku.com/493112/");
            assertEquals("www.nbiquku.com", d.host);
            assertEquals(Catalogue.novel(2).name, d.name);

            // The wrapped link's q parameter holds the site URL, and the host is resolved from
            // that.
            d = open(vm, "https://www.google.com/url?q=https://www.xbiquge.la/10/10484/");
            assertEquals("www.xbiquge.la", d.host);

            String other = "https://unknown.example/book/1";
            vm.startFetch(other, null);
            // The unknown URL is checked through the message LiveData, whose text is formatted
            // with the URL itself.
            assertEquals(app.getString(R.string.act_deeplink_textview_msg_not_supported_args, other), await(() -> vm.getMessage().getValue()));
        } finally {
            System.clearProperty("easyreader.server");
            server.stop();
        }
    }
}

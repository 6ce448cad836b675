package tw.mivetra.novelpluginsv2.sites.click;

import android.content.Context;

import tw.mivetra.novelpluginsv2.net.NetClient;
import tw.mivetra.novelpluginsv2.sites.AbsBasicSite;

/**
 * A site reached only by a novel link the user opens (no category lists, no search); its novels
 * are not downloaded unless the site says so.
 */
public abstract class ClickSite extends AbsBasicSite {

    public ClickSite(Context ctxt, NetClient client) {
        super(ctxt, client);
    }

    @Override
    protected boolean isSearchSupportedImp() {
        return false;
    }

    @Override
    protected boolean canDownloadImp(String url) {
        return false;
    }
}

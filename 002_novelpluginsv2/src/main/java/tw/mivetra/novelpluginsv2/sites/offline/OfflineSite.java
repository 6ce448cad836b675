package tw.mivetra.novelpluginsv2.sites.offline;

import android.content.Context;

import tw.mivetra.novelpluginsv2.net.NetClient;
import tw.mivetra.novelpluginsv2.sites.AbsBasicSite;

/**
 * A site of the offline list (shown apart in the app's site list); it works like any other.
 */
public abstract class OfflineSite extends AbsBasicSite {

    public OfflineSite(Context ctxt, NetClient client) {
        super(ctxt, client);
    }
}

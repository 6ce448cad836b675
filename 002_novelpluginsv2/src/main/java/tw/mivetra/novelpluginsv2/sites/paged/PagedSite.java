/*
 * Base class for sites whose chapter content spans several pages. It reports every host as paged
 * and supplies the prefix and suffix that subclasses wrap around their page selector. Both are
 * fixed in the constructor from the app version.
 */
package tw.mivetra.novelpluginsv2.sites.paged;

import android.content.Context;

import tw.mivetra.novelpluginsv2.net.NetClient;
import tw.mivetra.novelpluginsv2.sites.AbsBasicSite;

/**
 * 所有用分頁式章節內容的網站都繼承這一個，顯示分頁選單用的前後綴放在這裡。
 */
public abstract class PagedSite extends AbsBasicSite {

    private final String mPagePrefix;
    private final String mPageSuffix;

    public PagedSite(Context ctxt, NetClient client) {
        super(ctxt, client);

        // Apps at version 147 or newer get the selector wrapped in a link to "#selectpage"; older
        // apps get no wrapper.
        if (isApp147Up()){
            mPagePrefix = "<a href='#selectpage'>";
            mPageSuffix = "</a>";
        } else {
            mPagePrefix = "";
            mPageSuffix = "";
        }
    }

    /**
     * Final, so no subclass can turn paging off for any host.
     */
    @Override
    protected final boolean contentHasPagesImp(String host) {
        return true;
    }

    protected final String getPagePrefix() {
        return mPagePrefix;
    }

    protected final String getPageSuffix() {
        return mPageSuffix;
    }
}

/*
 * Adapts a novel site whose books live at /<letters>/ on one host. URLs are reduced to that book
 * root, the title is read from the info block, chapters come from the book-list anchors, and
 * content comes from div#content. No cover is offered, and the intro page is the novel URL itself.
 */
package tw.mivetra.novelpluginsv2.sites.click;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import tw.mivetra.novelpluginsv2.ToolUtil;
import tw.mivetra.novelpluginsv2.dao.Chapter;
import tw.mivetra.novelpluginsv2.dao.ChaptersLoadResult;
import tw.mivetra.novelpluginsv2.dao.ContentCacheFile;
import tw.mivetra.novelpluginsv2.dao.ContentLoadResult;
import tw.mivetra.novelpluginsv2.dao.GetNovelNameResult;
import tw.mivetra.novelpluginsv2.net.NetClient;
import tw.mivetra.novelpluginsv2.net.NetResponse;

/**
 * https://www.longwangchuanshuo.com/jueshitangmen/
 */
public class Longwangchuanshuo extends ClickSite {

    private static final String HOST = "www.longwangchuanshuo.com";
    private static final String SCHEME = "https";

    public Longwangchuanshuo(Context ctxt, NetClient client) {
        super(ctxt, client);
    }

    @Override
    protected String getNovelHostImp() {
        return HOST;
    }

    @Override
    protected String getNovelSiteNameImp() {
        return "龍王傳說網";
    }

    @Override
    public String getEncoding() {
        return "utf8";
    }

    @Override
    public String getNovelIdImp(String url) {
        final Uri uri = Uri.parse(url);
        // For ".../jueshitangmen/" the id is "jueshitangmen", because the path segments leave out
        // the empty part after the trailing slash.
        return uri.getLastPathSegment();
    }

    @Override
    protected String getTestURL() {
        return updateToNewURL("https://www.longwangchuanshuo.com/jueshitangmen/", SCHEME, HOST);
    }

    @Override
    protected String useragentImp() {
        return desktop_useragent();
    }

    @Override
    protected void getNovelNameImp(Document doc, NetResponse res, boolean getChapters, GetNovelNameResult gnnr) {
        Element e = doc.select("div.m-infos > h1").first();
        // Titles containing the word for comics are rejected, leaving gnnr.name unset.
        if ( e != null && !e.text().contains("漫画") ) {
            gnnr.name = e.text();
        }
    }


    @Override
    public String getNovelURLImp(String novelurl) {
        final Uri uri = Uri.parse(novelurl);
        final List<String> paths = uri.getPathSegments();
        if ( paths.size() >= 1 ) {
            String s = paths.get(0);
            if ( ToolUtil.isLettersOnly(s) ) {
                novelurl = SCHEME + "://" + HOST + "/" + s + "/";
                return novelurl;
            }
        }

        return null;
    }

    @Override
    public String getCoverUrl(String url, boolean list) {
        return null;
    }

    @Override
    protected String getIntroUrlImp(String novelurl) {
        return novelurl;
    }

    @Override
    protected void parseChapters(Document doc, String reqURL, NetResponse res, String novelname, List<Chapter> chapters, ChaptersLoadResult r) {
        Chapter chapter;
        // Each matching anchor becomes one chapter in document order, named by its text with an
        // absolute URL; if nothing matches, no chapters are added and r is not touched.
        final Elements els = doc.select("div.m-book-list > div > ul > li > a");
        if ( !els.isEmpty() ) {
            for ( final Element el : els ) {
                chapter = new Chapter();
                chapter.name = el.text();
                chapter.url = el.absUrl("href");
                chapters.add(chapter);
            }
        }

        return;
    }

    @Override
    protected void cacheContent(String url, String chapter_url, NetResponse res, boolean cache_imgs, boolean download, boolean checkFloors, ContentCacheFile cacheFile, String folder, ContentLoadResult r) throws IOException {
        Document doc = Jsoup.parse(res.body(), res.actualReqURL());
        Element b = doc.select("div#content").first();
        if ( b == null ) {
            r.unexpected = true;
            return ;
        }

        // The in-page paging block and the site's promotional paragraph are removed before
        // cleanHtml and image handling, so they never reach the cache.
        b.select("div.m-tpage").remove();
        b.select("p:contains(马上记住龙王传说网)").remove();

        cleanHtml(b, false);
        handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);

        Pattern p = Pattern.compile("\r|\n");
        Matcher m = p.matcher("");

        m.reset(b.html()).find();
        // Only CR/LF characters are removed; unlike the other sites, no paragraph patterns are
        // rewritten.
        String tmp_str = m.replaceAll("");
        cacheFile.content = tmp_str;
        return;
    }

}

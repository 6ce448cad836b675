/*
 * Adapts one mobile novel site to the PagedSite framework by turning its HTML pages into novels,
 * chapters and cached chapter text. Listing and search pages share one parse of the
 * "div.listBottom" anchors. A chapter list is built in two levels: parseChapters reads the last
 * index-page link and emits one group entry per "all_N.html" page, and parseChildChapters turns
 * one index page's links into chapters. Content URLs carry an optional "_N" page suffix, which the
 * page-index helpers add and strip. cacheContent uses those helpers to build a page selector for
 * chapters split over several pages.
 */
package tw.mivetra.novelpluginsv2.sites.mobile;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import tw.mivetra.chineseutils.LangUtils;
import tw.mivetra.novelpluginsv2.PrefsUtils;
import tw.mivetra.novelpluginsv2.ToolUtil;
import tw.mivetra.novelpluginsv2.dao.Chapter;
import tw.mivetra.novelpluginsv2.dao.ChaptersLoadResult;
import tw.mivetra.novelpluginsv2.dao.ContentCacheFile;
import tw.mivetra.novelpluginsv2.dao.ContentLoadResult;
import tw.mivetra.novelpluginsv2.dao.GetNovelNameResult;
import tw.mivetra.novelpluginsv2.dao.Novel;
import tw.mivetra.novelpluginsv2.dao.NovelListLoadResult;
import tw.mivetra.novelpluginsv2.dao.SearchNovelsResult;
import tw.mivetra.novelpluginsv2.net.KeyValue;
import tw.mivetra.novelpluginsv2.net.MyRequest;
import tw.mivetra.novelpluginsv2.net.NetClient;
import tw.mivetra.novelpluginsv2.net.NetResponse;
import tw.mivetra.novelpluginsv2.sites.paged.PagedSite;

public class Wanbentxt extends PagedSite {

    /**
     * Mobile host used for novel, index, content and search URLs; the desktop host below is used
     * only for cover image URLs.
     */
    private static final String HOST = "m.wanben.org";
    private static final String DESKTOP_HOST = "www.wanben.org";

    private static final String SCHEME = "https";

    public Wanbentxt(Context ctxt, NetClient client) {
        super(ctxt, client);
    }

    @Override
    protected String getNovelHostImp() {
        return "m.wanbentxt.com";
    }

    @Override
    protected String getNovelSiteNameImp() {
        return "完本神站";
    }

    @Override
    public String getEncoding() {
        return "UTF-8";
    }

    @Override
    public String getNovelIdImp(String url) {
        return Uri.parse(url).getLastPathSegment();
    }

    @Override
    protected String getTestURL() {
        return SCHEME + "://" + HOST  + "/14262/";
    }

    @Override
    protected void getNovelNameImp(Document doc, NetResponse res, boolean getChapters, GetNovelNameResult gnnr) {
        Element e = doc.select("div > h2").first();
        if ( e != null ) {
            gnnr.name = e.text();
        }

    }

    @Override
    public String getNovelURLImp(String novelurl) {
        Uri uri = Uri.parse(novelurl);
        List<String> paths = uri.getPathSegments();
        if ( paths.size() >= 1 ) {
            String s = paths.get(0);
            Pattern p = Pattern.compile("\\d+");
            Matcher m = p.matcher(s);
            if ( m.find() ) {
                return SCHEME + "://" + HOST + "/" + m.group() + "/";
            }
        }

        return null;
    }

    @Override
    public String getCoverUrl(String url, boolean list) {
        // The id comes from the URL's last segment, so this expects a normalized novel URL; for id
        // 14262 the path ends "/14262/14262s.jpg_120x160.jpg" under the folder returned by
        // ToolUtil.getImgId.
        String aid = getNovelIdImp(url);
        String imgid = ToolUtil.getImgId(aid);

        return SCHEME + "://" + DESKTOP_HOST + "/files/article/image/" + imgid + "/" + aid + "/" + aid + "s.jpg_120x160.jpg";
    }

    @Override
    protected void parseNovelList(String reqURL, Document doc, NetResponse res, NovelListLoadResult r) {
        // Each anchor wraps one list item; anchors without an "li > h4" title are skipped
        // entirely, so author, cover and intro are only read for titled entries.
        Elements els = doc.select("div.listBottom > ul > a");

        if ( !els.isEmpty() ) {

            for (Element el : els) {
                Novel item = new Novel(this);
                item.url = el.absUrl("href");
                Element c = el.select("li > h4").first();

                if (c != null) {
                    item.name = c.text();

                    c = el.select("li > h5").first();
                    if (c != null) {
                        item.author = c.text();
                    }

                    c = el.select("li > img").first();
                    if (c != null) {
                        item.cover = c.absUrl("src");
                    }

                    c = el.select("li > p").first();
                    if (c != null) {
                        item.intro = c.text();
                    }

                    r.novels.add(item);

                }
            }

            // The next-page link is only looked for when more than one novel was parsed, so a page
            // yielding zero or one entry ends paging.
            if ( r.novels.size() > 1 ) {
                Element c = doc.select("div.page > a:contains(下)").first();
                if ( c != null ) {
                    r.nextpageurl = c.absUrl("href");
                }
            }
        }

    }

    @Override
    protected String getChaptersUrlImp(String url) {
        // Always points at the first index page; parseChapters reads the page count from it.
        String aid = getNovelIdImp(url);
        return SCHEME + "://" + HOST + "/" + aid + "/all_1.html";
    }

    @Override
    protected void parseChapters(Document doc, String reqURL, NetResponse res, String novelname, List<Chapter> chapters, ChaptersLoadResult r) {
        // The last pager link is taken as the final index page, e.g. href ".../14262/all_5.html"
        // gives 5 group entries all_1 to all_5. If there is no link or no "all_N" match, nothing
        // is added and no error is set.
        Element b = doc.select("div.pagenum > ul > a").last();
        if ( b != null ) {
            Pattern p = Pattern.compile("all_(\\d+)");
            Matcher m = p.matcher(b.absUrl("href"));
            if ( m.find() ) {
                try {
                    int page = Integer.parseInt(m.group(1));
                    // reqURL is an index page whose last segment is "all_1.html", so it is reduced
                    // to the novel URL before taking the numeric id.
                    String aid = getNovelIdImp(getNovelURLImp(reqURL));
                    Chapter chapter;
                    for ( int i = 1; i <= page; i++ ) {
                        chapter = new Chapter();
                        chapter.name = "第 " + i + " 頁";
                        chapter.isGroup = true;
                        chapter.url = SCHEME + "://" + HOST + "/" + aid + "/all_" + i + ".html";
                        chapters.add(chapter);
                    }
                } catch (NumberFormatException e) {
                    r.err = true;
                    r.errmsg = e.toString();
                }
            }
        }
    }

    @Override
    protected void parseChildChapters(Document doc, String reqURL, NetResponse res, List<Chapter> chapters, ChaptersLoadResult r) {
        // Every chapter link on one index page becomes a leaf entry flagged hasParent, the
        // counterpart of the isGroup entries made per index page.
        Elements els = doc.select("div.chapterList > ul a");
        if ( !els.isEmpty() ) {
            Chapter chapter;
            for ( Element el : els ) {
                chapter = new Chapter();
                chapter.name = el.text();
                chapter.url = el.absUrl("href");
                chapter.hasParent = true;
                chapters.add(chapter);
            }
        }

    }

    @Override
    protected boolean hasChildChaptersImp() {
        return true;
    }

    @Override
    protected int getContentURLPageIdxImp(String url) {
        Uri uri = Uri.parse(url);
        // Matches "<id>_<page>" in the last segment, e.g. "12345_3.html" gives 3; a bare
        // "12345.html" has no match and counts as page 1.
        Pattern p = Pattern.compile("\\d+_(\\d+)");
        Matcher m = p.matcher(uri.getLastPathSegment());
        return m.find() ? Integer.parseInt(m.group(1)) : 1;
    }

    @Override
    protected String getContentURLFromPageIdxImp(String url, int pageIdx) {
        // A pageIdx of -1 returns the URL unchanged. Page 1 is the bare URL, and other pages
        // insert the suffix, e.g. "12345.html" with 3 becomes "12345_3.html".
        if ( pageIdx != -1 ) {
            String nurl = getContentURLWithoutPageIdxImp(url);

            if ( pageIdx == 1 ) {
                url = nurl;
            } else {
                url = nurl.replace(".html", "_" + pageIdx + ".html");
            }
        }

        return url;
    }

    @Override
    protected String getContentURLWithoutPageIdxImp(String url) {
        // Forces the mobile host, then drops the first "_N.html" suffix, so ".../12345_3.html"
        // becomes ".../12345.html".
        return updateHost(url, HOST).replaceFirst("_\\d+\\.html", ".html");
    }

    @Override
    protected String getContentUrlImp(String url, boolean get_content) {
        return updateHost(url, HOST);
    }

    @Override
    protected void cacheContent(String url, String chapter_url, NetResponse res, boolean cache_imgs, boolean download, boolean checkFloors, ContentCacheFile cacheFile, String folder, ContentLoadResult r) throws IOException {
        Document doc = Jsoup.parse(res.body(), res.actualReqURL());

        // All chapter text is expected inside this container; without it the page is treated as an
        // unexpected layout and nothing is cached.
        Element b = doc.select("div.raderCon").first();

        if ( b == null ) {
            r.unexpected = true;
            return;
        }

        int pageIdx = getContentURLPageIdxImp(chapter_url);

        // The matcher is created on an empty string and reset onto the cleaned HTML later, where
        // it removes every CR and LF.
        Pattern p = Pattern.compile("\r|\n");
        Matcher m = p.matcher("");

        // Stays -1 when the page has no "N/M" counter, and that value is stored in the cache file
        // at the end.
        int chapterMaxPageIdx = -1;
        StringBuilder page_str = new StringBuilder();
        String tmp_str = "";
        boolean morepage = false;
        int tpage;

        Element e = doc.select("div.readerTop > h3").first();

        if ( e != null ) {

            // The header holds a counter such as "2/4"; the number after the slash is the
            // chapter's page count.
            Pattern p2 = Pattern.compile("\\d+/(\\d+)");
            Matcher m2 = p2.matcher(e.text().trim());
            if (m2.find()) {
                int i;
                tpage = Integer.parseInt(m2.group(1));
                chapterMaxPageIdx = tpage;
                if ( tpage > 1 ) {
                    // skip starts true and turns false at the current page, so only the first page
                    // after it sets nextPageURL. For page 2 of 4 that is the "_3" URL; on the last
                    // page nextPageURL is not set here.
                    boolean skip = true; morepage = true;
                    // Link-row layout: numbers are zero-padded to two digits, a line break follows
                    // every sixth entry, and four spaces separate the rest except after the last.
                    if ( PrefsUtils.isPagedChapterList(getContext(), isApp124Up()) ) {
                        String sclass = isApp124Up() ? " class='novel' " : " ";
                        page_str.append("<div").append(sclass).append("style='text-align:center'><span>");
                        for ( i=0; i<tpage; i++ ) {

                            if ( (i+1) == pageIdx ) {
                                page_str.append(String.format(Locale.US, "%02d", i + 1));
                                skip = false;

                            } else {

                                // The "#weakapp" fragment is appended to each page link here and
                                // to the option values below, but not to nextPageURL.
                                page_str.append("<a href='").append(getContentURLFromPageIdxImp(chapter_url, i+1)).append("#weakapp'>")
                                        .append(String.format(Locale.US, "%02d", i + 1)).append("</a>");

                                if ( !skip ) {
                                    cacheFile.nextPageURL = getContentURLFromPageIdxImp(chapter_url, i+1);
                                    skip = true;
                                }

                            }

                            if ( ((i+1) % 6) == 0 ) {
                                page_str.append("<br/>");
                            } else if ( i != (tpage-1) ) {
                                page_str.append("&nbsp;&nbsp;&nbsp;&nbsp;");
                            }

                        }

                        page_str.append("</span></div>");

                    } else {
                        // Dropdown layout: selecting an option calls weakapp_go_url with the
                        // option's URL, and the current page has no value.
                        page_str.append("<div class='novel selectpage'>");
                        page_str.append(getPagePrefix()).append("<select onchange=\"javascript:weakapp_go_url(this.value);\">");
                        for ( i=0; i < tpage; i++ ) {
                            if ( (i+1) == pageIdx ) {
                                page_str.append("<option selected='selected'>").append(i+1).append("</option>");
                                skip = false;
                            } else {
                                String nurl = getContentURLFromPageIdxImp(chapter_url, i+1) + "#weakapp";

                                page_str.append("<option value='").append(nurl).append("'>").append(i + 1).append("</option>");

                                if ( !skip ) {
                                    cacheFile.nextPageURL = getContentURLFromPageIdxImp(chapter_url, i+1);
                                    skip = true;
                                }
                            }
                        }
                        page_str.append("</select>").append(getPageSuffix()).append("</div>");
                    }

                    // Newer app versions get the selector as a separate page_body; older ones get
                    // it inline, above the text here and again below it later.
                    if ( isApp124Up() ) {
                        cacheFile.page_body = page_str.toString();
                    } else {
                        tmp_str += page_str + "<hr/>";
                    }

                }
            }
        }

        // Centered blocks and all links are removed from the text before the shared cleanup and
        // image handling run.
        b.select("center").remove();
        b.select("a").remove();
        cleanHtml(b, true);
        handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);

        m.reset(b.html()).find();
        tmp_str += m.replaceAll("");

        // morepage is true only when the counter gave more than one page, so single-page chapters
        // get no selector.
        if ( !isApp124Up() && morepage ) {
            tmp_str += "<hr/>" + page_str;
        }

        String all = tmp_str;
        // strip the site's own watermark lines from the chapter text
        cacheFile.content = all.replaceAll("【完本神站】[^<]*| 一秒记住【完本神站】[^：]+：m\\.wanbentxt\\.com|手机直接访问:m\\.wanbentxt\\.com", "");

        cacheFile.chapterMaxPageIdx = chapterMaxPageIdx;

    }

    @Override
    protected void searchNovelsImp(int type, String catId, String search, boolean allsites, SearchNovelsResult r) throws IOException {

        // The home page is fetched first because the search endpoint is taken from its form's
        // action attribute.
        MyRequest req = new MyRequest.Builder().url(SCHEME + "://" + HOST + "/").build();

        NetResponse res = getNetResponse(req);

        if ( !res.isSuccessful() ) {
            r.err = true;
            r.errmsg = res.message() + " (" + res.code() + ")";
            return;
        }

        // A missing search form means the page layout did not match, which is reported as
        // unexpected rather than as a network error.
        Element e = Jsoup.parse(res.body(), res.actualReqURL()).select("div.searchDiv > form").first();
        if ( e == null ) {
            r.unexpected = true;
            return;
        }

        String surl = e.absUrl("action");

        Context ctxt = getContext();
        String nsearch = search;
        // For all-site searches the query is converted through LangUtils using the
        // web_encoding_big5() result before it is sent.
        if ( allsites ) {
            nsearch = LangUtils.getInstance(ctxt).convert(search, web_encoding_big5());
        }
        // The query is POSTed as the "keyword" field, with the site root as referer.
        req = new MyRequest.Builder().url(surl).post(new KeyValue[] { new KeyValue("keyword", nsearch) }).referer(SCHEME + "://" + HOST).build();
        res = getNetResponse(req);

        if ( !res.isSuccessful() ) {
            r.err = true;
            r.errmsg = res.message() + " (" + res.code() + ")";
        } else {
            processSearchResults(res, r);
        }

    }

    @Override
    protected void processSearchResults(NetResponse res, SearchNovelsResult r) {
        // Parses results with the same selectors and rules as parseNovelList: untitled anchors are
        // skipped, and a next page is only looked for when more than one result was found.
        Document doc = Jsoup.parse(res.body(), res.actualReqURL());

        Elements els = doc.select("div.listBottom > ul > a");

        if ( !els.isEmpty() ) {

            for (Element el : els) {
                Novel item = new Novel(this);
                item.url = el.absUrl("href");
                Element c = el.select("li > h4").first();

                if (c != null) {
                    item.name = c.text();

                    c = el.select("li > h5").first();
                    if (c != null) {
                        item.author = c.text();
                    }

                    c = el.select("li > img").first();
                    if (c != null) {
                        item.cover = c.absUrl("src");
                    }

                    c = el.select("li > p").first();
                    if (c != null) {
                        item.intro = c.text();
                    }

                    r.novels.add(item);

                }
            }

            if ( r.novels.size() > 1 ) {
                Element c = doc.select("div.page > a:contains(下)").first();
                if ( c != null ) {
                    r.nextpageurl = c.absUrl("href");
                }
            }
        }

    }

}

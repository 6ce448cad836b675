/*
 * Adapts one light-novel site to the ClickSite framework. It turns any /novel/<digits> URL into a
 * canonical desktop page, reads the title, builds the catalog URL, parses chapters, and fetches
 * and cleans chapter pages. Name and catalog requests go to the desktop host first and are retried
 * on the mobile host with a mobile user agent after a 403. parseChapters picks its selectors by
 * the host that actually answered. Chapter content is always requested from the mobile host, and
 * cacheContent wraps the text in previous/next links built from the "_N" page index in the chapter
 * URL.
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
import tw.mivetra.novelpluginsv2.net.MyRequest;
import tw.mivetra.novelpluginsv2.net.NetClient;
import tw.mivetra.novelpluginsv2.net.NetResponse;

/**
 * https://www.linovelib.com/novel/112.html
 *
 */
public class Linovelib extends ClickSite {

    private static final String SCHEME = "https";
    private static final String HOST = "www.linovelib.com";
    /**
     * Mobile host, used for intro, cover and content URLs and as the fallback after a 403.
     */
    private static final String M_HOST = "w.linovelib.com";

    public Linovelib(Context ctxt, NetClient client) {
        super(ctxt, client);
    }

    @Override
    protected String getNovelHostImp() {
        return HOST;
    }

    @Override
    protected String getNovelSiteNameImp() {
        return "輕小說文庫 [Linovelib]";
    }

    @Override
    public String getEncoding() {
        return "utf-8";
    }

    @Override
    public String getNovelIdImp(String url) {
        final Uri uri = Uri.parse(url);
        // The id is the last path segment without ".html", so ".../novel/112.html" gives "112".
        return uri.getLastPathSegment().replace(".html", "");
    }

    @Override
    protected String useragentImp() {
        return desktop_useragent();
    }

    @Override
    protected String getTestURL() {
        return updateToNewURL("https://www.linovelib.com/novel/112.html", SCHEME, HOST);
    }

    @Override
    protected String getIntroUrlImp(String novelurl) {
        return updateHost(novelurl, M_HOST);
    }

    @Override
    public String getCoverUrl(String url, boolean list) {
        // The cover URL is built only when both the id and ToolUtil.getImgId's result are
        // non-null; otherwise null is returned, whatever the list flag is.
        final String aid = getNovelIdImp(url);
        final String imgid = ToolUtil.getImgId(aid);
        return (aid != null && imgid != null ) ? "https://w.linovelib.com/files/article/image/"+imgid+"/"+aid+"/"+aid+"s.jpg" : null;
    }

    @Override
    protected void getNovelNameImp(Document doc, NetResponse res, boolean getChapters, GetNovelNameResult gnnr) {
        Element e;

        // Catalog pages and intro pages use different title markup, and each has one fallback
        // selector; if nothing matches, gnnr.name is left as it was.
        if ( getChapters ) {
            e = doc.select("div.book-meta > h1").first();
            if ( e == null ) {
                e = doc.select("h1.header-back-title").first();
            }
        } else {
            e = doc.select("h1.book-name").first();
            if ( e == null ) {
                e = doc.select("h2.book-title").first();
            }
        }

        if ( e != null ) {
            gnnr.name = e.text();
        }
    }

    @Override
    protected NetResponse getNovelNameResp(String novelurl) throws IOException {
        NetResponse res = super.getNovelNameResp(novelurl);
        // Only a 403 triggers the retry: the same novel URL is moved to the mobile host and sent
        // with a mobile user agent; any other failure is returned unchanged.
        if ( !res.isSuccessful() && res.code() == 403 ) {
            final MyRequest req = new MyRequest.Builder().url(updateToNewURL(novelurl, SCHEME, M_HOST)).useragent(mobile_useragent()).build();
            res = getNetResponse(req);
        }
        return res;
    }

    @Override
    public String getNovelURLImp(String novelurl) {
        final Uri uri = Uri.parse(novelurl);
        final List<String> paths = uri.getPathSegments();
        if ( paths.size() >= 2 && paths.get(0).equalsIgnoreCase("novel") ) {
            Pattern p = Pattern.compile("\\d+");
            Matcher m = p.matcher(paths.get(1));
            if ( m.find() ) {
                novelurl = SCHEME + "://" + HOST + "/novel/" + m.group() + ".html";
                return novelurl;
            }
        }

        return null;
    }

    @Override
    protected NetResponse getChaptersResp(String url, final String useragent) throws IOException {
        NetResponse res = super.getChaptersResp(url, useragent);
        if ( !res.isSuccessful() && res.code() == 403 ) {
            // The fallback rebuilds the catalog URL and moves it to the mobile host rather than
            // retrying the given URL.
            final MyRequest req = new MyRequest.Builder().url(updateHost(getChaptersUrlImp(url), M_HOST)).useragent(mobile_useragent()).build();
            res = getNetResponse(req);
        }
        return res;
    }

    @Override
    protected String getChaptersUrlImp(String url) {
        final String aid = getNovelIdImp(url);
        return SCHEME + "://" + HOST + "/novel/" + aid + "/catalog";
    }

    @Override
    protected void parseChapters(Document doc, String reqURL, NetResponse res, String novelname, List<Chapter> chapters, ChaptersLoadResult r) {
        Chapter chapter;
        Element c;
        Chapter pchapter;

        // actualReqURL reflects the 403 fallback, so its host decides whether the mobile or the
        // desktop layout is parsed.
        if ( Uri.parse(res.actualReqURL()).getHost().equals(M_HOST) ) {
            // Mobile layout: each li becomes one entry named by its text; an li with no link still
            // yields an entry with a null url.
            Elements els = doc.select("ol#volumes > li");

            if ( !els.isEmpty() ) {
                pchapter = null;
                Pattern p = Pattern.compile("(\\d+)\\.html");
                Matcher m = p.matcher("");
                for ( Element el : els ) {
                    chapter = new Chapter();
                    chapter.name = el.text();
                    c = el.select("a").first();
                    if ( c != null ) {
                        // Links hidden behind "javascript" get a URL derived from the previous
                        // entry by adding one to the number in its file name: ".../112/3456.html"
                        // becomes ".../112/3457.html". With no usable previous URL, the url stays
                        // null.
                        if ( c.attr("href").startsWith("javascript") ) {
                            if ( pchapter != null && pchapter.url != null && m.reset(Uri.parse(pchapter.url).getLastPathSegment()).find() ) {
                                String cid = m.group(1);
                                chapter.url = pchapter.url.replace(cid, String.valueOf(Long.parseLong(cid) + 1));
                            }
                        } else {
                            chapter.url = c.absUrl("href");
                        }
                    }

                    chapters.add(chapter);
                    // The previous entry is updated even when its url is null, so a run of hidden
                    // links after an unresolved one all stay null.
                    pchapter = chapter;
                }
            }
        } else {
            // Desktop layout: children of the chapter list are either "volume" headings, added as
            // entries with no url, or chapter items.
            Element b = doc.select("div > ul.chapter-list").first();
            if ( b != null ) {
                Elements els = b.children();
                pchapter = null;
                Pattern p = Pattern.compile("(\\d+)\\.html");
                Matcher m = p.matcher("");
                for ( Element el : els ) {
                    // Clearing the previous entry at each heading means the first hidden link of a
                    // volume is never derived.
                    if ( el.hasClass("volume") ) {
                        chapter = new Chapter();
                        chapter.name = el.text();
                        chapters.add(chapter);
                        pchapter = null; // pchapter is in other volumes
                        continue;
                    }

                    // Unlike the mobile branch, items without a link are skipped here.
                    c = el.select("a").first();
                    if ( c != null ) {
                        chapter = new Chapter();
                        chapter.name = c.text();
                        if ( c.attr("href").startsWith("javascript") ) {
                            if ( pchapter != null && pchapter.url != null && m.reset(Uri.parse(pchapter.url).getLastPathSegment()).find() ) {
                                String cid = m.group(1);
                                chapter.url = pchapter.url.replace(cid, String.valueOf(Long.parseLong(cid) + 1));
                            }
                        } else {
                            chapter.url = c.absUrl("href");
                        }

                        chapters.add(chapter);
                        pchapter = chapter;
                    }
                }
            }
        }

        return;
    }

    @Override
    protected int getContentURLPageIdxImp(String url) {
        final Uri uri = Uri.parse(url);
        int idx = 1;
        // The page index is the number after the underscore in the file name: "3456_2.html" gives
        // 2, and "3456.html" has no match and gives 1.
        Pattern p = Pattern.compile("\\d+_(\\d+)");
        Matcher m = p.matcher(uri.getLastPathSegment());
        if ( m.find() ) {
            idx = Integer.parseInt(m.group(1));
        }
        return idx;
    }

    @Override
    protected String getContentURLFromPageIdxImp(String url, int pageIdx) {
        String nurl ;

        // -1 returns the chapter URL on the mobile host with its page suffix kept. Any other index
        // strips the suffix and, for pages other than 1, adds "_N": "3456_3.html" with 2 gives
        // "3456_2.html", and with 1 gives "3456.html".
        if ( pageIdx == -1 ) {
            nurl = getContentUrlImp(url, true);
        } else {
            nurl = getContentURLWithoutPageIdxImp(url);
            if ( pageIdx != 1 ) {
                nurl = nurl.replace(".html", "_" + pageIdx + ".html");
            }
        }

        return nurl;
    }

    @Override
    protected String getContentURLWithoutPageIdxImp(String url) {
        // Only the first "_digits.html" is turned back into ".html".
        return getContentUrlImp(url, true).replaceFirst("_\\d+\\.html", ".html");
    }

    @Override
    protected String getContentUrlImp(String url, boolean get_content) {
        // Every content URL is moved to the mobile host over https; get_content does not change
        // the result.
        return updateToNewURL(url, SCHEME, M_HOST);
    }

    @Override
    protected NetResponse getContentResp(String url, String chapter_url, String useragent) throws IOException {
        final MyRequest.Builder builder = new MyRequest.Builder();
        // Ignores the url and useragent arguments and always requests chapter_url from the mobile
        // host with a mobile user agent.
        builder.url(getContentUrlImp(chapter_url, true)).useragent(mobile_useragent());
        return getNetResponse(builder.build());
    }

    @Override
    protected void cacheContent(String url, String chapter_url, NetResponse res, boolean cache_imgs, boolean download, boolean checkFloors, ContentCacheFile cacheFile, String folder, ContentLoadResult r) throws IOException {
        final String body = res.body();
        Document doc = Jsoup.parse(body, res.actualReqURL());
        Element epage;
        // Three container layouts are tried in turn; if none is present, the result is flagged
        // unexpected and nothing is cached.
        Element b = doc.select("div.content").first();
        if ( b == null ) {
            b = doc.select("div.read-content").first();
        }
        if ( b == null ) {
            b = doc.select("div.acontent").first();
        }
        if ( b == null ) {
            r.unexpected = true;
            return ;
        }

        Pattern p = Pattern.compile("\r|\n");
        Matcher m = p.matcher("");
        // Paragraphs holding the site's continuation marker are dropped before cleanHtml, so it
        // never appears in the cached text.
        b.select("p:contains(（本章未完）)").remove();

        cleanHtml(b, false);
        handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);

        m.reset(b.html()).find();
        // All CR/LF characters are removed and each "<p> </p>" becomes "<br/>".
        String tmp_str = m.replaceAll("").replace("<p> </p>", "<br/>");
        // Content is set before the paging logic, so the cleaned text stays cached even if
        // page-index parsing throws below.
        cacheFile.content = tmp_str;

        // The next-page link is looked up in three layouts; epage stays null if none is found.
        epage = doc.select("div.chap_btnbox > a#linkNext").first();
        if ( epage == null ) {
            epage = doc.select("p.mlfy_page > a:contains(下一)").first();
        }
        if ( epage == null ) {
            epage = doc.select("div#footlink > a:contains(下一页)").first();
        }

        final StringBuilder spage = new StringBuilder();
        int npage;
        String npageurl;

        try {
            // Integer.parseInt throws NumberFormatException when the page digits do not fit in an
            // int; the catch below records the error but keeps the content.
            final int cpage = getContentURLPageIdxImp(chapter_url);

            // Without a next link, only a previous link is possible: for page 3 it points to the
            // "_2" URL with a "#weakapp" fragment. The bar is placed above and below the text,
            // separated by <hr/>.
            if ( epage == null ) {
                if ( cpage > 1 ) {
                    spage.append("<div style='text-align:center'><span>");
                    npage = cpage - 1;
                    npageurl = getContentURLFromPageIdxImp(chapter_url, npage);
                    spage.append("<a href='").append(npageurl).append("#weakapp'>")
                            .append("上一頁")
                            .append("</a>");
                    spage.append("</span></div>");
                }

                if ( spage.length() > 0 ) {
                    cacheFile.content = spage.toString() + "<hr/>";
                    cacheFile.content += tmp_str;
                    cacheFile.content += "<hr/>" + spage.toString();
                } else {
                    cacheFile.content = tmp_str;
                }
            } else {
                String next_url = "";
                boolean has_page ;

                // An empty href means the next URL has to come from a url_next: '...' entry in the
                // raw page body, which is prefixed with the mobile scheme and host. If that entry
                // is absent, there is no next page.
                if ( epage.absUrl("href").trim().length() == 0 ) {
                    p = Pattern.compile("url_next\\s*:\\s*'([^']+)'");
                    m = p.matcher(body);
                    if ( m.find() ) {
                        next_url = SCHEME + "://" + M_HOST + "/" + m.group(1);
                        has_page = true;
                    } else {
                        has_page = false;
                    }
                } else {
                    next_url = epage.absUrl("href");

                    // A real href counts as a next page only if it has the digits_digits paging
                    // form: ".../3456_2.html" qualifies, while a link to the next chapter
                    // ".../3457.html" does not.
                    p = Pattern.compile("\\d+_\\d+");
                    has_page = p.matcher(next_url).find();
                }

                if ( has_page || cpage > 1 ) {
                    spage.append("<div style='text-align:center'><span>");
                }

                if ( cpage > 1 ) {
                    npage = cpage - 1;
                    npageurl = getContentURLFromPageIdxImp(chapter_url, npage);
                    spage.append("<a href='").append(npageurl).append("#weakapp'>")
                            .append("上一頁")
                            .append("</a>");
                    spage.append("&nbsp;&nbsp;&nbsp;&nbsp;");
                }

                if ( has_page ) {
                    spage.append("<a href='").append(next_url).append("#weakapp'>")
                            .append("下一頁")
                            .append("</a>");
                    // nextPageURL is set only when a next page within the same chapter exists.
                    cacheFile.nextPageURL = next_url;
                }

                if ( has_page || cpage > 1 ) {
                    spage.append("</span></div>");
                }

                // When there is neither a previous nor a next page, the plain text cached above is
                // kept unchanged.
                if ( spage.length() > 0 ) {
                    cacheFile.content = spage.toString() + "<hr/>";
                    cacheFile.content += tmp_str;
                    cacheFile.content += "<hr/>" + spage.toString();
                }
            }
        } catch (NumberFormatException e) {
            r.err = true;
            r.errmsg = e.toString();
        }

        return;
    }

    @Override
    protected boolean contentHasPagesImp(String host) {
        // Pages are reported for every host.
        return true;
    }
}

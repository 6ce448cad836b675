/*
 * Adapts one novel site to the offline-site framework by scraping its pages with Jsoup. Book and
 * catalog pages come from the desktop host, while intro, chapter text and search go through the
 * mobile host. Search paging spans three methods. processSearchResults packs the next page number
 * and list id into a synthetic URL. getMoreSearchResultResp unpacks that URL into an AJAX POST.
 * processMoreSearchResults reads the JSON reply and rebuilds the same kind of URL from the
 * request's referer and posted id. These three must agree on the "&page=N&id=M" suffix format.
 */
package tw.mivetra.novelpluginsv2.sites.offline;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import tw.mivetra.chineseutils.LangUtils;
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

public class Kujiang extends OfflineSite {

    /**
     * Desktop host, used for canonical book URLs, the test URL and the catalog pages.
     */
    private static final String HOST = "www.kujiang.com";
    /**
     * Mobile host, used for intro pages, chapter content, the search page and the AJAX search
     * endpoint.
     */
    private static final String M_HOST = "m.kujiang.com";
    private static final String SCHEME = "https";

    public Kujiang(Context ctxt, NetClient client) {
        super(ctxt, client);
    }

    @Override
    protected String getNovelHostImp() {
        return HOST;
    }

    @Override
    protected String getNovelSiteNameImp() {
        return "酷匠網";
    }


    @Override
    public String getEncoding() {
        // Also passed to URLEncoder.encode when building the search keyword, so it must be a
        // charset name Java accepts.
        return "utf8";
    }

    @Override
    public String getNovelIdImp(String url) {
        // For a book URL whose path is /book/71667 this yields "71667"; any trailing segment after
        // the id would be returned instead.
        return Uri.parse(url).getLastPathSegment();
    }

    @Override
    protected String getTestURL() {
        return updateToNewURL("https://www.kujiang.com/book/71667", SCHEME, HOST);
    }

    @Override
    protected String useragentImp() {
        return desktop_useragent();
    }

    @Override
    protected void getNovelNameImp(Document doc, NetResponse res, boolean getChapters, GetNovelNameResult gnnr) {
        Element e;
        // The catalog page and the book page show the title under different markup, so the flag
        // picks the selector; if nothing matches, gnnr.name stays unchanged.
        if (getChapters) {
            e = doc.select("div.kjtitle > a").first();
        } else {
            e = doc.select("h2.book_title").first();
        }
        if (e != null) {
            gnnr.name = e.text();
        }
    }

    @Override
    public String getNovelURLImp(String novelurl) {
        Uri uri = Uri.parse(novelurl);
        List<String> paths = uri.getPathSegments();
        // A path of /book/71667/catalog has segments [book, 71667, catalog], which passes both
        // checks and maps to the desktop book URL. A non-numeric second segment or a different
        // first segment gives null.
        return paths.size() >= 2 && paths.get(0).equalsIgnoreCase("book")
                && ToolUtil.isDigitsOnly(paths.get(1)) ? "https://www.kujiang.com/book/" + paths.get(1) : null;
    }

    @Override
    public String getCoverUrl(String url, boolean list) {
        // No cover URL is derived for either list or detail views.
        return null;
    }

    @Override
    protected String getIntroUrlImp(String novelurl) {
        return updateHost(novelurl, M_HOST);
    }

    @Override
    protected void parseNovelList(String reqURL, Document doc, NetResponse res, NovelListLoadResult r) {
        Elements els = doc.select("ul.kjlist-book");
        // The first matching list is always dropped, so one or zero matches yields no novels at
        // all.
        if (els.size() > 1) {
            els.remove(0);

            for (Element el : els) {
                // child(5) is read below, so rows with fewer than six children are skipped rather
                // than throwing.
                if (el.children().size() >= 6) {
                    Element c = el.child(1).select("a").first();
                    if (c != null) {
                        Novel item = new Novel(this);
                        item.name = c.text();
                        item.url = c.absUrl("href");
                        item.intro = el.child(2).text();
                        item.author = el.child(3).text();
                        item.update = el.child(5).text();
                        r.novels.add(item);
                    }
                }
            }

            // The next-page link is looked up only when more than one novel was parsed, so a
            // single-result page ends paging.
            if (r.novels.size() > 1) {
                Element c = doc.select("p.pagination > a:contains(后页)").first();
                if (c != null) {
                    r.nextpageurl = c.absUrl("href");
                }
            }
        }
    }

    @Override
    protected String getChaptersUrlImp(String url) {
        // Assumes the canonical form without a trailing slash, as produced by getNovelURLImp.
        return url + "/catalog";
    }

    @Override
    protected void parseChapters(Document doc, String reqURL, NetResponse res, String novelname, List<Chapter> chapters,
                                 ChaptersLoadResult r) {
        // Each dl is one group in the catalog. Its dt > span text becomes a heading Chapter with
        // no url assigned, and the linked entries after it carry the real chapter URLs.
        Elements els = doc.select("ul.kjlist > li > dl");
        if (!els.isEmpty()) {
            Chapter chapter;
            for (Element el : els) {
                Element c = el.select("dt > span").first();
                if (c != null) {
                    chapter = new Chapter();
                    chapter.name = c.text();
                    chapters.add(chapter);
                }
                Elements vs = el.select("li > a");
                for (Element v : vs) {
                    chapter = new Chapter();
                    chapter.name = v.text();
                    chapter.url = v.absUrl("href");

                    chapters.add(chapter);
                }
            }
        }
    }

    @Override
    protected String getContentUrlImp(String url, boolean get_content) {
        // Chapter text is always fetched from the mobile host, whatever host the chapter URL had.
        url = updateHost(url, M_HOST);
        return url;
    }

    @Override
    protected void cacheContent(String url, String chapter_url, NetResponse res, boolean cache_imgs, boolean download,
                                boolean checkFloors, ContentCacheFile cacheFile, String folder, ContentLoadResult r)
            throws IOException {
        // The actual request URL is the base, so absUrl calls inside handleImages resolve relative
        // image paths.
        Document doc = Jsoup.parse(res.body(), res.actualReqURL());
        Element b = doc.select("div.content").first();
        if (b == null) {
            b = doc.select("article#readArticle").first();
        }
        // If neither content container exists, the result is flagged unexpected and
        // cacheFile.content is left unset.
        if (b == null) {
            r.unexpected = true;
        } else {
            // Spans are removed before cleanHtml and image handling, so their text never reaches
            // the cached content.
            b.select("span").remove();
            cleanHtml(b, false);
            handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);

            // strip line breaks from the content html
            Matcher m = Pattern.compile("[\r\n]").matcher("");
            cacheFile.content = m.reset(b.html()).replaceAll("");
        }
    }

    @Override
    protected void searchNovelsImp(int type, String catId, String search, boolean allsites, SearchNovelsResult r)
            throws IOException {

        String nsearch = search;
        // Only a cross-site search converts the query through LangUtils against
        // web_encoding_big5(); a single-site search sends it as typed.
        if (allsites) {
            nsearch = LangUtils.getInstance(getContext()).convert(search, web_encoding_big5());
        }

        String nurl = "https://" + M_HOST + "/m/search?keyword=" + URLEncoder.encode(nsearch,
                getEncoding());
        NetResponse res = getNetResponse(new MyRequest.Builder().url(nurl).referer("https://" + M_HOST + "/")
                .build());
        // On failure the message combines status text and code, for example "Not Found (404)".
        if (!res.isSuccessful()) {
            r.err = true;
            r.errmsg = res.message() + " (" + res.code() + ")";
        } else {
            processSearchResults(res, r);
        }
    }

    @Override
    protected void processSearchResults(NetResponse res, SearchNovelsResult r) {
        Document doc = Jsoup.parse(res.body(), res.actualReqURL());
        // Each a.kj_ph_box is one result card; cards without a p.kjtitle are skipped entirely.
        Elements els = doc.select("a.kj_ph_box");
        if (!els.isEmpty()) {
            for (Element el : els) {
                Element c = el.select("p.kjtitle").first();
                if (c != null) {
                    Novel item = new Novel(Kujiang.this);
                    // ownText keeps only the title's own text, leaving out text of nested elements
                    // inside the paragraph.
                    item.name = c.ownText();
                    item.url = el.absUrl("href");

                    c = el.select("p > em").first();
                    if (c != null) {
                        item.category = c.text();
                    }
                    c = el.select("p.overhide:contains(更新：)").first();
                    if (c != null) {
                        item.intro = c.ownText();
                    }

                    c = el.select("p > span:contains(作者：)").first();
                    if (c != null) {
                        // The "作者：" label is stripped so only the name remains.
                        item.author = c.text().replace("作者：", "");
                    }
                    c = el.select("img").first();
                    if (c != null) {
                        item.cover = c.absUrl("src");
                    }

                    r.novels.add(item);
                }
            }

            // With data-next-page "2" and data-id "5", the next URL becomes the actual request URL
            // plus "&page=2&id=5". A non-integer page value leaves nextpageurl unset.
            if (r.novels.size() > 1) {
                Element c = doc.select("div#search_list").first();
                if (c != null) {
                    String sp = c.attr("data-next-page");
                    String id = c.attr("data-id");
                    try {
                        int np = Integer.parseInt(sp);
                        r.nextpageurl = res.actualReqURL() + "&page=" + np + "&id=" + id;
                    } catch (NumberFormatException ignore) {
                    }
                }
            }
        }
    }

    @Override
    protected NetResponse getMoreSearchResultResp(String url) throws IOException {
        // Reverses the suffix added by processSearchResults and processMoreSearchResults, reading
        // page, id and keyword back out of the query string.
        Uri uri = Uri.parse(url);

        String page = uri.getQueryParameter("page");
        String id = uri.getQueryParameter("id");
        String keyword = uri.getQueryParameter("keyword");

        // Removing the page and id parts recovers the original search URL, which is sent as the
        // referer. Only numeric values match these patterns.
        String ourl = url.replaceAll("&page=\\d+", "");
        ourl = ourl.replaceAll("&id=\\d+", "");

        // The AJAX endpoint takes the three values as a form POST and expects the XMLHttpRequest
        // header.
        return getNetResponse(new MyRequest.Builder().url("https://" + M_HOST + "/ajax/ajax_es_more_search")
                .post(new KeyValue("page", page), new KeyValue("id", id),
                        new KeyValue("keyword", keyword))
                .header("x-requested-with", "XMLHttpRequest")
                .referer(ourl)
                .build());
    }

    @Override
    protected void processMoreSearchResults(NetResponse res, SearchNovelsResult r) {

        try {
            JSONObject o = new JSONObject(res.body());
            if (o.has("code")) {
                int code = o.getInt("code");
                // Only code 0 with an html field is parsed; any other shape falls through to the
                // unexpected flag below.
                if (code == 0 && o.has("html")) {
                    String s = o.getString("html");
                    Document doc = Jsoup.parse(s, res.actualReqURL());
                    Elements els = doc.select("a.kj_ph_box");
                    if (els.isEmpty()) {
                        // An empty html fragment ends paging quietly, with no error, no unexpected
                        // flag and no next page.
                        return;
                    }

                    Novel item;
                    Element c;
                    for (Element el : els) {
                        c = el.select("p.kjtitle").first();
                        if (c != null) {
                            item = new Novel(Kujiang.this);
                            item.name = c.ownText();
                            item.url = el.absUrl("href");

                            c = el.select("p > em").first();
                            if (c != null) {
                                item.category = c.text();
                            }
                            c = el.select("p.overhide:contains(更新：)").first();
                            if (c != null) {
                                item.intro = c.ownText();
                            }

                            c = el.select("p > span:contains(作者：)").first();
                            if (c != null) {
                                item.author = c.text().replace("作者：", "");
                            }
                            c = el.select("img").first();
                            if (c != null) {
                                item.cover = c.absUrl("src");
                            }

                            r.novels.add(item);
                        }
                    }

                    // The next URL is rebuilt from the POST request itself. With referer
                    // "/m/search?keyword=x", next_page 3 and posted id 5, it becomes
                    // "/m/search?keyword=x&page=3&id=5", which getMoreSearchResultResp decodes
                    // again.
                    if (r.novels.size() > 1 && o.has("next_page")) {
                        MyRequest req = res.request();
                        List<KeyValue> vals = req.kvals();
                        int np = o.getInt("next_page");
                        String referer = req.referer();
                        String id = null;
                        for (KeyValue kv : vals) {
                            if (kv.getKey().equalsIgnoreCase("id")) {
                                id = kv.getValue();
                            }
                        }
                        // Without a posted id no next page is offered.
                        if (id != null) {
                            r.nextpageurl = referer + "&page=" + np + "&id=" + id;
                        }
                    }
                    return;
                }
            }
            // Reached when the JSON lacks code, has a non-zero code, or lacks html.
            r.unexpected = true;
        } catch (JSONException e) {
            r.err = true;
            r.errmsg = e.toString();
        }
    }

    @Override
    protected boolean canSearchBothImp() {
        return true;
    }

}

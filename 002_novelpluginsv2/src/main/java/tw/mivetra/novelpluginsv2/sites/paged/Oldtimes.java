/*
 * Scrapes one paged-chapter novel site for novel lists, search results, chapter lists and chapter
 * text, using the jsoup parser. Novel, chapter and content URLs are rewritten to HOST before
 * fetching. A chapter can span several pages named like N.html, N_2.html, N_3.html.
 * getContentURLPageIdxImp and getContentURLFromPageIdxImp convert between such a URL and its page
 * number, and cacheContent uses both to build a page selector and to remember the next page's URL
 * in the cache file. Search first fetches the site's search form, then posts its fields back with
 * the query filled in.
 */
package tw.mivetra.novelpluginsv2.sites.paged;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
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

public class Oldtimes extends PagedSite {

    /**
     * Every URL this class fetches or builds points at this host, while getNovelHostImp reports a
     * different host name.
     */
    private static final String HOST = "www.lanrenyuhai.com";
    private static final String SCHEME = "http";

    public Oldtimes(Context ctxt, NetClient client) {
        super(ctxt, client);
    }

    @Override
    protected String getNovelHostImp() {
        return "www.oldtimes.cc";
    }

    @Override
    protected String getNovelSiteNameImp() {
        return "舊時光文學";
    }

    /**
     * Leaves gnnr.name untouched when the page has no h1.booktitle, so callers keep whatever
     * default it already held.
     */
    @Override
    protected void getNovelNameImp(Document doc, NetResponse res,
            boolean getChapters, GetNovelNameResult gnnr) {
        Element e;
        e = doc.select("h1.booktitle").first();
        if (e != null) {
            gnnr.name = e.text();
        }
    }

    @Override
    public String getNovelURLImp(String novelurl) {
        String aid = null;

        Uri uri = Uri.parse(novelurl);
        List<String> paths = uri.getPathSegments();
        if (paths.size() >= 2 && paths.get(0).equalsIgnoreCase("go")) {
            aid = paths.get(1);
        }
        return aid == null ? null : "http://" + HOST + "/go/" + aid + "/";
    }

    @Override
    public String getCoverUrl(String url, boolean list) {
        // The id is the second path segment, and ToolUtil.getImgId turns it into the directory
        // segment placed before it in the image path.
        String aid = getNovelIdImp(url);
        String imgid = ToolUtil.getImgId(aid);
        return "http://" + HOST + "/files/article/image/" + imgid + "/" + aid + "/" + aid + "s.jpg";
    }

    /**
     * Each div.bookbox with a title link becomes one Novel; boxes without div.bookinfo or an h4
     * link are skipped.
     */
    @Override
    protected void parseNovelList(String reqURL, Document doc,
            NetResponse res, NovelListLoadResult r) {
        Element c, d;
        Elements els = doc.select("div.content > div.bookbox");
        if (!els.isEmpty()) {
            for (Element el : els) {
                c = el.select("div.bookinfo").first();
                if (c != null) {
                    d = c.select("h4 > a").first();
                    if (d != null) {
                        Novel item = new Novel(this);
                        item.name = d.text();
                        item.url = d.absUrl("href");

                        d = c.select("div.author").first();
                        if (d != null) {
                            item.author = d.text().replace("作者：", "");
                        }

                        d = c.select("div.update").first();
                        if (d != null) {
                            // ownText leaves out text inside child elements; when what remains is
                            // blank, the category text is used as the intro instead.
                            item.intro = d.ownText();
                            if (item.intro.trim().length() == 0) {
                                d = c.select("div.cat").first();
                                if (d != null) {
                                    item.intro = d.text();
                                }
                            }
                        }

                        r.novels.add(item);
                    }
                }
            }

            // The next page link is looked up only when more than one novel was parsed. It prefers
            // the a.next anchor, otherwise the last pager anchor, unless that anchor's text is
            // "1", which would lead back to the first page.
            if (r.novels.size() > 1) {
                c = doc.select("ul#pagelink > li > a.next").first();
                if (c == null) {
                    c = doc.select("ul#pagelink > li > a").last();
                }
                if (c != null) {
                    if (!c.text().trim().equals("1")) {
                        r.nextpageurl = c.absUrl("href");
                    }
                }
            }
        }

    }

    @Override
    protected String getChaptersUrlImp(String url) {
        return updateHost(url, HOST);
    }

    /**
     * Walks the children of the chapter list in order. A dt child becomes a header Chapter with a
     * name but no URL; any other child adds its first anchor as a chapter, and children without an
     * anchor are dropped.
     */
    @Override
    protected void parseChapters(Document doc, String reqURL, NetResponse res,
            String novelname, List<Chapter> chapters, ChaptersLoadResult r) {
        Element b, c;
        b = doc.select("dl.chapterlist > div#list-chapterAll").first();
        if (b != null) {
            Chapter chapter;
            Elements els = b.children();
            if (!els.isEmpty()) {

                Uri uri = Uri.parse(reqURL);
                String host = uri.getHost();
                String scheme = uri.getScheme();

                for (Element el : els) {
                    // Tests the tag by the start of its serialized HTML, so only dt elements are
                    // treated as headers.
                    if (el.outerHtml().startsWith("<dt")) {
                        chapter = new Chapter();
                        chapter.name = el.text();
                        chapters.add(chapter);
                        continue;
                    }

                    c = el.select("a").first();
                    if (c != null) {
                        chapter = new Chapter();
                        chapter.name = c.text();
                        chapter.url = c.absUrl("href");
                        chapters.add(chapter);
                    }
                }
            }
        }
    }

    /**
     * Reads the number after the underscore in the last path segment: "6605070_4.html" gives 4,
     * while "6605070.html" has no match and gives page 1.
     */
    @Override
    protected int getContentURLPageIdxImp(String url) {
        Uri uri = Uri.parse(url);

        Pattern p = Pattern.compile("\\d+_(\\d+)");
        Matcher m = p.matcher(uri.getLastPathSegment());
        return m.find() ? Integer.parseInt(m.group(1)) : 1;
    }

    /**
     * A pageIdx of -1 returns the chapter URL itself with only the host updated. Any other index
     * starts from the first-page URL. Page 1 keeps it as is; other pages put "_N" before ".html".
     * For example, ".../6605070_4.html" with pageIdx 2 becomes ".../6605070.html" and then
     * ".../6605070_2.html".
     */
    @Override
    protected String getContentURLFromPageIdxImp(String url, int pageIdx) {
        String nurl;

        if (pageIdx == -1) {
            nurl = getContentUrlImp(url, true);
        } else {
            nurl = getContentURLWithoutPageIdxImp(url);
            if (pageIdx != 1) {
                nurl = nurl.replace(".html", "_" + pageIdx + ".html");
            }
        }

        return nurl;
    }

    @Override
    protected String getContentURLWithoutPageIdxImp(String url) {
        // Only the first "_digits.html" is turned back into ".html", giving the URL of page 1.
        return getContentUrlImp(url, true).replaceFirst("_\\d+\\.html",".html");
    }

    @Override
    protected String getContentUrlImp(String url, boolean get_content) {
        return updateHost(url, HOST);
    }

    @Override
    protected void cacheContent(String url, String chapter_url,
            NetResponse res, boolean cache_imgs, boolean download,
            boolean checkFloors, ContentCacheFile cacheFile,
            String folder, ContentLoadResult r) throws IOException {
        Element e, b;
        Matcher m;
        Pattern p;

        // The actual request URL is the base URI, so absUrl and image handling resolve relative
        // links against the page really loaded.
        Document doc = Jsoup.parse(res.body(), res.actualReqURL());

        b = doc.select("div.readcontent").first();
        // Without the content block the page is not a chapter page; nothing is written to
        // cacheFile.
        if (b == null) {
            r.unexpected = true;
            return;
        }

        int pageIdx = getContentURLPageIdxImp(chapter_url);

        // Matches single CR or LF characters; it is used later to strip all line breaks from the
        // content HTML.
        p = Pattern.compile("\r|\n");
        m = p.matcher("");

        int chapterMaxPageIdx = 1;
        StringBuilder page_str = new StringBuilder();
        String all = "";
        boolean morepage = false;

        // The small tag under the heading holds "current/total"; for example, "2/5" gives tpage 5.
        // With no such tag the chapter counts as a single page.
        e = doc.select("h1 > small").first();
        if (e != null) {

            Pattern p2 = Pattern.compile("\\d+/(\\d+)");
            Matcher m2 = p2.matcher(e.text().trim());
            if (m2.find()) {
                int tpage = Integer.parseInt(m2.group(1));
                chapterMaxPageIdx = tpage;

                if (tpage > 1) {
                    /* becomes false once the current page is passed, so the following page gets remembered */
                    boolean skip = true;
                    morepage = true;

                    // The preference chooses between a row of numbered links and a drop-down
                    // select; both list every page, marking the current page without a link.
                    if (PrefsUtils.isPagedChapterList(getContext(), isApp124Up())) {
                        String sclass;
                        if (isApp124Up()) {
                            sclass = " class='novel' ";
                        } else {
                            sclass = " ";
                        }
                        /*
                         * use the style text-align:center to align the page selection to center while the classname novel here means don't change color/backgroud of this part, so the night/light mode will follow.
                         */
                        page_str.append("<div").append(sclass).append("style='text-align:center'><span>");
                        // With pageIdx 2 of 5: pages 1, 3, 4 and 5 become links. Page 2 sets skip
                        // to false, so page 3, the first link after it, is saved as nextPageURL
                        // and skip turns true again. On the last page no later link exists, so
                        // nextPageURL is not set here.
                        for (int i = 0; i < tpage; i++) {
                            if (i + 1 == pageIdx) {
                                page_str.append(String.format(Locale.US, "%02d", i + 1));
                                skip = false;
                            } else {
                                page_str.append("<a href='").
                                        append(getContentURLFromPageIdxImp(chapter_url, i + 1)).
                                        append("#weakapp'>").
                                        append(String.format(Locale.US, "%02d", i + 1)).
                                        append("</a>");
                                if (!skip) {
                                    /*
                                     * just remember the next page url. we'll load it in next load
                                     */
                                    cacheFile.nextPageURL = getContentURLFromPageIdxImp(chapter_url, i + 1);
                                    skip = true;
                                }

                            }
                            // A line break follows every sixth number; the other numbers are
                            // separated by spaces, with none after the last.
                            if (((i + 1) % 6) == 0) {
                                page_str.append("<br/>");
                            } else if (i != tpage - 1) {
                                page_str.append("&nbsp;&nbsp;&nbsp;&nbsp;");
                            }
                        }

                        page_str.append("</span></div>");

                    } else {
                        page_str.append("<div class='novel selectpage'>");
                        page_str.append(getPagePrefix()).append("<select onchange=\"javascript:weakapp_go_url(this.value);\">");
                        // Same pass as the link row above. The option for the current page has no
                        // value, and choosing any other option calls weakapp_go_url with that
                        // page's URL.
                        for (int i = 0; i < tpage; i++) {
                            if (i + 1 == pageIdx) {
                                page_str.append("<option selected='selected'>").append(i + 1).append("</option>");
                                skip = false;
                            } else {
                                String nurl = getContentURLFromPageIdxImp(chapter_url, i + 1) + "#weakapp";
                                /*
                                 * for example:
                                 * <option value='http://www.lanrenyuhai.com/go/4054/6605070_4.html#weakapp'>4</option>
                                 */
                                page_str.append("<option value='").append(nurl).append("'>").append(i + 1).append("</option>");
                                if (!skip) {
                                    cacheFile.nextPageURL = getContentURLFromPageIdxImp(chapter_url, i + 1);
                                    skip = true;
                                }
                            }
                        }
                        page_str.append("</select>").append(getPageSuffix()).append("</div>");
                    }

                    // Apps at version 124 or newer get the selector separately in page_body. Older
                    // apps get it placed inside the content, above the text and again below it.
                    if (isApp124Up()) {
                        cacheFile.page_body = page_str.toString();
                    } else {
                        all += page_str + "<hr/>";
                    }
                }
            }
        }

        // Non-story blocks are removed before cleanHtml and handleImages, so their markup and
        // images never reach the cache.
        b.select("div.kongwen").remove();
        b.select("div.readmiddle").remove();
        b.select("p.text-danger").remove();
        cleanHtml(b, false);
        handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);

        // The find call has no effect on the result, since replaceAll resets the matcher; all CR
        // and LF characters are removed from the content HTML.
        m.reset(b.html()).find();
        all += m.replaceAll("");

        if (!isApp124Up()) {
            if (morepage) {
                all += "<hr/>" + page_str;/*page selection also at the bottom for pre-124 versions*/
            }
        }
        // chapterMaxPageIdx stays 1 unless the page marker gave a total.
        cacheFile.content = all.replace("-->>", "");
        cacheFile.chapterMaxPageIdx = chapterMaxPageIdx;
    }

    /**
     * Returns the second path segment, for example "4351" from "/go/4351/"; a path with fewer than
     * two segments throws IndexOutOfBoundsException.
     */
    @Override
    public String getNovelIdImp(String url) {
        Uri uri = Uri.parse(url);
        List<String> paths = uri.getPathSegments();
        return paths.get(1);
    }

    @Override
    protected void searchNovelsImp(int type, String catId, String search,
            boolean allsites, SearchNovelsResult r) throws IOException {

        String nurl = "http://www.lanrenyuhai.com/modules/article/search.php";

        MyRequest req = new MyRequest.Builder().
                url(nurl).
                referer("http://www.lanrenyuhai.com").build();

        // The first request only fetches the search form so its field names and hidden values can
        // be posted back.
        NetResponse res = getNetResponse(req);
        if (!res.isSuccessful()) {
            r.err = true;
            r.errmsg = res.message() + " (" + res.code() + ")";
            return;
        }

        Document doc = Jsoup.parse(res.body(), res.actualReqURL());
        Element e = doc.select("form[name=articlesearch]").first();
        if (e == null) {
            r.unexpected = true;
            return;
        }

        String nsearch = search;
        // For searches across all sites, the query text is first converted with LangUtils
        // according to web_encoding_big5().
        if (allsites) {
            nsearch = LangUtils.getInstance(getContext()).convert(search, web_encoding_big5());
        }

        Elements inputs = e.select("input");
        Elements buttons = e.select("button");

        List<KeyValue> kvs = new ArrayList<>();
        // Buttons are sent as name and text. Every input follows: text inputs carry the query, and
        // all other inputs, including those without a type attribute, keep their own value.
        for (Element b : buttons) {
            kvs.add(new KeyValue(b.attr("name"), b.text()));
        }
        for (Element b : inputs) {
            if (b.attr("type").equalsIgnoreCase("text")) {
                kvs.add(new KeyValue(b.attr("name"), nsearch));
            } else {
                kvs.add(new KeyValue(b.attr("name"), b.attr("value")));
            }
        }

        req = new MyRequest.Builder().
                url(nurl).
                referer("http://www.lanrenyuhai.com").
                post(kvs).build();

        res = getNetResponse(req);
        if (!res.isSuccessful()) {
            r.err = true;
            r.errmsg = res.message() + " (" + res.code() + ")";
            return;
        }

        processSearchResults(res,r);
    }

    /**
     * Handles both a result list and a page with no result boxes. In the second case the page is
     * either an error page or treated as a single novel's page.
     */
    @Override
    protected void processSearchResults(NetResponse res, SearchNovelsResult r) {
        String body = res.body();
        Document doc = Jsoup.parse(body, res.actualReqURL());
        Element c, d;

        Elements els = doc.select("div.content > div.bookbox");
        if (els.isEmpty()) {
            // The error text comes from the paragraph that contains the marker; if no such
            // paragraph is found, err is set but errmsg is left unchanged.
            if (body.contains("错误原因")) {
                Element e = doc.select("p:contains(错误原因)").first();
                r.err = true;
                if (e != null) {
                    r.errmsg = e.text();
                }
            } else {

                // With no list and no error marker, the page is read as one novel's own page. The
                // novel is added only if getNovelName finds a name, and its URL is the URL
                // actually loaded.
                String name = getNovelName(doc, res);
                if (name != null) {
                    Novel item = new Novel(this);
                    item.name = name;
                    item.url = res.actualReqURL();

                    c = doc.select("img.thumbnail").first();
                    if (c != null) {
                        item.cover = c.absUrl("src");
                    }
                    c = doc.select("p#bookIntro").first();
                    if (c != null) {
                        item.intro = c.ownText();
                    }
                    Elements as = doc.select("p.booktag > a.red");
                    // The first red tag link is taken as the author.
                    if (as.size()>=1){
                        item.author = as.get(0).text();
                    }

                    c = doc.select("p.booktime").first();
                    if (c != null) {
                        item.update = c.text().replace("更新时间：", "");
                    }

                    r.novels.add(item);
                }
            }

            return;
        }


        // Parses list entries and the next page link by the same rules as parseNovelList.
        for (Element el : els) {
            c = el.select("div.bookinfo").first();
            if (c != null) {
                d = c.select("h4 > a").first();
                if (d != null) {
                    Novel item = new Novel(this);
                    item.name = d.text();
                    item.url = d.absUrl("href");

                    d = c.select("div.author").first();
                    if (d != null) {
                        item.author = d.text().replace("作者：", "");
                    }

                    d = c.select("div.update").first();
                    if (d != null) {
                        item.intro = d.ownText();
                        if (item.intro.trim().length() == 0) {
                            d = c.select("div.cat").first();
                            if (d != null) {
                                item.intro = d.text();
                            }
                        }
                    }

                    r.novels.add(item);
                }
            }
        }

        if (r.novels.size() > 1) {
            c = doc.select("ul#pagelink > li > a.next").first();
            if (c == null) {
                c = doc.select("ul#pagelink > li > a").last();
            }
            if (c != null) {
                if (!c.text().trim().equals("1")) {
                    r.nextpageurl = c.absUrl("href");
                }
            }
        }
    }

    @Override
    protected boolean canSearchBothImp() {
        return true;
    }

    @Override
    public String getEncoding() {
        return "gbk";
    }

    @Override
    protected String getTestURL() {
        return "http://www.lanrenyuhai.com/go/4351/";
    }

    @Override
    protected String useragentImp() {
        return desktop_useragent();
    }

    @Override
    protected boolean needVerify(NetResponse res) {
        // The body text alone decides this; the status code is not checked.
        return res.body().contains("403 异常访问");
    }

	@Override
	protected boolean hasCookie() {
		return true;
	}

	@Override
	protected String cookieMap() {
		return "oldtimes_cookie";
	}
}

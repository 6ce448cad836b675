/*
 * Adapts one web novel site to the shared site framework: it builds canonical book, chapter and
 * cover URLs, parses book lists, search results and chapter indexes from the site's HTML, and
 * caches chapter text that can span several pages. AbsBasicSite calls the overridden hooks and
 * supplies networking, HTML cleaning, image handling and URL rewriting. Chapter caching runs in a
 * fixed order: cacheContent parses the page, checkPages builds a page navigation block and sets
 * the next-page and page-count fields, and then the cleaned text is stored. The page helpers
 * convert between page numbers and URLs of the form {id}.html and {id}_{n}.html.
 */
package tw.mivetra.novelpluginsv2.sites;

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

import tw.mivetra.chineseutils.LangUtils;
import tw.mivetra.novelpluginsv2.dao.Chapter;
import tw.mivetra.novelpluginsv2.dao.ChaptersLoadResult;
import tw.mivetra.novelpluginsv2.dao.ContentCacheFile;
import tw.mivetra.novelpluginsv2.dao.ContentLoadResult;
import tw.mivetra.novelpluginsv2.dao.Novel;
import tw.mivetra.novelpluginsv2.dao.NovelListLoadResult;
import tw.mivetra.novelpluginsv2.dao.SearchNovelsResult;
import tw.mivetra.novelpluginsv2.net.KeyValue;
import tw.mivetra.novelpluginsv2.net.MyRequest;
import tw.mivetra.novelpluginsv2.net.NetClient;
import tw.mivetra.novelpluginsv2.net.NetResponse;

/**
 * A site implementation
 */
class A23qb extends AbsBasicSite {

    /**
     * Host and scheme used to rebuild book, chapter, content, cover and search URLs, whatever host
     * the input URL carried.
     */
    private static final String HOST = "www.23qb.net";
    private static final String SCHEME = "https";

    private static final String SEARCH_URL = SCHEME + "://" + HOST + "/search.php";

    A23qb(Context ctxt, NetClient client) {
        super(ctxt, client);
    }

    @Override
    protected String getNovelHostImp() {
        // Returns a different host from HOST; the code for URL building elsewhere in this class
        // uses HOST instead.
        return "www.23qb.com";
    }

    @Override
    protected String getNovelSiteNameImp() {
        return "鉛筆小說網";
    }

    @Override
    protected String getNovelNameImp(Document doc, NetResponse res, boolean getChapters) {
        // Only the first matching title heading is read; a page without one yields null, and
        // processSearchResults uses that null to tell a book page from other pages.
        Element e = doc.select("div.d_title > h1").first();
        return e == null ? null : e.text().trim();
    }

    @Override
    public String getNovelURLImp(String novelurl) {
        // A path such as /book/5909/whatever becomes the canonical book root /book/5909/ on HOST.
        // The first segment is compared without regard to case, and any path with fewer than two
        // segments gives null.
        Uri uri = Uri.parse(novelurl);
        List<String> paths = uri.getPathSegments();
        return (paths.size() < 2 || !paths.get(0).equalsIgnoreCase("book")) ? null :
                SCHEME + "://" + HOST + "/book/" + paths.get(1) + "/";
    }

    @Override
    public String getCoverUrl(String url, boolean list) {
        // image folder is the novel id without its last three digits, or 0 for ids of up to three digits
        String aid = getNovelIdImp(url);
        // Example: id "5909" drops its last three digits to give folder "5", so the path is
        // /files/article/image/5/5909/5909s.jpg, while id "123" gives folder "0".
        String imgid = "0";
        if (aid.length() > 3)
            imgid = aid.substring(0, aid.length() - 3);

        return SCHEME + "://" + HOST + "/files/article/image/" + imgid + "/" + aid + "/" + aid + "s.jpg";
    }

    @Override
    protected void parseNovelList(String reqURL, Document doc, NetResponse res, NovelListLoadResult r) {
        // Each dl entry is one book. An entry without a title link is skipped, and every other
        // field stays unset when its element is missing.
        Elements els = doc.select("div#sitebox > dl");
        if (!els.isEmpty()) {
            for (Element el : els) {
                Element c = el.select("h3 > a").first();
                if (c == null)
                    continue;

                Novel item = new Novel(this);
                item.name = c.text().trim();
                item.url = c.absUrl("href");

                c = el.select("h3 > span").first();
                if (c != null)
                    item.update = c.text().trim();

                c = el.select("dd.book_other > span").first();
                if (c != null)
                    item.category = c.text().trim();

                c = el.select("dd.book_des").first();
                if (c != null)
                    item.intro = c.text().trim();

                c = el.select("dt > a > img").first();
                // The cover comes from the raw _src attribute, not src, and absUrl is not applied,
                // so a relative value stays relative.
                if (c != null)
                    item.cover = c.attr("_src");

                r.novels.add(item);
            }

            // A next page is set only when more than one book was parsed and the last pager link
            // resolves to a URL other than the requested one. On the final page that link points
            // back to the current URL, so no next page is set there.
            if (r.novels.size() > 1) {
                Element c = doc.select("div.pages > a").last();
                if (c != null && !c.absUrl("href").equals(reqURL))
                    r.nextpageurl = c.absUrl("href");
            }
        }
    }

    @Override
    protected String getChaptersUrlImp(String url) {
        return updateToNewURL(url, SCHEME, HOST);
    }

    @Override
    protected void parseChapters(Document doc, String reqURL, NetResponse res, String novelname, List<Chapter> chapters, ChaptersLoadResult r) {
        Elements els = doc.select("ul#chapterList > li > a");
        if (!els.isEmpty()) {
            // Each chapter link is rewritten onto the scheme and host of the index request, so
            // chapter URLs follow the host the index was actually loaded from.
            Uri uri = Uri.parse(reqURL);
            String scheme = uri.getScheme();
            String host = uri.getHost();

            for (Element el : els) {
                Chapter chapter = new Chapter();
                chapter.name = el.text().trim();
                chapter.url = updateToNewURL(el.absUrl("href"), scheme, host);
                chapters.add(chapter);
            }

        }
    }

    @Override
    protected String getContentUrlImp(String url) {
        return updateToNewURL(url, SCHEME, HOST);
    }

    @Override
    protected void cacheContent(final String url, final String chapter_url, NetResponse res, boolean cache_imgs, boolean download, boolean checkFloors, ContentCacheFile cacheFile, String folder, ContentLoadResult r) throws IOException {
        // Paired line breaks are merged before parsing so that paragraphs are not double spaced;
        // the same is done again on the serialized HTML below.
        String body = res.body().replaceAll("<br /><br />", "<br />");
        Document doc = Jsoup.parse(body, res.actualReqURL());

        Element b = doc.select("div#TextContent").first();
        if (b == null) {
            r.unexpected = true;
            return;
        }

        StringBuilder page = new StringBuilder();

        // The link with the "下一页" (next page) text is passed on only if it exists. checkPages
        // needs it only on page 1, to fetch the next page and read the page count there.
        Element c = doc.select("a:contains(下一页)").first();
        if (c != null)
            checkPages(doc, chapter_url, c, page, cacheFile, r);
        else
            checkPages(doc, chapter_url, null, page, cacheFile, r);

        // Returns when checkPages reported an error through r.hasErr(), before any content is
        // written to cacheFile.
        if (r.hasErr())
            return;


        String tmp_str = "";
        // When a navigation block was built, it is placed both above and below the chapter text,
        // separated by horizontal rules.
        if (page.length() > 0)
            tmp_str += page + "<hr/>";

        Matcher m;
        Pattern p = Pattern.compile("\r|\n");
        m = p.matcher("");

        // clean
        b.select("h1").remove();
        b.select("dt").remove();
        b.select("center").remove();
        cleanHtml(b, true);
        handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);


        m.reset(b.html()).find();
        // The pattern removes every CR and LF from the serialized HTML, then merged line breaks
        // are collapsed once more.
        tmp_str += m.replaceAll("").replace("<br/><br/>", "<br/>");

        if (page.length() > 0)
            tmp_str += "<hr/>" + page;

        cacheFile.content = tmp_str;
    }

    /**
     * Reads the total page count from an "x/y" pattern in the first div > h1 heading, builds
     * centred page links into page, and sets cacheFile.nextPageURL and
     * cacheFile.chapterMaxPageIdx. Failures set r.unexpected or r.err; an IOException is caught
     * and turned into r.err and r.errmsg.
     */
    private void checkPages(Document doc, String chapter_url, Element c, StringBuilder page, ContentCacheFile cacheFile, ContentLoadResult r) {
        int cpage = getContentURLPageIdxImp(chapter_url);
        try {

            // On page 1 a missing next link means a single-page chapter, so the method returns at
            // once. Otherwise the next page is fetched and its heading is read in place of the
            // current document's.
            if (cpage == 1) {
                if (c == null) {
                    r.chapterMaxPageIdx = 1;
                    return;
                }

                String url = c.absUrl("href");
                MyRequest.Builder builder = new MyRequest.Builder();
                builder.url(url);
                NetResponse res = getNetResponse(builder.build());
                if (!res.isSuccessful()) {
                    r.err = true;
                    r.errmsg = res.message() + " (" + res.code() + ")";
                    return;
                }

                doc = Jsoup.parse(res.body(), res.actualReqURL());
            }

            Element d = doc.select("div > h1").first();
            if (d == null) {
                r.unexpected = true;
                return;
            }

            // Example: heading text "Chapter 3 (2/4)" matches, and group 1 gives 4 as the total
            // page count.
            Pattern p = Pattern.compile("\\d+/(\\d+)");
            Matcher m = p.matcher(d.text());

            if (!m.find()) {
                r.unexpected = true;
                return;
            }

            int ipage = Integer.parseInt(m.group(1));
            page.append("<div style='text-align:center'><span>");
            boolean skip = true;
            // For cpage 2 of 4 the loop writes links 1, plain text 2, links 3 and 4. skip turns
            // false at the current page, so only the first page after it (page 3) becomes
            // nextPageURL; on the last page nothing is set.
            for (int i = 0; i < ipage; i++) {
                if (i + 1 == cpage) {
                    page.append(Integer.toString(cpage));
                    skip = false;
                } else {
                    page.append("<a href='").append(getContentURLFromPageIdxImp(chapter_url, i + 1)).append("#weakapp'>").append(i + 1).append("</a>");

                    if (!skip) {
                        cacheFile.nextPageURL = getContentURLFromPageIdxImp(chapter_url, i + 1);
                        skip = true;
                    }
                }

                // After every fifth entry a new block-level span starts, so the numbers wrap in
                // rows of five.
                if ((i + 1) % 5 == 0)
                    page.append("</span><span style= 'display:block'>");

                // Spacing goes between entries only, never after the last one.
                if (i != ipage - 1)
                    page.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
            }

            page.append("</span></div>");
            cacheFile.chapterMaxPageIdx = ipage;

        } catch (IOException e) {
            r.err = true;
            r.errmsg = e.toString();
        }
    }

    @Override
    protected boolean contentHasPagesImp() {
        return true;
    }

    @Override
    protected int getContentURLPageIdxImp(String url) {
        // last segment is {id}.html for the first page, {id}_{page}.html for later ones
        Uri uri = Uri.parse(url);

        // Example: last segment "678_3.html" gives 3, while "678.html" has no underscore part and
        // gives 1.
        Pattern p = Pattern.compile("\\d+_(\\d+)");
        Matcher m = p.matcher(uri.getLastPathSegment());

        return m.find() ? Integer.parseInt(m.group(1)) : 1;
    }

    @Override
    protected String getContentURLFromPageIdxImp(String url, int pageIdx) {
        // -1 returns the URL unchanged. Page 1 is the URL without any _n suffix. Any other n
        // inserts _n before .html, so page 3 of 678.html becomes 678_3.html.
        if (pageIdx == -1)
            return url;

        String nurl = getContentURLWithoutPageIdxImp(url);
        if (pageIdx == 1)
            return nurl;

        // String.replace changes every ".html" occurrence in the URL, not only the last one.
        return nurl.replace(".html", "_" + pageIdx + ".html");
    }

    @Override
    protected String getContentURLWithoutPageIdxImp(String url) {
        // Removes only the first _{digits}.html match, turning 678_3.html back into 678.html.
        return url.replaceFirst("_\\d+\\.html", ".html");
    }

    @Override
    public String getNovelIdImp(String url) {
        // book/{id}/ --> id
        return Uri.parse(url).getPathSegments().get(1);
    }

    @Override
    protected void searchNovelsImp(int type, String catId, String search, boolean allsites, SearchNovelsResult r) throws IOException {
        Context ctxt = getContext();
        String nsearch = search;
        // For searches across all sites, the query first goes through LangUtils conversion; a
        // search of this site alone sends the text unchanged.
        if (allsites)
            nsearch = LangUtils.getInstance(ctxt).convert(search, false);

        // The search is sent as a POST form with a single searchkey field.
        MyRequest req = new MyRequest.Builder()
                .url(SEARCH_URL)
                .post(
                        new KeyValue[]{
                                new KeyValue("searchkey", nsearch)
                        }
                ).build();

        NetResponse res = getNetResponse(req);
        if (!res.isSuccessful()) {
            r.err = true;
            r.errmsg = res.message() + " (" + res.code() + ")";
            return;
        }

        processSearchResults(res, r);
    }

    @Override
    protected void processSearchResults(NetResponse res, SearchNovelsResult r) {
        String body = res.body();
        // A verification page sets r.verify and stops before any parsing.
        if (needVerify(res)) {
            r.verify = true;
            return;
        }

        Document doc = Jsoup.parse(body, res.actualReqURL());

        Elements els = doc.select("div#sitebox > dl");

        // With no result list, the response may be a single book page. If it has a title, one
        // novel is built from the book page fields, with the URL that was finally loaded as its
        // address. Otherwise no results are added.
        if (els.isEmpty()) {
            String name = getNovelNameImp(doc, res, false);
            if (name != null) {
                Novel item = new Novel(this);
                item.name = name;
                item.url = res.actualReqURL();

                // cover
                Element c = doc.select("div#bookimg > img").first();
                if (c != null)
                    item.cover = c.absUrl("src");

                // description
                c = doc.select("div#bookintro > p").first();
                if (c != null)
                    item.intro = c.text();

                c = doc.select("span.p_author > a").first();
                if (c != null) {
                    item.author = c.text();
                }

                c = doc.select("ul > li#uptime > span").first();
                if (c != null) {
                    item.update = c.text();
                }

                r.novels.add(item);
            }

        } else {

            for (Element el : els) {
                Element c = el.select("h3 > a").first();
                if (c == null)
                    continue;

                Novel item = new Novel(this);
                item.name = c.text().trim();
                item.url = c.absUrl("href");

                c = el.select("h3 > span").first();
                if (c != null)
                    item.update = c.text().trim();

                c = el.select("dd.book_other > span").first();
                if (c != null)
                    item.category = c.text().trim();

                c = el.select("dd.book_des").first();
                if (c != null)
                    item.intro = c.text().trim();

                c = el.select("dt > a > img").first();
                if (c != null)
                    item.cover = c.attr("_src");

                r.novels.add(item);
            }

            // Search paging uses a different pager element than parseNovelList, and the next link
            // is read only when more than one result was parsed.
            if (r.novels.size() > 1) {
                Element c = doc.select("div.pagelink > a.next").first();
                if (c != null)
                    r.nextpageurl = c.absUrl("href");
            }
        }
    }

    @Override
    public String getEncoding() {
        // Reports GBK as the character set for this site.
        return "gbk";
    }

    @Override
    protected String getTestURL() {
        return "https://www.23qb.net/book/5909/";
    }

    @Override
    protected boolean hasCookie() {
        return true;
    }

    @Override
    public int getCookieType() {
        // The cookie type is a fixed code that the framework interprets; the code here does not
        // define its meaning.
        return 34;
    }

    @Override
    protected boolean needVerify(NetResponse res) {
        // Verification is detected only by this phrase in the response body.
        return res.body().contains("Javascript is required");
    }

}

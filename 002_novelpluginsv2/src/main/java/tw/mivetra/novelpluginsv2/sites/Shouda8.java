/*
 * Adapts one novel website to the AbsBasicSite framework. URL helpers turn book links into an
 * https desktop address, or move them to the mobile host for intro pages and search. Jsoup parsers
 * turn listing pages, chapter indexes, chapter bodies and search results into Novel and Chapter
 * records, which they write into the result objects passed in. The base class supplies the
 * fetching, host rewriting, HTML cleaning and image handling these methods call. Search posts a
 * form to the mobile host and parses the reply only when the final URL has a path.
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

public class Shouda8 extends AbsBasicSite {

    /**
     * SCHEME and HOST are what updateToNewURL rewrites book, chapter and content links to; M_HOST
     * is used for intro pages and search.
     */
    private static final String SCHEME = "https";
    private static final String HOST = "www.shouda88.com";
    private static final String M_HOST = "m.shouda88.com";

    public Shouda8(Context ctxt, NetClient client) {
        super(ctxt, client);
    }

    @Override
    protected String getNovelHostImp() {
        return "www.shouda8.com";
    }

    @Override
    protected String getNovelSiteNameImp() {
        return "手打吧小說網";
    }

    @Override
    public String getEncoding() {
        return "utf8";
    }

    @Override
    public String getNovelIdImp(String url) {
        return Uri.parse(url).getLastPathSegment();
    }

    @Override
    protected String getTestURL() {
        return updateToNewURL("https://www.shouda8.com/122117/", SCHEME, HOST);
    }

    @Override
    protected String getIntroUrlImp(String novelurl) {
        return updateHost(novelurl, M_HOST);
    }

    @Override
    protected void getNovelNameImp(Document doc, NetResponse res, boolean getChapters, GetNovelNameResult gnnr) {
        // ownText leaves out text held in child elements of the h1; when the heading is missing,
        // gnnr.name is left as it was.
        Element e = doc.select("div.bookname > h1").first();
        if(e != null) {
            gnnr.name = e.ownText();
        }
    }

    @Override
    public String getNovelURLImp(String novelurl) {
        Uri uri = Uri.parse(novelurl);
        List<String> paths = uri.getPathSegments();
        if(paths.size() >= 1) {
            String s = paths.get(0);
            if(ToolUtil.isDigitsOnly(s)) {
                return "https://" + HOST + "/" + s + "/";
            }
        }
        return null;
    }

    @Override
    protected void parseNovelList(String reqURL, Document doc, NetResponse res, NovelListLoadResult r) {
        Element c;

        // Each div#alistbox is one book entry; entries without a title link are skipped, and
        // author, intro and cover are filled only when their elements exist.
        Elements els = doc.select("div#alistbox");
        if(!els.isEmpty()) {
            for(Element el : els) {
                c = el.select("div.title > h2 > a").first();
                if(c != null) {
                    Novel item = new Novel(this);
                    item.name = c.text();
                    item.url = c.absUrl("href");

                    c = el.select("div.title > span").first();
                    if(c != null) {
                        // Strips the author label prefix from the span text, leaving only the
                        // name.
                        item.author = c.text().replace("作者：", "");
                    }

                    c = el.select("div.intro").first();
                    if(c != null) {
                        item.intro = c.text();
                    }

                    c = el.select("div.pic > a > img").first();
                    if(c != null) {
                        item.cover = c.absUrl("src");
                    }
                    r.novels.add(item);
                }
            }

            // Paging is looked up only when more than one book was parsed, so a page with a single
            // result never sets nextpageurl.
            if(r.novels.size() > 1) {
                c = doc.select("div.pagelink > a.next").first();
                // Without an explicit next link, the last pager link is used instead, unless its
                // text is "1", which would point back to the first page.
                if(c == null) {
                    c = doc.select("div.pagelink > a").last();
                }
                if(c != null && !c.text().trim().equals("1")) {
                    r.nextpageurl = c.absUrl("href");
                }
            }
        }
    }

    @Override
    protected String getChaptersUrlImp(String url) {
        return updateToNewURL(url, SCHEME, HOST);
    }

    @Override
    protected void parseChapters(Document doc, String reqURL, NetResponse res, String novelname, List<Chapter> chapters,
            ChaptersLoadResult r) {
        Element c;

        // Children of each dl are read in document order, so a volume heading lands just before
        // its chapters in the list.
        Elements els = doc.select("div > dl");
        if(!els.isEmpty()) {
            for(Element el : els) {
                Elements cs = el.children();
                for(Element c1 : cs) {
                    // A child whose markup starts with <dt becomes a heading Chapter with a name
                    // and no url, preferring its bold text; any other child adds a chapter only if
                    // it contains a link.
                    if(c1.outerHtml().startsWith("<dt")) {
                        Chapter chapter = new Chapter();
                        c = c1.select("b").first();
                        if(c == null) {
                            chapter.name = c1.text();
                        }
                        else {
                            chapter.name = c.text();
                        }
                        chapters.add(chapter);
                    }
                    else {
                        c = c1.select("a").first();
                        if(c != null) {
                            Chapter chapter = new Chapter();
                            chapter.name = c.text();
                            chapter.url = c.absUrl("href");
                            chapters.add(chapter);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getContentUrlImp(String url, boolean get_content) {
        return updateToNewURL(url, SCHEME, HOST);
    }

    @Override
    protected void cacheContent(String url, String chapter_url, NetResponse res, boolean cache_imgs, boolean download,
            boolean checkFloors, ContentCacheFile cacheFile, String folder, ContentLoadResult r) throws IOException {
        // The body is parsed with the actual request URL as base so relative links resolve; a page
        // without div#content sets r.unexpected and leaves cacheFile.content untouched.
        Element b = Jsoup.parse(res.body(), res.actualReqURL()).select("div#content").first();
        if(b == null) {
            r.unexpected = true;
        }
        else {
            Matcher m = Pattern.compile("\r|\n").matcher("");

            // Cleaning and image handling change b in place, so they must run before b.html() is
            // read below.
            cleanHtml(b, false);
            handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);
            // Line breaks are removed only when at least one is found; otherwise the HTML is used
            // unchanged.
            String tmp_str = m.reset(b.html()).find() ? m.replaceAll("") : b.html();
            // This runs after line breaks are gone because .* does not cross them, so the pattern
            // can now span the whole bookmark-reminder paragraph the site adds to chapters.
            tmp_str = tmp_str.replaceAll("<p>喜欢.*请大家收藏：\\(www.shouda8.com\\).*手打吧小说网更新速度最快。</p>", "");
            cacheFile.content = tmp_str;
        }
    }

    @Override
    protected void searchNovelsImp(int type, String catId, String search, boolean allsites, SearchNovelsResult r)
            throws IOException {
        String nsearch = search;
        // For an all-sites search, the query is first converted with LangUtils into the form named
        // by web_encoding_big5().
        if(allsites) {
            nsearch = LangUtils.getInstance(getContext()).convert(search, web_encoding_big5());
        }

        String nurl = updateToNewURL("https://" + M_HOST + "/search.html", SCHEME, M_HOST);
        // The keyword is sent as the POST form field searchkey, with the mobile home page as
        // referer.
        NetResponse res = getNetResponse(new MyRequest.Builder().url(nurl).post(new KeyValue("searchkey", nsearch))
                .referer("https://" + M_HOST + "/").build());
        if(!res.isSuccessful()) {
            r.err = true;
            // An HTTP failure is reported as the status message followed by the code, for example
            // "Not Found (404)".
            r.errmsg = res.message() + " (" + res.code() + ")";
        }
        else {
            // A final URL with no path segments, such as a redirect to the site root, is not
            // parsed; the URL goes into errmsg and r.verify is set.
            List<String> paths = Uri.parse(res.actualReqURL()).getPathSegments();
            if(paths.isEmpty()) {
                r.errmsg = res.actualReqURL();
                r.verify = true;
            }
            else {
                processSearchResults(res, r);
            }
        }
    }

    @Override
    protected void processSearchResults(NetResponse res, SearchNovelsResult r) {
        Element c;

        Document doc = Jsoup.parse(res.body(), res.actualReqURL());
        // Each list item needs a bookname link to become a Novel; the next page is taken from the
        // pager link containing the next-page label, and only when more than one result was
        // parsed.
        Elements els = doc.select("div.main > ul.list > li");
        if(!els.isEmpty()) {
            for(Element el : els) {
                c = el.select("p.bookname > a").first();
                if(c != null) {
                    Novel item = new Novel(this);
                    item.name = c.text();
                    item.url = c.absUrl("href");

                    c = el.select("img").first();
                    if(c != null) {
                        item.cover = c.absUrl("src");
                    }

                    c = el.select("p.data > a").first();
                    if(c != null) {
                        item.author = c.text();
                    }

                    c = el.select("p.data > span").first();
                    if(c != null) {
                        item.category = c.text();
                    }

                    c = el.select("p.intro").first();
                    if(c != null) {
                        item.intro = c.text();
                    }
                    r.novels.add(item);
                }
            }

            if(r.novels.size() > 1) {
                c = doc.select("div.pagelist > a:contains(下一页)").first();
                if(c != null) {
                    r.nextpageurl = c.absUrl("href");
                }
            }
        }
    }

    @Override
    protected boolean hasCookie() {
        return true;
    }
}

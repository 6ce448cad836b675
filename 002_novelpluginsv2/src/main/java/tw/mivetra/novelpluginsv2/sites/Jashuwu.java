package tw.mivetra.novelpluginsv2.sites;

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

/**
 * 就愛書屋
 */
public class Jashuwu extends AbsBasicSite {

    public Jashuwu(Context ctxt, NetClient client) {
        super(ctxt, client);
    }

    private static final String HOST = "www.jashuwu.com";
    /**
     * Host used only for intro pages.
     */
    private static final String M_HOST = "m.jashuwu.com";
    private static final String SCHEME = "https";

    @Override
    protected String getNovelHostImp() {
        return HOST;
    }

    @Override
    protected String getNovelSiteNameImp() {
        return "就愛書屋";
    }

    @Override
    public String getEncoding() {
        return "utf8";
    }

    @Override
    public String getNovelIdImp(String url) {
        // https://www.jashuwu.com/xs_2454/         ---> 2454
        // https://www.jashuwu.com/xs_2454/11415562.html
        Uri uri = Uri.parse(url);
        List<String> segs = uri.getPathSegments();
        String firstseg = segs.isEmpty() ? null : segs.get(0);
        // Returns the first run of digits in the first path segment, so xs_2454 gives 2454. A
        // segment without digits gives null.
        java.util.regex.Pattern p = Pattern.compile("\\d+");
        Matcher m = p.matcher(firstseg);
        return m.find() ? m.group() : null;
    }

    @Override
    protected String getTestURL() {
        return updateToNewURL("https://www.jashuwu.com/xs_2157/", SCHEME, HOST);
    }

    @Override
    protected void getNovelNameImp(Document doc, NetResponse res, boolean getChapters, GetNovelNameResult gnnr) {
        Element e = doc.select("div > h1").first();
        if(e != null) {
            gnnr.name = e.text();
        }
    }

    @Override
    public String getNovelURLImp(String novelurl) {
        // https://www.jashuwu.com/xs_2157/
        Uri uri = Uri.parse(novelurl);
        List<String> paths = uri.getPathSegments();
        if(paths.size() >= 1) {
            // Lowercasing lets XS_2157 match; the digits after the first underscore become the id.
            // A segment starting with xs but lacking _digits, or any other first segment, gives
            // null.
            String s = paths.get(0).toLowerCase(Locale.US);
            if(s.startsWith("xs")) {
                Pattern p = Pattern.compile("_(\\d+)");
                Matcher m = p.matcher(s);
                if(m.find()) {
                    return "https://www.jashuwu.com/xs_"+m.group(1)+"/";
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public String getCoverUrl(String url, boolean list) {
        // Always null; list and search results take covers from their page images instead.
        return null;
    }

    @Override
    protected String getIntroUrlImp(String novelurl) {
        // Intro pages are requested from M_HOST rather than HOST.
        return updateHost(novelurl, M_HOST);
    }

    @Override
    protected boolean hasCookie() {
        return true;
    }

    @Override
    protected String useragentImp() {
        return desktop_useragent();
    }

    @Override
    protected void parseNovelList(String reqURL, Document doc, NetResponse res, NovelListLoadResult r) {

        //   get novels
        Elements els = doc.select("div.sitebox > dl");
        if(!els.isEmpty()) {
            for(Element el : els) {
                // Each dl needs five children: child 0 holds the cover image, child 1 the h3 title
                // link and the span used as update time, child 2 the author span and child 3 the
                // intro.
                if (el.children().size() < 5) {
                    continue;
                }
                Element c = el.child(1).select("h3 > a").first();
                if (c != null) {
                    Novel item = new Novel(this);
                    item.name = c.text();
                    item.url = c.absUrl("href");

                    c = el.child(0).select("img").first();
                    if(c != null) {
                        item.cover = c.absUrl("src");
                    }

                    c = el.child(2).select("span").first();
                    if(c != null) {
                        item.author = c.text();
                    }
                    item.intro = el.child(3).text();
                    c = el.child(1).select("span").first();
                    if(c != null) {
                        item.update = c.text();
                    }

                    r.novels.add(item);
                }
            }
//   next page url
            if(r.novels.size() > 1) {
                // The last pagelink anchor whose text contains 下一 is the next page, taken only
                // when this page gave more than one novel.
                Element c = doc.select("div.pagelink > a:contains(下一)").last();
                if(c != null) {
                    r.nextpageurl = c.absUrl("href");
                }
            }
        }
    }

    @Override
    protected void parseChapters(Document doc, String reqURL, NetResponse res, String novelname, List<Chapter> chapters, ChaptersLoadResult r) {
        Element b = doc.select("div#list > dl").first();
        if(b == null) {
            return ;
        }
        Elements els = b.children();

        // Starting false keeps dd entries before any <dt>. A <dt> containing both 最新章节 and 缓存技术
        // turns skipping on until the next <dt>; any other <dt> turns it off and is itself added
        // as a chapter named by its <b> text, or its full text, with no url.
        boolean skip = false;
        for(Element el : els) {
            if(el.outerHtml().startsWith("<dt")){
                // 最新章节  正在缓存技术
                if(el.text().contains("最新章节") && el.text().contains("缓存技术")) {
                    skip = true;
                } else {
                    skip = false;
                }
            }
            if(!skip) {
                Chapter chapter = new Chapter();

                if(el.outerHtml().startsWith("<dt")) {
                    // 　<dt><b>《新世纪之超级网漾》最新章节列表</b></dt>

                    Element c = el.select("b").first();
                    if(c == null) {
                        chapter.name = el.text();
                    } else {
                        chapter.name = c.text();
                    }
                } else {
                    Element c = el.select("a").first();
                    if(c != null) {
                        // <dd><a href="/xs_37/5499923.html">第十二章 这个贩子不一样</a></dd>
                        chapter.name = c.text();
                        chapter.url = c.absUrl("href");
                    } else {
                        // Entries without a link are skipped rather than added as empty chapters.
                        continue;
                    }
                }
                chapters.add(chapter);
            }
        }
    }

    @Override
    protected void cacheContent(String url, String chapter_url, NetResponse res, boolean cache_imgs, boolean download, boolean checkFloors, ContentCacheFile cacheFile, String folder, ContentLoadResult r) throws IOException {
        Document doc = Jsoup.parse(res.body(), res.actualReqURL());
        Element b = doc.select("div#content").first();
        if(b == null) {
            r.unexpected = true;
            return ;
        }

        Pattern p;
        Matcher m;

        // Matches a single CR or LF; the matcher is later reset onto the cleaned HTML.
        p = Pattern.compile("[\r\n]");

        m = p.matcher("");

        // cleanHtml runs with false here, and handleImages runs before serialisation so its
        // changes reach the cached content.
        cleanHtml(b, false);

        handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);

        m.reset(b.html()).find();

        // Every CR and LF is removed, joining the HTML onto one line, then a paragraph matching
        // 喜欢…请大家收藏…更新速度最快。 is dropped; with newlines gone, .* in that pattern can match across
        // what were separate lines.
        cacheFile.content = m.replaceAll("")
                .replaceAll("<p>喜欢.*请大家收藏.*更新速度最快。</p>", "");
    }

    @Override
    protected void searchNovelsImp(int type, String catId, String search, boolean allsites, SearchNovelsResult r) throws IOException {
        // Only all-site searches convert the query, passing web_encoding_big5() as the LangUtils
        // flag.
        String nsearch = search;
        if(allsites) {
            LangUtils lu = LangUtils.getInstance(getContext());
            nsearch = lu.convert(search, web_encoding_big5());
        }

        // https://www.jashuwu.com/search.html

        String url = "https://www.jashuwu.com/search.html";
        url = updateToNewURL(url, SCHEME, HOST);

        MyRequest req;
        // The key travels as a POST form pair next to searchtype all, not encoded into the URL.
        req = new MyRequest.Builder()
                .post(
                        new KeyValue("searchtype", "all"),
                        new KeyValue("searchkey", nsearch)
                )
                .url(url)
                .build();


        NetResponse res = getNetResponse(req);
        // An HTTP failure is reported as the status message then the code in parentheses.
        if (!res.isSuccessful()) {
            r.err = true;
            r.errmsg = res.message() + " (" + res.code() + ")";
        } else {
            processSearchResults(res, r);
        }
    }

    @Override
    protected void processSearchResults(NetResponse res, SearchNovelsResult r) {
        String body = res.body();
        // A body containing 启用广告过滤 is treated as a verification page: verify is set, errmsg
        // carries the page URL instead of a message, and nothing is parsed.
        if(body.contains("启用广告过滤")){
            r.verify = true;
            r.errmsg = res.actualReqURL();
            return ;
        }

        Document doc = Jsoup.parse(body, res.actualReqURL());

        // <div id="sitembox">
        Elements els;
        //   get novels
        els = doc.select("div#sitembox > dl");

        if(!els.isEmpty()) {
            for(Element el : els) {
                if (el.children().size() < 5) {
                    continue;
                }
                Element c = el.child(1).select("h3 > a").first();
                if (c != null) {
                    Novel item = new Novel(this);
                    item.name = c.text();
                    item.url = c.absUrl("href");

                    c = el.child(0).select("img").first();
                    if(c != null) {
                        item.cover = c.absUrl("src");
                    }

                    // Author and category come from spans 0 and 2, read only when four or more
                    // spans exist; the update time is the first span of child 4, not child 1 as in
                    // parseNovelList.
                    Elements spans = el.child(2).select("span");
                    if(spans.size() >= 4){
                        item.author = spans.get(0).text();
                        item.category = spans.get(2).text();
                    }
                    item.intro = el.child(3).text();
                    c = el.child(4).select("span").first();
                    if(c != null) {
                        item.update = c.text();
                    }

                    r.novels.add(item);
                }
            }
//   next page url
            if(r.novels.size() > 1) {
                Element c = doc.select("div.pagelink > a").last();
                // The last pagelink anchor is the next page unless it resolves to the URL just
                // loaded, so a last page linking to itself yields no next page.
                if(c != null && !c.absUrl("href").equalsIgnoreCase(res.actualReqURL())) {
                    r.nextpageurl = c.absUrl("href");
                }
            }
        }
    }

}

/*
 * Adapts one novel site to the AbsBasicSite hooks. URL helpers reduce book, big5, novel or modules
 * addresses to the canonical /novel/<id>/ form, and the parse methods read novel lists, chapter
 * lists, chapter text and search results from jsoup documents into the shared result objects.
 * Chapter and content URLs are moved onto the fixed https host with /book/ swapped for /novel/,
 * while the intro page lives under /book/<id>/info.html. Listing pages use UTF-8 but search hits a
 * GBK endpoint, so processSearchResults picks the charset from where the request finally landed.
 */
package tw.mivetra.novelpluginsv2.sites;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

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
import tw.mivetra.novelpluginsv2.net.MyRequest;
import tw.mivetra.novelpluginsv2.net.NetClient;
import tw.mivetra.novelpluginsv2.net.NetResponse;

/**
 * 海豚小說網
 */
class Htxsw extends AbsBasicSite {

    Htxsw(Context ctxt, NetClient client) {
        super(ctxt, client);
    }

    /**
     * Passed together to updateToNewURL by the test, chapter and content URL methods so stored
     * links are moved onto this scheme and host.
     */
    private static final String SCHEME = "https";
    private static final String HOST = "www.htxsw.com";

    @Override
    protected String getNovelHostImp() {
        return HOST;
    }

    @Override
    protected String getNovelSiteNameImp() {
        return "海豚小說網";
    }

    @Override
    public String getEncoding() {
        return "utf8";
    }

    @Override
    protected boolean hasSearchTypeImp() {
        return true;
    }

    @Override
    protected String getTestURL() {
        return updateToNewURL("https://www.htxsw.com/novel/3628/", SCHEME, HOST);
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
        String aid = null;
        Uri uri = Uri.parse(novelurl);
        List<String> paths = uri.getPathSegments();
        if(paths.size() >= 2) {
            int offset = 1;
            String s = paths.get(0);
            if(s.equalsIgnoreCase("big5")) {
                offset = 2;
                s = paths.get(1);
            }
            if(s.equalsIgnoreCase("book") || s.equalsIgnoreCase("novel")) {
                aid = paths.get(offset);
            } else if(s.equalsIgnoreCase("modules")) {
                // https://www.htxsw.com/modules/article/articleinfo.php?id=1525
                // https://www.htxsw.com/modules/article/articleinfo.php?bid=3929
                aid = uri.getQueryParameter("bid");
                // bid is tried first and id only as a fallback, so a URL carrying both uses bid.
                if(aid == null) {
                    aid = uri.getQueryParameter("id");
                }
            }
        }
        return aid == null ? null : "https://www.htxsw.com/novel/" + aid + "/";
    }

    /**
     * The id is the second path segment from getNovelIdImp, so /novel/1525/ gives
     * /book/1525/info.html; the input comes back unchanged only when that id is null.
     */
    @Override
    protected String getIntroUrlImp(String novelurl) {
        String aid = getNovelIdImp(novelurl);
        if(aid != null) {
            //  https://www.htxsw.com/book/1525/info.html
            return "https://www.htxsw.com/book/" + aid + "/info.html";
        }
        return novelurl;
    }

    /**
     * The image folder is the second path segment minus its last three characters, or 0 when the
     * id has three or fewer. For example aid 3628 gives image/3/3628/3628s.jpg and aid 525 gives
     * image/0/525/525s.jpg. The list flag is not used.
     */
    @Override
    public String getCoverUrl(String url, boolean list) {
        Uri uri = Uri.parse(url);
        String aid = uri.getPathSegments().get(1);
        String imgid = "0";
        if(aid.length() > 3) {
            imgid = aid.substring(0, aid.length() - 3);
        }
        return "https://www.htxsw.com/files/article/image/"+imgid+"/"+aid+"/"+aid+"s.jpg";
    }

    @Override
    protected void parseNovelList(String reqURL, Document doc, NetResponse res, NovelListLoadResult r) {
//   get novels
        Elements els = doc.select("div.l > div > ul > li");
        // Two page layouts are tried in turn; the second selector is used only when the first
        // finds no rows.
        if(els.isEmpty()) {
            els = doc.select("div.novel-list > ul > li");
        }
        if(!els.isEmpty()) {
            for(Element el : els) {
                // Children 0 to 4 are read by position as category, title link, intro, author and
                // update time, so shorter rows such as headers are skipped.
                if(el.children().size() < 5){
                    continue;
                }
                Element c = el.child(1).select("a").first();
                if(c != null) {
                    Novel item = new Novel(this);
                    item.name = c.text();
                    item.url = c.absUrl("href");

                    // Strips square brackets, so a cell reading [玄幻] stores 玄幻.
                    item.category = el.child(0).text().replaceAll("[\\[\\]]", "");
                    item.intro = el.child(2).text();
                    item.author = el.child(3).text();
                    item.update = el.child(4).text();

                    r.novels.add(item);
                }
            }
//   next page url
            if(r.novels.size() > 1) {
                // A next link is taken only when more than one novel was parsed from this page.
                Element c = doc.select("div.pagelink > a.next").first();
                if(c != null) {
                    r.nextpageurl = c.absUrl("href");
                }
            }
        }
    }

    @Override
    protected String getChaptersUrlImp(String url) {
        // After moving onto the fixed scheme and host, /book/ paths are rewritten to /novel/,
        // where the chapter list is read.
        return updateToNewURL(url, SCHEME, HOST).replace("/book/","/novel/");
    }

    @Override
    protected void parseChapters(Document doc, String reqURL, NetResponse res, String novelname,
                                 List<Chapter> chapters, ChaptersLoadResult r) {
        Element b = doc.select("div#list > dl").first();
        if(b == null) {
            return ;
        }
        Elements els = b.children();
        if(els.isEmpty()) {
            return ;
        }
        // Starting true drops everything before the first <dt>. Each <dt> then sets the state for
        // what follows: a heading containing 最新章節 keeps skipping, any other turns collection on.
        // For dt(最新章節), dd, dd, dt(正文), dd only the second dt and the last dd become chapters, the
        // dt with a name but no url.
        boolean skip = true;
        for(Element el : els) {
            // skip the "latest chapters" section until the next <dt>
            if(el.outerHtml().startsWith("<dt")){
                skip = el.text().contains("最新章節");
            }
            if(!skip) {
                Chapter chapter = new Chapter();

                // Entries without a link still become chapters with a null url, named by their
                // full text.
                Element c = el.select("a").first();
                if(c != null) {
                    chapter.url = c.absUrl("href");
                }
                // 　<a href="/novel/4174/116619.html">第二百八十五章 信物</a>
                chapter.name = el.text();

                chapters.add(chapter);
            }
        }
    }

    @Override
    protected String getContentUrlImp(String url, boolean get_content) {
        // https://www.htxsw.com/novel/1525/567238.html
        // https://www.htxsw.com/book/1525/567238.html
        return updateToNewURL(url, SCHEME, HOST).replace("/book/","/novel/");
    }

    @Override
    protected void cacheContent(String url, String chapter_url,
                                NetResponse res, boolean cache_imgs, boolean download,
                                boolean checkFloors, ContentCacheFile cacheFile, String folder,
                                ContentLoadResult r) throws IOException {
        // Using the final request URL as base lets relative links inside the content resolve
        // against the page actually served.
        Document doc = Jsoup.parse(res.body(), res.actualReqURL());
        Element con = doc.select("div#content").first();
        // A page without div#content is flagged unexpected and nothing is cached.
        if(con == null) {
            r.unexpected = true;
            return ;
        }
        // Blocks whose class starts with chapterad are removed before cleanHtml and handleImages,
        // so they never reach the cached HTML.
        con.select("div[class^=chapterad]").remove();

        cleanHtml(con, true);

        handleImages(con, chapter_url, cache_imgs, download, folder, cacheFile, true);

        cacheFile.content = con.html();
    }

    @Override
    public String getNovelIdImp(String url) {
        Uri uri = Uri.parse(url);
        return uri.getPathSegments().get(1);
    }

    @Override
    protected void searchNovelsImp(int type, String catId, String search, boolean allsites,
                                   SearchNovelsResult r) throws IOException {
        Context ctxt = getContext();
        String nsearch = search;
        // Only cross-site searches pass the query through LangUtils.convert with false; a search
        // on this site alone sends the text as typed.
        if(allsites) {
            LangUtils lu = LangUtils.getInstance(ctxt);
            nsearch = lu.convert(search, false);
        }
        // The key is percent-encoded as GBK bytes, matching the charset set on the request below.
        String encoding = URLEncoder.encode(nsearch, "gbk");
        String nurl;
        // type 1 searches titles; every other value searches authors.
        if(type == 1) {
            nurl = "https://www.htxsw.com/modules/article/search.php?searchtype=articlename&searchkey="+encoding;
        } else {
            nurl = "https://www.htxsw.com/modules/article/search.php?searchtype=author&searchkey="+encoding;
        }

        MyRequest req = new MyRequest.Builder()
                .url(nurl)
                .charset("gbk")
                .build();

        NetResponse res = getNetResponse(req);
        // An HTTP failure is reported as the status message then the code in parentheses, e.g. Not
        // Found (404).
        if (!res.isSuccessful()) {
            r.err = true;
            r.errmsg = res.message() + " (" + res.code() + ")";
        } else {
            processSearchResults(res, r);
        }
    }

    @Override
    protected void processSearchResults(NetResponse res, SearchNovelsResult r) {
        // The search endpoint answers in GBK, but when it lands straight on a /novel/ page that
        // page is decoded with getEncoding, utf8. The charset is set before body() is read.
        String encoding = "gbk";
        if(res.actualReqURL().contains("/novel/")) {
            encoding = getEncoding();
        }
        res.setCharset(encoding);
        Document doc = Jsoup.parse(res.body(), res.actualReqURL());

        // A div.blockcontent carries a site message instead of results; its text becomes the
        // error.
        Element b = doc.select("div.blockcontent").first();
        if(b != null) {
            r.err = true;
            r.errmsg = b.text();
            return ;
        }
        Elements els;
        //   get novels
        els = doc.select("div.novel-list > ul > li");
        if(els.isEmpty()) {
            // only one result, not a list
            String name = getNovelName(doc, res);
            if(name != null) {
                Novel item = new Novel(this);
                item.name = name;
                // The novel URL is the page the search landed on.
                item.url = res.actualReqURL();

                Element c = doc.select("div#bookcover > img").first();
                if(c != null) {
                    item.cover = c.absUrl("src");
                }
                c = doc.select("div#maininfo > div#info").first();
                if(c != null) {
                    Elements ps = c.select("p");
                    // At least four paragraphs are required; the first three are read with their
                    // label prefixes removed.
                    if(ps.size() >= 4) {
                        item.author = ps.get(0).text().replace("作者:", "");
                        item.category = ps.get(1).text().replace("類別:", "");
                        item.update = ps.get(2).text().replace("最後更新:", "");
                    }
                }
                c = doc.select("div#intro").first();
                if(c != null) {
                    item.intro = c.text();
                }

                r.novels.add(item);
            }
            return ;
        }

        for(Element el : els) {
            // Rows are read only with six or more children; cells 0 to 4 map as in parseNovelList.
            if(el.children().size() < 6){
                continue;
            }
            Element c = el.child(1).select("a").first();
            if(c != null) {
                Novel item = new Novel(this);
                item.name = c.text();
                item.url = c.absUrl("href");

                item.category = el.child(0).text().replaceAll("[\\[\\]]", "");
                item.intro = el.child(2).text();
                item.author = el.child(3).text();
                item.update = el.child(4).text();

                r.novels.add(item);
            }
        }
    }

}

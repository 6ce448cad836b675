/*
 * Adapts one novel site to AbsBasicSite: it maps book and chapters_ links to a /book/<id>/ page on
 * HOST and scrapes book titles, novel lists, chapter indexes and chapter text from the site's GBK
 * pages with Jsoup. It also runs keyword searches. The intro, chapter-list and content URLs are
 * all rewritten by updateToNewURL onto SCHEME and HOST before they are fetched. The parse hooks
 * return nothing and report through the result objects they are handed. searchNovelsImp fetches a
 * GET query and passes the response to processSearchResults, which reads the same li-row layout as
 * the first branch of parseNovelList.
 */
package tw.mivetra.novelpluginsv2.sites;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.URLEncoder;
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
import tw.mivetra.novelpluginsv2.net.MyRequest;
import tw.mivetra.novelpluginsv2.net.NetClient;
import tw.mivetra.novelpluginsv2.net.NetResponse;

/**
 * 筆趣閣
 */
public class Xbiqugecc extends AbsBasicSite {

    private static final String HOST = "www.xbiquge.so";
    private static final String M_HOST = "m.xbiquge.so";
    private static final String SCHEME = "https";

    public Xbiqugecc(Context ctxt, NetClient client) {
        super(ctxt, client);
    }

    @Override
    protected String getNovelHostImp() {
        return "www.xbiquge.cc";
    }

    @Override
    protected String getNovelSiteNameImp() {
        return "筆趣閣 [xbiquge.cc]";
    }

    @Override
    public String getEncoding() {
        return "gbk";
    }

    @Override
    public String getNovelIdImp(String url) {
        return Uri.parse(url).getLastPathSegment();
    }

    @Override
    protected String getTestURL() {
        // Always points the fixed sample book at HOST, whatever host the literal carries.
        return updateToNewURL("https://www.xbiquge.cc/book/51886/", SCHEME, HOST);
    }

    @Override
    protected String useragentImp() {
        return desktop_useragent();
    }

    @Override
    protected void getNovelNameImp(Document doc, NetResponse res, boolean getChapters,
            GetNovelNameResult gnnr) {
        // Takes the first h1 whose parent is a div; if none matches, gnnr.name is left as it was.
        Element e = doc.select("div > h1").first();
        if (e != null) {
            gnnr.name = e.text();
        }
    }

    @Override
    public String getNovelURLImp(String novelurl) {
        Uri uri = Uri.parse(novelurl);
        List<String> paths = uri.getPathSegments();

        if (paths.size() >= 1) {
            String s = paths.get(0);
            if (s.equalsIgnoreCase("book") && paths.size() >= 2) {
                return "https://"+HOST+"/book/" + paths.get(1) + "/";
            } else if (s.startsWith("chapters_")) {
                // Only the first run of digits counts, so "chapters_12_34" maps to book 12.
                Pattern p = Pattern.compile("\\d+");
                Matcher m = p.matcher(s);
                if (m.find()) {
                    return "https://"+HOST+"/book/" + m.group() + "/";
                }
            }
        }

        return null;
    }

    @Override
    public String getCoverUrl(String url, boolean list) {
        // The book id is the last path segment, so this expects a book URL rather than a chapter
        // URL, whose last segment is a page name.
        String aid = getNovelIdImp(url);
        String imgid = ToolUtil.getImgId(aid);
        return "https://"+HOST+"/files/article/image/"+imgid+"/"+aid+"/"+aid+"s.jpg";
    }

    @Override
    protected String getIntroUrlImp(String novelurl) {
        return updateToNewURL(novelurl, SCHEME, HOST);
    }

    @Override
    protected void parseNovelList(String reqURL, Document doc, NetResponse res,
            NovelListLoadResult r) {


        // Reads two page layouts: li rows under div.novelslistss and, if there are none,
        // table.list-item cards; the second layout is only tried when the first finds nothing.
        Elements els =  doc.select("div.novelslistss > li");
        if (els.isEmpty()) {

            els = doc.select("table.list-item");

            if (!els.isEmpty()) {

                Element c;

                for (Element el : els) {
                    Elements as = el.select("div.article > a");
                    // A card needs exactly two article links, the title first and the intro
                    // second; any other count drops the card.
                    if (as.size() != 2) continue;
                    Novel item = new Novel(this);
                    item.name = as.get(0).text();
                    item.url = as.get(0).absUrl("href");
                    item.intro = as.get(1).text();

                    c = el.select("span:contains(作者:)").first();
                    if (c != null) {
                        // Keeps the span text after removing the label, so "作者:X" gives "X".
                        item.author = c.text().replace("作者:", "");
                    }

                    c = el.select("img").first();
                    if (c != null) {
                        item.cover = c.absUrl("src");
                    }

                    r.novels.add(item);

                }

                // A next-page link is only recorded when more than one novel was parsed, so a page
                // with zero or one result ends paging.
                if (r.novels.size() > 1) {
                    c = doc.select("a:contains(下一页)").first();
                    if (c != null) {
                        r.nextpageurl = c.absUrl("href");
                    }
                }


            }
        } else {

            Element c;

            for (Element el : els) {

                // A row needs at least six children; cells 0 to 4 are category, title link, intro,
                // author and update time.
                if (el.children().size() < 6) continue;

                c = el.child(1).select("a").first();

                if (c != null) {

                    Novel item = new Novel(this);
                    item.name = c.text();
                    item.url = c.absUrl("href");
                    // Strips square brackets, so "[玄幻]" becomes "玄幻".
                    item.category = el.child(0).text().replaceAll("[\\[\\]]", "");
                    item.intro = el.child(2).text();
                    item.author = el.child(3).text();

                    item.update = el.child(4).text();

                    r.novels.add(item);

                }
            }

            if (r.novels.size() > 1) {
                c = doc.select("div.pagelink > a.next").first();
                if (c != null) {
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
    protected void parseChapters(Document doc, String reqURL, NetResponse res, String novelname,
            List<Chapter> chapters, ChaptersLoadResult r) {


        Element b = doc.select("div#list > dl").first();

        // A missing list is only flagged unexpected when the page also yields no novel name; a
        // page with a title but no chapters is treated as empty, not broken.
        if (b == null) {
            r.unexpected = getNovelName(doc, res) != null ? false : true;
            return;
        }

        Elements els = b.children();
        if (els.isEmpty()) {
            r.unexpected = getNovelName(doc, res) != null ? false : true;
            return;
        }

        // skip entries until a volume header that is not the "latest chapters" block
        boolean skip = true;
        for (Element el : els) {

            if (el.outerHtml().startsWith("<dt")) {
                skip = el.text().contains("最新章节");
            }

            if (skip) continue;

            // A kept dt is added as a chapter with a name and no url, so volume headers appear in
            // the list.
            Chapter chapter = new Chapter();
            chapter.name = el.text();

            if (el.outerHtml().startsWith("<dd")) {
                Element c = el.select("a").first();
                // A dd without a link is skipped rather than added with no url.
                if (c == null) continue;
                chapter.url = c.absUrl("href");
            }

            chapters.add(chapter);

        }
    }

    @Override
    protected String getContentUrlImp(String url, boolean get_content) {
        return updateToNewURL(url, SCHEME, HOST);
    }

    @Override
    protected void cacheContent(String url, String chapter_url, NetResponse res,
            boolean cache_imgs, boolean download, boolean checkFloors,
            ContentCacheFile cacheFile, String folder, ContentLoadResult r)
            throws IOException {


        Element b = Jsoup.parse(res.body(), res.actualReqURL()).select("div#content").first();

        if (b == null) {
            r.unexpected = true;
            return;
        }
        // Cleanup and image handling run on the element before it is serialised, so their changes
        // reach cacheFile.content.
        cleanHtml(b, false);
        handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);

        // Removes every carriage return and line feed from the serialised HTML, so the cached
        // content is one line and breaks survive only as markup.
        Matcher m = Pattern.compile("\r|\n").matcher("");

        m.reset(b.html()).find();
        String contentBody = m.replaceAll("");
        // drop the site's leading notice text
        contentBody = contentBody.replaceFirst(".+最快更新[^！]！", "");

        cacheFile.content = contentBody;

    }

    ///modules/article/search.php
    @Override
    protected void searchNovelsImp(int type, String catId, String search, boolean allsites,
            SearchNovelsResult r) throws IOException {

        String nsearch = search;
        if (allsites) {
            // Only cross-site searches convert the term through LangUtils before encoding; a
            // direct search is sent as typed.
            nsearch = LangUtils.getInstance(getContext()).convert(search, web_encoding_big5());
        }

        // The key is percent-encoded in GBK to match getEncoding(), so the query bytes match the
        // site's charset.
        String nurl = SCHEME + "://" + HOST + "/modules/article/search.php?searchkey="
                + URLEncoder.encode(nsearch, getEncoding());

        NetResponse res = getNetResponse(new MyRequest.Builder()
                .url(nurl)
                .referer(SCHEME + "://" + HOST + "/")
                .build());

        if (!res.isSuccessful()) {
            r.err = true;
            // The message reads like "Not Found (404)", and no results are parsed.
            r.errmsg = res.message() + " (" + res.code() + ")";
            return;
        }

        processSearchResults(res, r);
    }

    @Override
    protected void processSearchResults(NetResponse res, SearchNovelsResult r) {
        Document doc = Jsoup.parse(res.body(), res.actualReqURL());

        Elements els =  doc.select("div.novelslistss > li");

        if (!els.isEmpty()) {

            Element c;

            for (Element el : els) {

                if (el.children().size() < 6) continue;

                c = el.child(1).select("a").first();

                if (c != null) {

                    Novel item = new Novel(this);
                    item.name = c.text();
                    item.url = c.absUrl("href");

                    // Unlike parseNovelList, the category keeps its square brackets here.
                    item.category = el.child(0).text();
                    item.intro = el.child(2).text();
                    item.author = el.child(3).text();

                    item.update = el.child(4).text();

                    r.novels.add(item);

                }
            }

            // As in the list parser, paging stops when zero or one result was read.
            if (r.novels.size() > 1) {
                c = doc.select("div.pagelink > a.next").first();
                if (c != null) {
                    r.nextpageurl = c.absUrl("href");
                }
            }

        }

    }

}

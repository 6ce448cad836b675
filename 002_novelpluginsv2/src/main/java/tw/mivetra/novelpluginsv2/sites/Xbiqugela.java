/*
 * Adapts a second novel site to AbsBasicSite. Book URLs take the form /<imgid>/<aid>/ on HOST,
 * while intro pages and search go to the mobile host M_HOST. Mobile wapbook links are mapped back
 * to the desktop form through ToolUtil.getImgId, the same helper the cover URL uses. Novel lists,
 * chapter links and chapter text are scraped from UTF-8 pages with Jsoup. A search POSTs its form
 * to the mobile search script, and processSearchResults reads the mobile result blocks and reports
 * a maintenance page as an error.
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

/**
 * 新筆趣閣
 */
public class Xbiqugela extends AbsBasicSite {

    private static final String HOST = "www.xbiquge.la";
    private static final String M_HOST = "m.xbiquge.la";
    private static final String SCHEME = "https";

    public Xbiqugela(Context ctxt, NetClient client) {
        super(ctxt, client);
    }

    @Override
    protected String getNovelHostImp() {
        return HOST;
    }

    @Override
    protected String getNovelSiteNameImp() {
        return "新筆趣閣 [xbiquge.la]";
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
        return updateToNewURL("https://www.xbiquge.la/10/10489/", SCHEME, HOST);
    }

    @Override
    protected String useragentImp() {
        return desktop_useragent();
    }

    @Override
    protected void getNovelNameImp(Document doc, NetResponse res, boolean getChapters,
            GetNovelNameResult gnnr) {
        Element e = doc.select("div > h1").first();
        if (e != null) {
            gnnr.name = e.text();
        }
    }

    @Override
    public String getNovelURLImp(String novelurl) {
        Uri uri = Uri.parse(novelurl);
        List<String> paths = uri.getPathSegments();

        // Returns null unless the path has at least two segments in one of the two known forms.
        if (paths.size() >= 2) {
            String s = paths.get(0);
            if (s.equalsIgnoreCase("wapbook")) {
                Pattern p = Pattern.compile("\\d+");
                Matcher m = p.matcher(paths.get(1));
                if (m.find()) {
                    String aid = m.group();
                    String imgid = ToolUtil.getImgId(aid);
                    return "https://"+HOST+"/"+imgid+"/"+aid+"/";
                }

            } else if (ToolUtil.isDigitsOnly(s) && ToolUtil.isDigitsOnly(paths.get(1))) {
                // Two all-digit segments, as in "/10/10489/", are kept as they are; any further
                // segments such as a chapter page are dropped.
                return "https://"+HOST+"/" + paths.get(0) +"/"+ paths.get(1)+"/";
            }
        }

        return null;
    }

    @Override
    public String getCoverUrl(String url, boolean list) {
        String aid = getNovelIdImp(url);
        String imgid = ToolUtil.getImgId(aid);
        return "https://"+HOST+"/files/article/image/"+imgid+"/"+aid+"/"+aid+"s.jpg";
    }

    @Override
    protected String getIntroUrlImp(String novelurl) {
        String aid = getNovelIdImp(novelurl);
        return "https://"+M_HOST+"/wapbook/"+aid+".html";
    }


    @Override
    protected void parseNovelList(String reqURL, Document doc, NetResponse res,
            NovelListLoadResult r) {

        // Each p.line row has a title link, and its own text (excluding the link) holds the
        // category in brackets and the author after a slash.
        Elements els =  doc.select("div.cover > p.line");

        if (!els.isEmpty()) {

            // "[category]" and "/author" are in the line's own text
            Pattern p = Pattern.compile("\\[([^]]+)]");
            Pattern p2 = Pattern.compile("/([^/]+)");
            // A single matcher is reused for both patterns; after a category match, the author
            // search resumes past the closing bracket. For example, own text "[fantasy] /writer"
            // gives category "fantasy" and author "writer".
            Matcher m = p.matcher("");
            Element c;
            for (Element el : els) {
                c = el.select("a").first();
                if (c != null) {
                    Novel item = new Novel(this);
                    item.name = c.text();
                    item.url = c.absUrl("href");
                    if (m.reset(el.ownText()).usePattern(p).find()) {
                        item.category = m.group(1);
                    }
                    if (m.usePattern(p2).find()) {
                        item.author = m.group(1);
                    }


                    r.novels.add(item);
                }
            }

            // Paging only continues when more than one novel was parsed on this page.
            if (r.novels.size() > 1) {
                c = doc.select("div.page > a:contains(下页)").first();
                if (c != null) {
                    r.nextpageurl = c.absUrl("href");
                }

            }
        }


    }

    @Override
    protected void parseChapters(Document doc, String reqURL, NetResponse res, String novelname,
            List<Chapter> chapters, ChaptersLoadResult r) {


        // Only dd entries with a link are taken, in document order; dt headers are ignored, and a
        // page without a list adds nothing and sets no error flag.
        List<Element> als = doc.select("div#list > dl > dd > a");
        if (!als.isEmpty()) {
            for (Element el : als) {
                Chapter chapter = new Chapter();
                chapter.name = el.text();
                chapter.url = el.absUrl("href");
                chapters.add(chapter);
            }
        }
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
        // All p elements inside the content are removed before cleanup, so only text and markup
        // outside paragraphs are cached.
        b.select("p").remove();
        cleanHtml(b, false);
        handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);

        // Strips CR and LF from the serialised HTML, leaving the chapter on one line.
        Matcher m = Pattern.compile("\r|\n").matcher("");
        m.reset(b.html()).find();
        String contentBody = m.replaceAll("");

        cacheFile.content = contentBody;

    }


    @Override
    protected void searchNovelsImp(int type, String catId, String search, boolean allsites,
            SearchNovelsResult r) throws IOException {

        String nsearch = search;
        if (allsites) {
            nsearch = LangUtils.getInstance(getContext()).convert(search, web_encoding_big5());
        }

        // The search is a form POST to the mobile host with the fields searchkey and an empty
        // submit, with the desktop home page as referer.
        String nurl = SCHEME + "://" + M_HOST + "/modules/article/waps.php";

        NetResponse res = getNetResponse(new MyRequest.Builder()
                .url(nurl)
                .post(new KeyValue("searchkey", nsearch), new KeyValue("submit", ""))
                .referer(SCHEME + "://" + HOST + "/")
                .build());

        // A non-success response ends the search with a "message (code)" error, and the body is
        // not read.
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
        Document doc = Jsoup.parse(body, res.actualReqURL());
        // site maintenance page
        if (body.contains("网站正在维护更新")) {
            Element b = doc.select("div > h1").first();
            if (b != null) {
                r.errmsg = b.text();
            }

            r.err = true;
            return;
        }
        Elements els =  doc.select("div.read_book > div.block");

        if (!els.isEmpty()) {

            Element c;

            for (Element el : els) {

                // Blocks without an h2 title link are skipped.
                c = el.select("h2 > a").first();

                if (c != null) {

                    Novel item = new Novel(this);
                    item.name = c.text();
                    item.url = c.absUrl("href");

                    // Labelled paragraphs have their labels stripped for category and author. The
                    // intro keeps the whole latest-chapter line, label included.
                    c = el.select("p:contains(分类：)").first();
                    if (c != null) {
                        item.category = c.text().replace("分类：", "");
                    }

                    c = el.select("p:contains(作者：)").first();
                    if (c != null) {
                        item.author = c.text().replace("作者：", "");
                    }

                    c = el.select("p:contains(最新章节：)").first();
                    if (c != null) {
                        item.intro = c.text();
                    }

                    c = el.select("div.block_img > a > img").first();
                    if (c != null) {
                        item.cover = c.absUrl("src");
                    }

                    r.novels.add(item);

                }
            }

            if (r.novels.size() > 1) {

            }

        }

    }

}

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

public class Shu111 extends AbsBasicSite {

    private static final String SCHEME = "http";
    private static final String HOST = "www.shu111.com";
    private static final String M_HOST = "m.shu111.com";

    public Shu111(Context ctxt, NetClient client) {
        super(ctxt, client);
    }

    @Override
    protected String getNovelHostImp() {
        return "www.shu111.com";
    }

    @Override
    protected String getNovelSiteNameImp() {
        return "書林文學";
    }

    @Override
    public String getEncoding() {
        return "gbk";
    }

    @Override
    public String getNovelIdImp(String url) {
        // The id is the final path segment, which getCoverUrl relies on to build the image path.
        return Uri.parse(url).getLastPathSegment();
    }

    @Override
    protected String getTestURL() {
        return updateToNewURL("http://www.shu111.com/book/103534/", SCHEME, HOST);
    }

    @Override
    protected String useragentImp() {
        return desktop_useragent();
    }

    @Override
    protected void getNovelNameImp(Document doc, NetResponse res, boolean getChapters, GetNovelNameResult gnnr) {
        Element e = doc.select("div > h1.bookTitle").first();
        if(e != null) {
            gnnr.name = e.text();
        }
    }

    @Override
    public String getNovelURLImp(String novelurl) {
        Uri uri = Uri.parse(novelurl);
        List<String> paths = uri.getPathSegments();
        // Two link shapes are accepted. For /book/<x>/..., the first digit run in the second
        // segment is kept, so /book/103534.html gives 103534. For /<n>/<id>/..., both segments
        // must be all digits and the second is the id. Anything else returns null.
        if(paths.size() >= 2) {
            String s = paths.get(0);
            if(s.equalsIgnoreCase("book")) {
                Pattern p = Pattern.compile("\\d+");
                Matcher m = p.matcher(paths.get(1));
                if(m.find()) {
                    return "http://" + HOST + "/book/" + m.group() + "/";
                }
            }
            else if(ToolUtil.isDigitsOnly(s) && ToolUtil.isDigitsOnly(paths.get(1))) {
                return "http://" + HOST + "/book/" + paths.get(1) + "/";
            }
        }
        return null;
    }

    @Override
    public String getCoverUrl(String url, boolean list) {
        // No page is fetched: the cover is placed under the folder from ToolUtil.getImgId and
        // named <id>s.jpg, and the list flag does not change the result.
        String aid = getNovelIdImp(url);
        String imgid = ToolUtil.getImgId(aid);
        return "http://" + HOST + "/files/article/image/" + imgid + "/" + aid + "/" + aid + "s.jpg";
    }

    @Override
    protected String getIntroUrlImp(String novelurl) {
        return updateHost(novelurl, M_HOST);
    }

    @Override
    protected void parseNovelList(String reqURL, Document doc, NetResponse res, NovelListLoadResult r) {
        int offset;

        // The first row is dropped as the table header, so a table holding only that row yields no
        // novels.
        Elements els = doc.select("table.table > tbody > tr");
        if(els.size() > 1) {
            els.remove(0);

            // The first data row's cell count sets the layout for every row: with more than five
            // cells, the update column moves right by one. child(offset + 3) then reads the fourth
            // cell for five-cell rows and the fifth cell for wider ones.
            int x = els.get(0).children().size();
            offset = x > 5 ? 1 : 0;

            for(Element el : els) {
                // Rows with fewer than five cells are skipped so the fixed child indices below
                // stay in range.
                if(el.children().size() < 5) {
                    continue;
                }

                Element c = el.child(0).select("a").first();
                if(c != null) {
                    Novel item = new Novel(this);
                    item.name = c.text();
                    item.url = c.absUrl("href");

                    item.intro = el.child(1).text();
                    item.author = el.child(2).text();
                    item.update = el.child(offset + 3).text();

                    r.novels.add(item);
                }
            }

            // A next page is recorded only when more than one novel was parsed.
            if(r.novels.size() > 1) {
                Element c = doc.select("ul.pagination > li > a.next").first();
                if(c != null) {
                    r.nextpageurl = c.absUrl("href");
                }
            }
        }
    }

    @Override
    protected void parseChapters(Document doc, String reqURL, NetResponse res, String novelname, List<Chapter> chapters,
            ChaptersLoadResult r) {
        // Only linked dd entries are read, so the index yields no heading-only Chapter records.
        Elements els = doc.select("div#list-chapterAll > dl > dd > a");

        if(!els.isEmpty()) {
            for(Element el : els) {
                Chapter chapter = new Chapter();
                chapter.name = el.text();
                chapter.url = el.absUrl("href");
                chapters.add(chapter);
            }
        }
    }

    @Override
    protected void cacheContent(String url, String chapter_url, NetResponse res, boolean cache_imgs, boolean download,
            boolean checkFloors, ContentCacheFile cacheFile, String folder, ContentLoadResult r) throws IOException {
        // Parsed with the actual request URL as base; a missing div#htmlContent sets r.unexpected
        // and leaves the content unset.
        Element b = Jsoup.parse(res.body(), res.actualReqURL()).select("div#htmlContent").first();
        if(b == null) {
            r.unexpected = true;
        }
        else {
            cleanHtml(b, false);
            handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);
            Matcher m = Pattern.compile("\r|\n").matcher("");
            // Line breaks are stripped only when present, and this happens after cleanHtml and
            // handleImages have modified b.
            String tmp_str = m.reset(b.html()).find() ? m.replaceAll("") : b.html();
            cacheFile.content = tmp_str;
        }
    }

    @Override
    protected void searchNovelsImp(int type, String catId, String search, boolean allsites, SearchNovelsResult r)
            throws IOException {
        String nsearch = search;
        if(allsites) {
            nsearch = LangUtils.getInstance(getContext()).convert(search, web_encoding_big5());
        }

        // The query is percent-encoded with getEncoding(), so its bytes match the site's GBK
        // charset.
        String nurl = SCHEME + "://" + M_HOST + "/user/search.html?searchstr=" + URLEncoder.encode(nsearch, getEncoding());
        NetResponse res = getNetResponse(
                new MyRequest.Builder().url(nurl).referer(SCHEME + "://" + M_HOST + "/").build());
        if(!res.isSuccessful()) {
            r.err = true;
            r.errmsg = res.message() + " (" + res.code() + ")";
        }
        else {
            processSearchResults(res, r);
        }
    }

    @Override
    protected boolean isSearchSupportedImp() {
        return false;
    }

    @Override
    protected void processSearchResults(NetResponse res, SearchNovelsResult r) {
        Element c;

        Document doc = Jsoup.parse(res.body(), res.actualReqURL());
        Elements els = doc.select("ul#result > li");
        if(!els.isEmpty()) {
            for(Element el : els) {
                c = el.select("a > h1").first();
                if(c != null) {
                    Novel item = new Novel(this);
                    item.name = c.text();

                    // The link wrapping the h1 supplies the book URL, and update is read only when
                    // that link holds exactly three spans.
                    c = c.parent();
                    item.url = c.absUrl("href");

                    Elements spans = c.select("p > span");
                    if(spans.size() == 3) {
                        item.update = spans.get(2).text();
                    }

                    c = el.select("a > p").first();
                    if(c != null) {
                        item.intro = c.text();
                        // An intro shorter than three characters after trimming is replaced by the
                        // text of the last link inside a p, if one exists.
                        if(item.intro.trim().length() < 3) {
                            c = el.select("p > a").last();
                            if(c != null) {
                                item.intro = c.text();
                            }
                        }
                    }

                    c = el.select("img").first();
                    // GIF images are skipped, so the cover stays unset for them.
                    if(c != null && !c.absUrl("src").endsWith(".gif")) {
                        item.cover = c.absUrl("src");
                    }
                    r.novels.add(item);
                }
            }

            if(r.novels.size() > 1) {

            }
        }
    }

}

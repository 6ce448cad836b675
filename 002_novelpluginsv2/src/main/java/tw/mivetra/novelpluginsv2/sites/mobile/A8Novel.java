/*
 * Adapts one novel website to the AbsBasicSite plugin hooks by scraping its pages with jsoup
 * selectors. Novel URLs in many path shapes are reduced to a canonical novelbooks/<id>/ address,
 * and getNovelIdImp reads the id back from it; these two methods build the chapter, intro and
 * content URLs. Listing, search and chapter index pages yield Novel and Chapter entries, each
 * pointing at a readbook URL that encodes gid, aid and cid. Fetching chapter text takes two
 * requests: the read page first, then the real text URL, which is assembled from variables found
 * in an inline script. cacheContent then strips and stores the text.
 */
package tw.mivetra.novelpluginsv2.sites.mobile;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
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
import tw.mivetra.novelpluginsv2.sites.AbsBasicSite;

/**
 * Site hooks called by AbsBasicSite; the fields below hold the scheme and host for the canonical
 * URLs built here.
 */
public class A8Novel extends AbsBasicSite {

    /**
     * Scheme and host joined into every novelbooks, episode, readbook, read and search URL in this
     * class.
     */
    private static final String SCHEME = "https";
    private static final String HOST = "8book.com";
    private static final String MOBILE_HOST = "m.8book.com";

    public A8Novel(Context ctxt, NetClient client) {
        super(ctxt, client);
    }

    @Override
    protected boolean web_encoding_big5() {
        // Also passed as the conversion flag to LangUtils.convert when searchNovelsImp searches
        // across all sites.
        return true;
    }

    @Override
    protected String getNovelHostImp() {
        return "www.8novel.com";
    }

    @Override
    protected String getNovelSiteNameImp() {
        return "無限小說";
    }

    @Override
    protected void getNovelNameImp(Document doc, NetResponse res, boolean getChapters, GetNovelNameResult gnnr) {
        // Stays null unless a plain anchor is found below; then the div > h2 heading is used
        // instead.
        Element e = null;

        if (getChapters) {
            Elements as = doc.select("a[href=#]");
            // With no a[href=#] anchors at all, the method returns without setting a name and
            // skips the heading fallback.
            if (as.size() == 0) {
                return;
            }

            for (Element a : as) {
                // Anchors with an onClick handler are skipped; the first one without it is taken
                // as the title link.
                if (!a.hasAttr("onClick")) {
                    e = a;
                    break;
                }
            }
        }

        if (e == null) {
            e = doc.select("div > h2").first();
        }

        if (e != null) {
            // The name is left unset when neither the anchor nor the heading exists.
            gnnr.name = e.text();
        }
    }

    @Override
    public String getNovelURLImp(String novelurl) {
        Uri uri = Uri.parse(novelurl);
        List<String> paths = uri.getPathSegments();
        String s, r;

        // Every recognized shape needs at least two path segments, e.g. /read/456/.
        if (paths.size() < 2) {
            return null;
        }

        s = paths.get(0);
        if (s.equalsIgnoreCase("books") || s.equalsIgnoreCase("book")) {
            Pattern p = Pattern.compile("\\d+");
            Matcher m = p.matcher(paths.get(1));
            if (m.find()) {
                r = SCHEME + "://" + HOST + "/novelbooks/" + m.group() + "/";
            } else {
                r = null;
            }
        }
        else if ((s.equalsIgnoreCase("novelbooks") || s.equalsIgnoreCase("read") || s.equalsIgnoreCase(
                "novel") || s.equalsIgnoreCase("episode")) && ToolUtil.isDigitsOnly(paths.get(
                1))) {
            // Here the second segment must be all digits and is used unchanged, e.g.
            // /episode/456/2.html gives novelbooks/456/.
            r = SCHEME + "://" + HOST + "/novelbooks/" + paths.get(1) + "/";
        }
        else if (s.equalsIgnoreCase("readbook") && paths.size() > 2 && ToolUtil.isDigitsOnly(paths.get(2))) {
            // readbook URLs carry gid in the second segment and the novel id in the third, e.g.
            // /readbook/7/456/789.html gives novelbooks/456/.
            r = SCHEME + "://" + HOST + "/novelbooks/" + paths.get(2) + "/";
        } else {
            r = null;
        }

        return r;
    }

    @Override
    protected String getIntroUrlImp(String novelurl) {
        String aid = getNovelIdImp(novelurl);
        // Falls back to the URL as given when no id can be read from it.
        return aid != null ? SCHEME + "://" + HOST + "/novelbooks/" + aid + "/" : novelurl;
    }

    @Override
    protected void parseNovelList(String reqURL, Document doc, NetResponse res, NovelListLoadResult r) {
        // Each result row yields one Novel; rows without a strong > a title link are skipped.
        Elements els = doc.select("div.col-12 > div.row");

        if (!els.isEmpty()) {
            for (Element el : els) {
                Element c = el.select("strong > a").first();
                if (c == null) {
                    continue;
                }

                Novel item = new Novel(this);

                item.name = c.text();
                item.url = c.absUrl("href");

                c = el.select("div.text-muted > small").first();
                if (c != null) {
                    item.intro = c.text();
                }

                c = el.select("div.m-auto img").first();
                if (c != null) {
                    item.cover = c.absUrl("src");
                }

                r.novels.add(item);
            }

            // next page?
            if (r.novels.size() > 1) {

                // The last pager link is taken to point at the final page; the first run of digits
                // in its absolute URL becomes the last page number.
                Element c = doc.select("div.pager > ul > li > a").last();

                if (c != null) {
                    Pattern p = Pattern.compile("\\d+");
                    Matcher m = p.matcher(c.absUrl("href"));
                    // get the last page#
                    if (m.find()) {
                        int lp = Integer.parseInt(m.group());
                        int cp = 1;
                        // The current page number is the first run of digits in the request's last
                        // path segment, and stays 1 when there is none.
                        String s = Uri.parse(reqURL).getLastPathSegment();

                        // get current page#
                        if (m.reset(s).find()) {
                            cp = Integer.parseInt(m.group());
                        }

                        if (cp + 1 <= lp) {
                            // Example: current page 2 and last page 5 rewrite the link's
                            // "<n>.html" to "3.html"; on the last page no next URL is set.
                            r.nextpageurl = c.absUrl("href").replaceAll("\\d+\\.html", (cp + 1) + ".html");
                        }
                    }

                }
            }

        }

    }

    @Override
    protected String getChaptersUrlImp(String url) {
        // The chapter index lives on the same canonical novelbooks page as the novel itself.
        return getNovelURLImp(url);
    }

    @Override
    protected void parseChapters(
            Document doc, String reqURL, NetResponse res, String novelname, List<Chapter> chapters, ChaptersLoadResult r) {

        // hasChildChaptersImp picks the mode: grouped page entries loaded later by
        // parseChildChapters, or a flat list read from this page.
        if(hasChildChaptersImp()) {
            int page = 1;
            Element b = doc.select("span.pc").first();
            // get chapter page count
            if (b != null) {
                try {
                    // A missing or non-numeric page count leaves a single page.
                    page = Integer.parseInt(b.text());
                } catch (NumberFormatException e) {
                }
            }

            // get lang part
            b = doc.select("div.folder").first();
            if (b != null) {
                String pid = b.attr("pid");
                // aid is the novel id read back from the canonical URL of the page being parsed.
                String aid = getNovelIdImp(getNovelURLImp(reqURL));
                String gid = null;

                Elements as = doc.select("div.item-navbar > small > a");
                if (as.size() >= 3) {
                    // gid is the last path segment of the second breadcrumb link, and is only read
                    // when at least three links exist.
                    gid = Uri.parse(as.get(1).absUrl("href")).getLastPathSegment();
                }

                if (gid == null) {
                    // Without gid no chapter URL can be built, so the result is flagged and
                    // nothing is added.
                    r.unexpected = true;
                    return;
                }



                for (int i = 1; i <= page; i++) {
                    Chapter chapter = new Chapter();

                    chapter.name = "第 " + i + " 頁";
                    chapter.isGroup = true;

                    // first page?
                    if (i == 1) {
                        // The weakapp_cat query carries gid to parseChildChapters;
                        // getChildChaptersUrlImp removes it again before the request.
                        chapter.url = res.actualReqURL() + "?weakapp_cat=" + gid;
                    }
                    else {
                        // Later pages use the episode path with the folder's pid and page number,
                        // e.g. /episode/456/<pid>/2.html?weakapp_cat=<gid>.
                        chapter.url = SCHEME + "://" + HOST + "/episode/" + aid + "/" + pid + "/" + i + ".html?weakapp_cat=" + gid;
                    }

                    chapters.add(chapter);
                }

            }
        }
        else {
            // get lang part
            Element b = doc.select("div.folder").first();
            // The flat branch needs the same folder element and gid as the grouped branch and adds
            // nothing when either is absent.
            if (b != null) {
                b.attr("pid");
                String aid = getNovelIdImp(getNovelURLImp(reqURL));
                String gid = null;

                Elements as = doc.select("div.item-navbar > small > a");
                if (as.size() >= 3) {
                    gid = Uri.parse(as.get(1).absUrl("href")).getLastPathSegment();
                }

                if (gid == null) {
                    r.unexpected = true;
                    return;
                }

                // get chapters
                Elements els = doc.select("li.episode_li > a");

                // Each link's query string is the chapter id, e.g. a link ending in ?789 becomes
                // readbook/<gid>/456/789.html; getContentResp later reads 789 back from the last
                // path segment.
                if (!els.isEmpty()) {
                    for (Element el : els) {
                        String cid = Uri.parse(el.absUrl("href")).getQuery();

                        Chapter chapter = new Chapter();
                        chapter.name = el.text();
                        chapter.url = SCHEME + "://" + HOST + "/readbook/" + gid + "/" +  aid + "/" + cid + ".html";

                        chapters.add(chapter);
                    }
                }

            }



        }

    }

    @Override
    protected String getChildChaptersUrlImp(String url) {
        // Removes only the weakapp_cat marker added in parseChapters, e.g. ...2.html?weakapp_cat=7
        // becomes ...2.html.
        return url.replaceAll("\\?weakapp_cat=\\d+", "");
    }

    @Override
    protected void parseChildChapters(Document doc, String reqURL, NetResponse res, List<Chapter> outchapters, ChaptersLoadResult r) {
        // gid comes from the weakapp_cat marker set in parseChapters; without it the page cannot
        // be mapped and the result is flagged.
        String gid = Uri.parse(reqURL).getQueryParameter("weakapp_cat");
        if(gid == null) {
            r.unexpected = true;
            return;
        }

        String aid = getNovelIdImp(getNovelURLImp(reqURL));
        if(aid == null) {
            r.unexpected = true;
            return;
        }

        Elements els;

        // first page or subsequent page?
        if (reqURL.contains("episode")) {
            els = doc.select("body > a");
        } else {
            els = doc.select("div.subtitles > ul a");
        }

        if (!els.isEmpty()) {

            for (Element el : els) {
                String cid = Uri.parse(el.absUrl("href")).getQuery();

                Chapter chapter = new Chapter();
                chapter.name = el.text();
                chapter.url = SCHEME + "://" + HOST + "/readbook/" + gid + "/" +  aid + "/" + cid + ".html";
                // Marks the chapter as belonging to the group entry whose page produced it.
                chapter.hasParent = true;

                outchapters.add(chapter);
            }
        }
    }

    @Override
    protected boolean hasChildChaptersImp() {
        // Returning false makes parseChapters build the flat chapter list.
        return false;
    }

    @Override
    protected NetResponse getContentResp(String url, String chapter_url, String useragent) throws IOException {
        Uri uri = Uri.parse(chapter_url);
        String aid = getNovelIdImp(url);
        String cid = uri.getLastPathSegment().replace(".html", "");
        String nchapter_url = SCHEME + "://" + HOST + "/read/" +  aid + "/?" + cid;
        MyRequest.Builder builder = new MyRequest.Builder().url(nchapter_url);
        NetResponse res = getNetResponse(builder.build());

        if (!res.isSuccessful()) {
            return res;
        }

        Document doc = Jsoup.parse(res.body(), res.actualReqURL());
        Elements scripts = doc.select("script");
        Element c = null;
        for(Element script : scripts) {
            if (script.data().contains("unescape")) {
                c = script;
                break;
            }
        }

        // Without a script that calls unescape, the read page itself is returned as the content
        // response.
        if (c == null) {
            return res;
        }

        // collect script variables
        HashMap<String, String> vars = new HashMap<>();
        // Collects each "var name = value;" in the script; values are stripped of spaces, quotes
        // and ".split(',')".
        Pattern p = Pattern.compile("var\\s*([^=]+)=([^;]+);");
        Matcher m = p.matcher(c.data());
        Pattern p2 = null;
        String result = null;

        while(m.find()) {
            String key = m.group(1).trim();
            String val = m.group(2).trim().replace(" ", "").replace(".split(',')", "").replaceAll("['\"]", "");

            if (val.length() == 0) {
                continue;
            }

            // statement
            if (val.contains(".indexOf(")) {
                // A value computed with indexOf is taken to resolve to the chapter id, so cid is
                // stored in its place.
                vars.put(key, cid);
            }
            else {
                String[] arrays = val.split(",");
                // arrays?
                if (arrays.length == 1 || (ToolUtil.isDigitsOnly(arrays[0]) && ToolUtil.isDigitsOnly(arrays[1]))) {
                    if (arrays.length > 1) {
                        p2 = Pattern.compile(key + "\\[" + key + "[^(]+\\(([^)]+)\\)\\+");
                        result = arrays[arrays.length - 1];
                    }
                    else {
                        vars.put(key, val);
                    }
                }
            }
        }

        // parse unescape(...)
        p = Pattern.compile("unescape\\((.+)\\),\\s*function\\(");
        m = p.matcher(c.data());
        if (m.find()) {
            String unescape = m.group(1);

            if (p2 != null && result != null) {
                m = p2.matcher(unescape);
                if (m.find()) {
                    String statement = m.group(1);
                    // The indexing argument is expected to be "a*b%c,d": four variable names whose
                    // values give the slice start and length.
                    p2 = Pattern.compile("([^*]+)\\*([^%]+)%([^,]+),(.+)");
                    Matcher m2 = p2.matcher(statement);

                    if (m2.find()) {
                        String k1 = m2.group(1).trim();
                        String k2 = m2.group(2).trim();
                        String k3 = m2.group(3).trim();
                        String k4 = m2.group(4).trim();

                        try {
                            // A name missing from vars makes parseInt throw NumberFormatException,
                            // which keeps the read-page response.
                            int v1 = Integer.parseInt(vars.get(k1));
                            int v2 = Integer.parseInt(vars.get(k2));
                            int v3 = Integer.parseInt(vars.get(k3));
                            int v4 = Integer.parseInt(vars.get(k4));
                            // Example: values 3, 5, 7 and 4 give offset 15 % 7 = 1, so
                            // result.substring(1, 5) is taken.
                            int offset = v1 * v2 % v3;

                            result = result.substring(offset, offset + v4);
                            // The matched array expression is replaced by the sliced text, then
                            // each remaining variable name is swapped for its collected value.
                            unescape = m.replaceAll(result);

                            for(String k : vars.keySet()) {
                                unescape = unescape.replace(k, vars.get(k));
                            }

                            // Dropping quotes and plus signs joins the string pieces into one
                            // percent-encoded path, which is then decoded as UTF-8.
                            unescape = unescape.replaceAll("['+]", "");
                            // got chapter url
                            String nurl = SCHEME + "://" + HOST + URLDecoder.decode(unescape, "utf8");
                            MyRequest myRequest = new MyRequest.Builder()
                                    .url(nurl)
                                    .referer(nchapter_url)
                                    .build();
                            // The second request sends the read page as referer, and its response
                            // replaces the first one.
                            res = getNetResponse(myRequest);
                        } catch (NumberFormatException _e) {
                        }
                    }
                }
            }
        }


        return res;
    }

    @Override
    protected void cacheContent(
            String url, String chapter_url, NetResponse res, boolean cache_imgs, boolean
            download, boolean
            checkFloors, ContentCacheFile cacheFile, String folder, ContentLoadResult r) throws IOException {

        // Only the body of the fetched text page is kept as chapter content.
        Element b = Jsoup.parse(res.body(), res.actualReqURL()).select("body").first();

        if (b == null) {
            r.unexpected = true;
            return;
        }

        // Removes every div under body along with its contents, leaving the text nodes and other
        // elements that sit directly in body.
        b.select("div").remove();

        cleanHtml(b, false);

        handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);
        // The content is stored after cleaning and image handling, so it holds the processed HTML.
        cacheFile.content = b.html();

    }

    @Override
    public String getNovelIdImp(String url) {
        // Expects a URL with at least one path segment, and two when the first is not books.
        List<String> paths = Uri.parse(url).getPathSegments();
        String s;

        if (paths.get(0).equalsIgnoreCase("books")) {
            // books URLs carry the id in "novelbook_<digits>.html", e.g. novelbook_123.html gives
            // 123.
            Pattern p = Pattern.compile("novelbook_(\\d+).html");
            Matcher m = p.matcher(url);
            m.find();
            s = m.group(1);
        } else {
            // For other shapes, including the canonical /novelbooks/123337/, the second segment is
            // the id.
            s = paths.get(1);
        }

        return s;
    }

    @Override
    protected void searchNovelsImp(int type, String catId, String search, boolean allsites, SearchNovelsResult r) throws IOException {
        Context ctxt = getContext();

        String nsearch = search;
        // The keyword's script is converted only for searches that span all sites; a search on
        // this site sends it as typed.
        if (allsites) {
            nsearch = LangUtils.getInstance(ctxt).convert(search, web_encoding_big5());
        }

        // The search is a form POST of a single key field to /search/.
        MyRequest req = new MyRequest.Builder().url(SCHEME + "://" + HOST + "/search/")
                .post(new KeyValue[]{
                        new KeyValue("key", nsearch)
                })
                .build();
        NetResponse res = getNetResponse(req);

        if (!res.isSuccessful()) {
            r.err = true;
            // A failed request is reported as the status message followed by the code in
            // parentheses.
            r.errmsg = res.message() + " (" + res.code() + ")";
        } else {
            processSearchResults(res, r);
        }
    }

    @Override
    protected void processSearchResults(NetResponse res, SearchNovelsResult r) {
        Document doc = Jsoup.parse(res.body(), res.actualReqURL());
        // Each div.mb-1 block is one result; blocks without an a.text-blue title link are skipped.
        Elements els = doc.select("div.mb-1");

        if (!els.isEmpty()) {
            for (Element el : els) {
                Element c = el.select("a.text-blue").first();
                if (c == null) {
                    continue;
                }

                Novel item = new Novel(this);

                item.name = c.text();
                item.url = c.absUrl("href");

                c = el.select("div.picsize > a > img").first();
                if (c != null) {
                    item.cover = c.absUrl("src");
                }

                c = el.select("i.isnew").first();
                // The intro comes from the i.isnew element, or from an eps element when that is
                // missing or blank.
                if (c == null || ToolUtil.trim(c.text()).length() == 0) {
                    c = el.select("eps").first();
                }

                if (c != null) {
                    item.intro = c.text();
                }

                r.novels.add(item);
            }

            // next page?
            if (r.novels.size() > 1) {
                Element c = doc.select("div.pager > ul > li > a").last();

                if (c != null) {
                    try {
                        // The last pager link's page parameter is taken as the total page count,
                        // and is 1 when absent.
                        String stp = Uri.parse(c.absUrl("href")).getQueryParameter("page");
                        int tp = 1;

                        if (stp != null) {
                            tp = Integer.parseInt(stp);
                        }

                        int cp = 1;
                        // The current page comes from the page parameter of the URL actually
                        // requested, and is 1 when absent.
                        String scp = Uri.parse(res.actualReqURL()).getQueryParameter("page");
                        if (scp != null) {
                            cp = Integer.parseInt(scp);
                        }

                        if (cp + 1 <= tp) {
                            // Example: current page 1 of 4 turns page=4 in the link into page=2; a
                            // non-numeric page value leaves no next URL.
                            r.nextpageurl = c.absUrl("href").replaceAll("page=\\d+", "page=" + (cp + 1));
                        }

                    } catch (NumberFormatException _e) {
                    }
                }
            }

        }
    }

    @Override
    public String getEncoding() {
        return "utf8";
    }

    @Override
    protected String getTestURL() {
        // Uses a fixed canonical novel page, passed through the inherited updateToNewURL with this
        // class's scheme and host.
        return updateToNewURL(SCHEME + "://" + HOST + "/novelbooks/123337/", SCHEME, HOST);
    }
}

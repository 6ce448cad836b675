/*
 * Adapts another novel site to AbsBasicSite, accepting two book address forms and mapping both
 * onto the canonical /<group>_<id>/ path on HOST. The number after the underscore is the book id
 * used for covers. List, chapter index, content and search pages are scraped with jsoup. Chapter
 * links are rebased on the host and scheme of the index page actually requested, and a repeated
 * chapter keeps only its later position. A 503 browser-check page is reported as needing
 * verification rather than as an error, because searchNovelsImp tests needVerify before the
 * status.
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
 * 新笔趣阁
 * www.xbiquge.com
 */
class Xbiquge extends AbsBasicSite {

    Xbiquge(Context ctxt, NetClient client) {
        super(ctxt, client);
    }

    @Override
    protected String getNovelHostImp() {
        return "www.xbiquge.com";
    }

    @Override
    protected String getNovelSiteNameImp() {
        return "新筆趣閣";
    }

    @Override
    protected void getNovelNameImp(Document doc, NetResponse res, boolean getChapters, GetNovelNameResult gnnr) {
        // The div#info heading is preferred and span.title is the fallback for the other layout;
        // with neither, gnnr.name is left untouched.
        Element e = doc.select("div#info > h1").first();
        if (e == null)
            e = doc.select("span.title").first();

        if (e != null)
            gnnr.name = e.text();
    }

    @Override
    public String getNovelURLImp(String novelurl) {
        Uri uri = Uri.parse(novelurl);
        List<String> paths = uri.getPathSegments();
        if (paths.size() >= 1) {
            Pattern p = Pattern.compile("(\\d+)_(\\d+)");
            Matcher m = p.matcher(paths.get(0));
            if (m.find()) {
                return "https://" + HOST + "/" + m.group(1) + "_" + m.group(2) + "/";
            } else if (paths.get(0).equalsIgnoreCase("txt") && paths.size() >= 2) {
                Pattern p1 = Pattern.compile("\\d+");
                Matcher m1 = p1.matcher(paths.get(1));
                if (m1.find()) {
                    String imgid = "0";
                    String aid = m1.group();
                    if (aid.length() > 3) {
                        imgid = aid.substring(0, aid.length() - 3);
                    }
                    return "https://" + HOST + "/" + imgid + "_" + aid + "/";
                }

            }
        }
        // Any other shape returns null, including an empty path or a txt segment without digits.
        return null;
    }

    @Override
    protected String getIntroUrlImp(String novelurl) {
        return updateToNewURL(novelurl, SCHEME, MOBILE_HOST);
    }

    @Override
    public String getCoverUrl(String url, boolean list) {
        // The group is derived as in getNovelURLImp: /1_1717/ gives id 1717 and group 1, so the
        // cover is /cover/1/1717/1717s.jpg on HOST. Ids of three digits or fewer use group 0.
        String aid = getNovelIdImp(url);
        String imgid = "0";
        if (aid == null)
            return null;

        if (aid.length() > 3)
            imgid = aid.substring(0, aid.length()-3);

        return "https://" + HOST + "/cover/" + imgid + "/" + aid + "/" + aid + "s.jpg";
    }

    @Override
    protected void parseNovelList(String reqURL, Document doc, NetResponse res, NovelListLoadResult r) {

        Elements els = doc.select("div#newscontent > div.l > ul > li");
        if (els.size() > 0) {
            for (Element el : els) {
                Novel item = new Novel(this);
                Element c = el.select("span.s2 > a").first();
                // In this layout a row without a span.s2 link is skipped, and only name, URL,
                // author and intro are read.
                if (c != null) {
                    item.name = c.text();
                    item.url = c.absUrl("href");

                    c = el.select("span.s4").first();
                    if (c != null) {
                        item.author = c.text();
                    }

                    c = el.select("span.s3").first();
                    if (c != null) {
                        item.intro = c.text();
                    }

                    r.novels.add(item);
                }
            }
        } else {
            // The grouped novellist layout is read only when the first layout has no rows; every
            // li of every block becomes a novel.
            els = doc.select("div#main > div.novellist");
            if (els.size() > 0) {
                // Captures everything after the first slash of the row's own text, which excludes
                // the link text, as the author. So own text a/b gives author b, and text without a
                // slash leaves the author unset.
                Pattern p2 = Pattern.compile("[^/]*/(.+)");

                for (Element el : els) {
                    Elements vols = el.select("ul > li");
                    if (vols.size() > 0) {
                        for (Element vol : vols) {
                            Element c = vol.select("a").first();
                            if (c == null)
                                continue;

                            Novel item = new Novel(this);
                            item.name = c.text();
                            item.url = c.absUrl("href");

                            Matcher m = p2.matcher(vol.ownText());
                            if (m.find()) {
                                item.author = m.group(1);
                            }

                            r.novels.add(item);
                        }
                    }

                }
            }
        }

    }

    @Override
    protected String getChaptersUrlImp(String url) {
        return updateToNewURL(url, SCHEME, HOST);
    }

    @Override
    protected void parseChapters(Document doc, String reqURL, NetResponse res, String novelname, List<Chapter> chapters, ChaptersLoadResult r) {
        Element b = doc.select("div#list > dl").first();
        Chapter chapter = null;

        if (b != null) {
            Elements els = b.children();
            int count = els.size();

            // Chapter URLs are passed through updateToNewURL with the scheme and host of this
            // index request, so chapters follow whichever host served the list.
            Uri uri = Uri.parse(reqURL);
            String host = uri.getHost();
            String scheme = uri.getScheme();

            for (int i = 0; i < count; i++) {
                Element el = els.get(i);

                // A dt with non-blank bold text becomes a heading entry with no URL, with 全文阅读
                // (full-text reading) removed from its name; a dt without such text adds nothing.
                if (el.outerHtml().startsWith("<dt")) {
                    Element c = el.select("b").first();
                    if (c != null && c.text().trim().length() > 0) {
                        String name = c.text().replace("全文阅读", "");
                        chapter = new Chapter();
                        chapter.name = name;
                        chapters.add(chapter);
                    }
                } else {
                    Element c = el.select("a").first();
                    if (c != null) {
                        chapter = new Chapter();
                        chapter.name = c.text();
                        chapter.url = updateToNewURL(c.absUrl("href"), scheme, host);

                        // an earlier equal entry is replaced by this one
                        if (chapters.contains(chapter)) {
                            chapters.remove(chapter);
                        }
                        chapters.add(chapter);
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
    protected void cacheContent(String url, String chapter_url, NetResponse res, boolean cache_imgs, boolean download, boolean checkFloors, ContentCacheFile cacheFile, String folder, ContentLoadResult r) throws IOException {

        // Parsing against the actual request URL lets relative links and images resolve; a page
        // lacking div#content only sets r.unexpected.
        Document doc = Jsoup.parse(res.body(), res.actualReqURL());
        Element b = doc.select("div#content").first();
        if (b != null) {
            cleanHtml(b, true);
            handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);
            cacheFile.content = b.html();
        } else {
            r.unexpected = true;
        }
    }

    @Override
    public String getNovelIdImp(String url) {
        String aid = null;
        Uri uri = Uri.parse(url);

        List<String> paths = uri.getPathSegments();
        // With no segments there is no id. Otherwise only the last segment is examined and its
        // second number returned, so 1_1717 gives 1717, and a segment without the digits_digits
        // pattern gives null.
        if (paths == null || paths.size() <= 0)
            return null;

        aid = paths.get(paths.size()-1);
        if (aid != null) {
            Pattern p = Pattern.compile("(\\d+)_(\\d+)");
            Matcher m = p.matcher(aid);

            if (m.find())
                return m.group(2);
        }

        return null;
    }

    /**
     * URLs built in this class use these constants. SEARCH_HOST already carries the scheme and a
     * trailing slash, so search.php is appended to it directly.
     */
    private static final String HOST = "www.xxbiquge.net";
    private static final String SCHEME = "https";
    private static final String MOBILE_HOST = "m.xxbiquge.net";
    private static final String SEARCH_HOST = "https://www.xxbiquge.net/";

    @Override
    protected void searchNovelsImp(int type, String catId, String search, boolean allsites, SearchNovelsResult r) throws IOException {
        Context ctxt = getContext();
		String nsearch = search;
		// An all-sites search converts the keyword through LangUtils before it is URL-encoded with
		// getEncoding; otherwise the text is sent as entered.
		if (allsites)
			nsearch = LangUtils.getInstance(ctxt).convert(search, false);
		
		String nurl = SEARCH_HOST+"search.php?keyword="+URLEncoder.encode(nsearch, getEncoding());
		MyRequest req = new MyRequest.Builder()
				.url(nurl)
				.build();
		NetResponse res = getNetResponse(req);
		
		// This must come before isSuccessful, because the challenge page arrives with status 503
		// and would otherwise be reported as an error with its message and code.
		if (needVerify(res)) {
			r.verify = true;
		} else if (!res.isSuccessful()) {
			r.err = true;
			r.errmsg = res.message() + " (" + res.code() + ")";
		} else {
			processSearchResults(res, r);
		}
    }

    @Override
    protected void processSearchResults(NetResponse res, SearchNovelsResult r) {
        Document doc = Jsoup.parse(res.body(), res.actualReqURL());
		Elements els = doc.select("div.result-list > div.result-item");
		if (!els.isEmpty()) {
			for (Element el : els) {
				Element c = el.select("h3 > a").first();
				if (c != null) {
					Novel item = new Novel(this);
					item.url = c.absUrl("href");
					item.name = c.text();
					
					c = el.select("div.result-game-item-pic img").first();
					if (c != null)
						item.cover = c.absUrl("src");
					
					c = el.select("p.result-game-item-desc").first();
					if (c != null)
						item.intro = c.text();
					
					Elements ps = el.select("div.result-game-item-info > p");
					// Four paragraphs are required, though only the first three are read, each
					// taking its last span; with fewer, author, category and update stay unset.
					if (ps.size() >= 4) {
						c = ps.get(0).select("span").last();
						if (c != null)
							item.author = c.text();
						c = ps.get(1).select("span").last();
						if (c != null)
							item.category = c.text();
						c = ps.get(2).select("span").last();
						if (c != null)
							item.update = c.text();
					}
					
					r.novels.add(item);
					
				}
			}
		
			// The next-page anchor containing 下一 (next) is only sought when the result holds more
			// than one novel.
			if (r.novels.size() > 1) {
				Element e = doc.select("div.search-result-page-main > a:contains(下一)").first();
				if (e != null)
					r.nextpageurl = e.absUrl("href");
			}
		}
    }

    @Override
    protected boolean canSearchBothImp() {
        return true;
    }

    @Override
    public String getEncoding() {
        return "utf8";
    }

    @Override
    protected boolean hasCookie() {
        return true;
    }

    @Override
    protected boolean needVerify(NetResponse res) {
        // Both conditions are needed: a 503 alone is an ordinary failure. Only a 503 whose body
        // contains 浏览器安全检查中 (browser security check in progress) counts as a verification
        // challenge.
        return res.code() == 503 && res.body().contains("浏览器安全检查中");
    }


    @Override
    protected String getTestURL() {
        return "https://"+HOST+"/1_1717/";
    }

    @Override
    protected String cookieMap() {
        return "xbiquge_cookie";
    }

}

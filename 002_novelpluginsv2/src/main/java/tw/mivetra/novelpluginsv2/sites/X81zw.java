/*
 * Adapts one novel site to the AbsBasicSite base, which drives the flow and calls these hooks. The
 * hooks normalise book URLs and use jsoup Documents to scrape the book name, list pages, chapter
 * index and chapter text; they also run keyword searches. Book addresses take the form
 * /book/<a>/<b>/, and the last path segment serves as the book id for covers. Chapter-index and
 * content URLs are rewritten onto the HOST constant over https, while intro pages go to
 * MOBILE_HOST. searchNovelsImp hands the response to processSearchResults only after the
 * verification and status checks pass.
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
 * 新八一中文網
 */
public class X81zw extends AbsBasicSite {

    public X81zw(Context ctxt, NetClient client) {
        super(ctxt, client);
    }

    @Override
    protected String getNovelHostImp() {
        return "www.x81zw.com";
    }

    @Override
    protected String getNovelSiteNameImp() {
        return "新八一中文網";
    }

    @Override
    protected void getNovelNameImp(Document doc, NetResponse res, boolean getChapters, GetNovelNameResult gnnr) {
        Element e = null;

        // Only the first matching heading is used; when the page has none, gnnr.name is left as
        // the caller set it.
        e = doc.select("div#info > h1").first();
        if (e != null)
            gnnr.name = e.text();
    }

    @Override
    public String getNovelURLImp(String novelurl) {
        Uri uri = Uri.parse(novelurl);
        List<String> paths = uri.getPathSegments();
        if (paths.size() >= 3 && paths.get(0).equalsIgnoreCase("book")) {
            return "https://" + HOST + "/book/" + paths.get(1) + "/" + paths.get(2) + "/";
        } else {
            return null;
        }
    }

    @Override
    protected String getIntroUrlImp(String novelurl) {
        return updateHost(novelurl, MOBILE_HOST);
    }

    @Override
    public String getCoverUrl(String url, boolean list) {
        // The id is the last path segment, so a URL ending /book/3/3342/ gives aid 3342. The cover
        // path is then files/article/image, the ToolUtil.getImgId value, 3342, 3342s.jpg. A null
        // id gives no cover.
        String aid = getNovelIdImp(url);
        return aid == null ? null : "https://" + HOST + "/files/article/image/" + ToolUtil.getImgId(aid) + "/" + aid + "/" + aid + "s.jpg";
    }


    @Override
    protected void parseNovelList(String reqURL, Document doc, NetResponse res, NovelListLoadResult r) {
        Elements els = doc.select("div#newscontent > div.l > ul > li");
        // Two page layouts are supported; the second selector is tried only when the first matches
        // nothing.
        if (els.isEmpty()) {
            els = doc.select("div#main > div[class^=novelslist] > ul > li");
        }

        if (!els.isEmpty()) {
            for (Element el : els) {
                Novel item = new Novel(this);
                Element c = el.select("span.s2 > a").first();
                // A row without a linked title is skipped entirely, so every novel added here has
                // a name and URL; the other fields stay unset when their span is missing.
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

                    c = el.select("span.s5").first();
                    if (c != null) {
                        item.update = c.text();
                    }

                    c = el.select("span.s1").first();
                    if (c != null) {
                        // Square brackets are stripped, so a category shown as [abc] becomes abc.
                        item.category = c.text().replaceAll("\\[|\\]", "");
                    }

                    r.novels.add(item);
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
            if (!els.isEmpty()) {
                Element c = null;
                boolean skip = false;
                for (Element el : els) {
                    // Each dt resets skip, so a section whose heading contains 最新章节 (latest
                    // chapters) is dropped up to the next dt, keeping that block out of the list.
                    if (el.outerHtml().startsWith("<dt")) {
                        skip = el.text().contains("最新章节");
                    }

                    if (!skip) {
                        // A heading that is not skipped is added too, as a chapter with a name but
                        // no URL; a dd without a link is left out.
                        chapter = new Chapter();
                        chapter.name = el.text().trim();
                        if (el.outerHtml().startsWith("<dd")) {
                            c = el.select("a").first();
                            if (c == null) {
                                continue;
                            }
                            chapter.url = c.absUrl("href");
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
        // The actual request URL is the base URI, so absUrl and image handling resolve relative
        // links against the page really fetched.
        Document doc = Jsoup.parse(res.body(), res.actualReqURL());
        Element b = doc.select("div#content").first();
        if (b != null) {
            cleanHtml(b, true);
            handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);
            cacheFile.content = b.html();
        } else {
            // A missing content block marks the result unexpected and leaves cacheFile.content
            // unset.
            r.unexpected = true;
        }
    }

    @Override
    public String getNovelIdImp(String url) {
        Uri uri = Uri.parse(url);
        // Returns the last path segment, so /book/3/3342/ gives 3342, and a URL with no path gives
        // null.
        return uri.getLastPathSegment();
    }

    private static final String HOST = "www.x81zw.co";
    private static final String SCHEME = "https";
    private static final String MOBILE_HOST = "m.x81zw.co";

	@Override
	protected void searchNovelsImp(int type, String catId, String search, boolean allsites, SearchNovelsResult r) throws IOException {
		
		Context ctxt = getContext();
		String nsearch = search;
		// Only an all-sites search converts the keyword through LangUtils first; otherwise the
		// text is sent as entered, URL-encoded with getEncoding.
		if (allsites)
			nsearch = LangUtils.getInstance(ctxt).convert(search, false);
		
		String nurl = "https://"+HOST+"/search.php?keyword="+URLEncoder.encode(nsearch, getEncoding());
		MyRequest req = new MyRequest.Builder()
				.url(nurl)
				.build();
		NetResponse res = getNetResponse(req);
	
		// Verification is checked before the status, so a challenge page sets r.verify rather than
		// being reported as an error.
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
					// At least four info paragraphs are required. Author, category and update come
					// from the last span of each of the first three; with fewer paragraphs all
					// three stay unset.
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
		
			// The next-page anchor, one containing 下一 (next), is looked up only when the result
			// holds more than one novel.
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
	protected String getTestURL() {
		return "https://"+HOST+"/book/3/3342/";
	}

}

/*
 * Adapts one novel website to the AbsBasicSite base, with /yuedu/<id>/ as the canonical book URL
 * whose last segment is the book id. The chapter list is fetched from the matching /shu/ path.
 * Covers come from the desktop host and intro pages from the mobile host. Search is a GET with the
 * query encoded in the site's GBK charset. List and search pages share one pagination rule that
 * falls back to the last page link.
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

public class Xslou extends AbsBasicSite {

	private static final String SCHEME="https";
	private static final String HOST="www.xslou.com";
	private static final String M_HOST="m.xslou.com"; 
	
	public Xslou(Context ctxt, NetClient client) {
		super(ctxt, client);
	}

	@Override
	protected String getNovelHostImp() {
		return HOST;
	}

	@Override
	protected String getNovelSiteNameImp() {
		return "小說樓";
	}

	@Override
	public String getEncoding() {
		return "gbk";
	}

	@Override
	public String getNovelIdImp(String novelurl) {
		// Android's Uri drops the empty segment after a trailing slash, so .../yuedu/90968/ gives
		// 90968.
		return Uri.parse(novelurl).getLastPathSegment();
	}
	
	@Override
	protected String getTestURL() {
		return updateToNewURL("https://www.xslou.com/yuedu/90968/", SCHEME, HOST);
	}
	
	@Override
	protected void getNovelNameImp(Document doc, NetResponse res, boolean getChapters, GetNovelNameResult gnnr) {
		Element e;
		// The full chapter page carries the title in an h1, while the preview page uses an h2.
		if(getChapters) e = doc.select("div > h1").first();
		else e = doc.select("div > h2").first(); // on preview
		if(e != null) {
			gnnr.name = e.text(); 
		}
	}

	@Override
	public String getNovelURLImp(String novelurl) {
		String rc = null;
		Uri uri = Uri.parse(novelurl);
		List<String> paths = uri.getPathSegments();
		
		// URLs with fewer than two path segments return null.
		if(paths.size() >= 2) {
			String p0 = paths.get(0);
			// yuedu and shu pages share the id in segment 1, so both map to the same canonical
			// URL.
			if(p0.equalsIgnoreCase("yuedu") || p0.equalsIgnoreCase("shu")) {
				rc = String.format("https://www.xslou.com/yuedu/%s/", paths.get(1));
			}
			else if(p0.equalsIgnoreCase("book")) {
				String p1 = paths.get(1);
				// For book pages the first run of digits is taken, so "90968.html" gives 90968. A
				// segment with no digits leaves rc null.
				Pattern p = Pattern.compile("\\d+");
				Matcher m = p.matcher(p1);
								
				if(m.find()) {
					rc = String.format("https://www.xslou.com/yuedu/%s/", m.group());
				}
			}
		}
		
		return rc;
	}

	@Override
	public String getCoverUrl(String novelurl, boolean list) {
		String aid = getNovelIdImp(novelurl);
		String aid1 = ToolUtil.getImgId(aid);
		String url = String.format("https://www.xslou.com/files/article/image/%s/%s/%ss.jpg", aid1, aid, aid);
		return url;
	}

	@Override
	protected String getIntroUrlImp(String novelurl) {
		String aid = getNovelIdImp(novelurl);
		String url = String.format("https://%s/book/%s.html", M_HOST, aid);
		return url;
	}

	@Override
	protected void parseNovelList(String reqURL, Document doc, NetResponse res, NovelListLoadResult r) {
		Elements els = doc.select("ul.update > li");
		
		if(els.isEmpty()) return;
		
		for(Element el : els) {
			// A row needs at least six children. Child 1 holds the title link, child 2 the intro
			// as a link or plain text, and child 3 the update.
			if(el.children().size() < 6) continue;
			
			Element c = el.child(1).select("a").first();
			if(c == null) continue;
			
			Novel item = new Novel(this);
			item.name = c.text();
			item.url = c.absUrl("href");
			c = el.child(2).select("a").first();
			if(c == null) item.intro = el.child(2).text();
			else item.intro = c.text();
			item.update = el.child(3).text();
			r.novels.add(item);
		}
		
		// pagination, falling back to the last page link
		if(r.novels.size() > 1) {
			Element c = doc.select("div.pagelink > a.next").first();
			// Without a next link, the last pager link is used instead. If that link's text is
			// "1", no next page is set.
			if(c == null) c = doc.select("div.pagelink > a").last();
			if(c != null && !c.text().trim().equals("1")) {
				r.nextpageurl = c.absUrl("href");
			}
		}
	}
	
	@Override
	protected String getChaptersUrlImp(String novelurl) {
		// For example, .../yuedu/90968/ becomes .../shu/90968/; a URL without /yuedu/ is returned
		// unchanged.
		return novelurl.replace("/yuedu/", "/shu/");
	}

	@Override
	protected void parseChapters(Document doc, String reqURL, NetResponse res, String novelname, List<Chapter> chapters, ChaptersLoadResult r) {
		Elements els = doc.select("div.list > ul > li > a");
		if(els.isEmpty()) return;
		
		for(Element el : els) {
			Chapter chapter = new Chapter();
			chapter.name = el.text();
			chapter.url = el.absUrl("href");
			chapters.add(chapter);
		}
	}

	@Override
	protected void cacheContent(String novelurl, String chapterurl, NetResponse res, boolean cache_imgs, boolean download_imgs,
			boolean check_update, ContentCacheFile cacheFile, String on_floor, ContentLoadResult r) throws IOException {
		Document doc = Jsoup.parse(res.body(), res.actualReqURL());
		Element b = doc.select("div#booktext").first();
		if(b == null) {
			r.unexpected = true;
			return;
		}
		
		b.select("div > script").parents().remove();
		cleanHtml(b, false);
		handleImages(b, chapterurl, cache_imgs, download_imgs, on_floor, cacheFile, true);
		
		String c = b.html();
		Pattern p = Pattern.compile("\r|\n");
		Matcher m = p.matcher("");
		m.reset(c).find();
		c = m.replaceAll("");
		cacheFile.content = c;
	}

	@Override
	protected void searchNovelsImp(int type, String catId, String search, boolean useSC, SearchNovelsResult r) throws IOException {
		String name = search;
		if(useSC) {
			LangUtils lu = LangUtils.getInstance(getContext());
			// Passes false as the LangUtils conversion flag, unlike sites that pass
			// web_encoding_big5().
			name = lu.convert(name, false);
		}
		
		// The query is percent-encoded in getEncoding()'s charset, which is gbk.
		String reqURL = "https://www.xslou.com/modules/article/search.php?searchkey=" + URLEncoder.encode(name, getEncoding());
		MyRequest req = new MyRequest.Builder().url(reqURL).build();
		NetResponse res = getNetResponse(req);
		if(!res.isSuccessful()) {
			r.err = true;
			r.errmsg = res.message() + " (" + res.code() + ")";
		}
		else {
			processSearchResults(res, r);
		}
	}

	@Override
	protected void processSearchResults(NetResponse res, SearchNovelsResult r) {
		Document doc = Jsoup.parse(res.body(), res.actualReqURL());
		
		Elements els = doc.select("div.searchxx > table.grid > tbody > tr");
		// Row 0 is the header, so a table of one row or none means no results.
		if(els.size() <= 1) return;
		
		els.remove(0); // rm the table header
		for(Element el : els) {
			// Cells 0, 1, 2 and 4 supply title link, intro, author and update; shorter rows are
			// skipped.
			if(el.children().size() < 6) continue;
			
			Element c = el.child(0).select("a").first();
			if(c == null) continue;
			
			Novel item = new Novel(this);
			item.name = c.text();
			item.url = c.absUrl("href");
			item.intro = el.child(1).text();
			item.author = el.child(2).text();
			item.update = el.child(4).text();
			r.novels.add(item);
		}
		
		// pagination, falling back to the last page link
		if(r.novels.size() > 1) {
			Element c = doc.select("div.pagelink > a.next").first();
			if(c == null) c = doc.select("div.pagelink > a").last();
			if(c != null && !c.text().trim().equals("1")) {
				r.nextpageurl = c.absUrl("href");
			}
		}
	}

}

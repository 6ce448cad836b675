/*
 * Adapts one novel website to the AbsBasicSite base, with /book/<digits>/ as the canonical book
 * URL and its last segment as the id. Chapter and content URLs are passed through updateToNewURL
 * with this site's scheme and host. Intro pages are the same path on the mobile host. Chapters are
 * read from a dl in which dt headers mark sections, and the section under the "最新章节" header is
 * left out. Search is switched off: isSearchSupportedImp returns false and both search methods are
 * empty.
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

import tw.mivetra.novelpluginsv2.ToolUtil;
import tw.mivetra.novelpluginsv2.dao.Chapter;
import tw.mivetra.novelpluginsv2.dao.ChaptersLoadResult;
import tw.mivetra.novelpluginsv2.dao.ContentCacheFile;
import tw.mivetra.novelpluginsv2.dao.ContentLoadResult;
import tw.mivetra.novelpluginsv2.dao.GetNovelNameResult;
import tw.mivetra.novelpluginsv2.dao.Novel;
import tw.mivetra.novelpluginsv2.dao.NovelListLoadResult;
import tw.mivetra.novelpluginsv2.dao.SearchNovelsResult;
import tw.mivetra.novelpluginsv2.net.NetClient;
import tw.mivetra.novelpluginsv2.net.NetResponse;

public class Xswang extends AbsBasicSite {

	private static final String SCHEME="https";
	private static final String HOST="www.xswang.com";
	private static final String M_HOST="m.xswang.com";
	
	public Xswang(Context ctxt, NetClient client) {
		super(ctxt, client);
	}

	@Override
	protected String getNovelHostImp() {
		return HOST;
	}

	@Override
	protected String getNovelSiteNameImp() {
		return "筆趣閣 [xswang]";
	}

	@Override
	public String getEncoding() {
		return "utf8";
	}

	@Override
	public String getNovelIdImp(String novelurl) {
		// .../book/39614/ gives 39614, since Android's Uri drops the empty trailing segment.
		return Uri.parse(novelurl).getLastPathSegment();
	}
	
	@Override
	protected String getTestURL() {
		return updateToNewURL("http://www.xswang.com/book/39614/", SCHEME, HOST);
	}
	
	@Override
	protected String useragentImp() {
		return desktop_useragent();
	}
	
	@Override
	protected void getNovelNameImp(Document doc, NetResponse res, boolean getChapters, GetNovelNameResult gnnr) {
		Element e = doc.select("div > h1").first();
		if(e != null)  gnnr.name = e.text(); 
	}

	@Override
	public String getNovelURLImp(String novelurl) {
		String rc = null;
		Uri uri = Uri.parse(novelurl);
		List<String> paths = uri.getPathSegments();
		
		if(paths.size() > 1) {
			String p0 = paths.get(0);
			// The first segment must be "book" and the second digits only; anything else returns
			// null.
			if(p0.equalsIgnoreCase("book") && ToolUtil.isDigitsOnly(paths.get(1))) {
				rc = String.format("https://www.xswang.com/book/%s/", paths.get(1));
			}
		}
		
		return rc;
	}

	@Override
	public String getCoverUrl(String novelurl, boolean list) {
		String aid = getNovelIdImp(novelurl);
		// The cover file is named by the bare id, for example /novel/39614.jpg.
		String url = String.format("https://www.xswang.com/novel/%s.jpg", aid);
		return url;
	}

	@Override
	protected String getIntroUrlImp(String novelurl) {
		return updateHost(novelurl, M_HOST);
	}

	@Override
	protected void parseNovelList(String reqURL, Document doc, NetResponse res, NovelListLoadResult r) {
		Elements els = doc.select("div.update-list > ul > li");
		
		if(els.isEmpty()) return;
		
		for(Element el : els) {
			// A row needs at least five children: child 1 holds the title link, then intro, author
			// and update.
			if(el.children().size() < 5) continue;
			
			Element c = el.child(1).select("a").first();
			if(c == null) continue;
			
			Novel item = new Novel(this);
			item.name = c.text();
			item.url = c.absUrl("href");
			item.intro = el.child(2).text();
			item.author = el.child(3).text();
			item.update = el.child(4).text();
			r.novels.add(item);
		}
		
		// pagination
		if(r.novels.size() > 1) {
			// The next link is found by its text, not by a class.
			Element c = doc.select("div.pages > a:contains(下一)").first();
			if(c != null) {
				r.nextpageurl = c.absUrl("href");
			}
		}
	}
	
	@Override
	protected String getChaptersUrlImp(String novelurl) {
		return updateToNewURL(novelurl, SCHEME, HOST);
	}

	@Override
	protected void parseChapters(Document doc, String reqURL, NetResponse res, String novelname, List<Chapter> chapters, ChaptersLoadResult r) {
		Element b = doc.select("div#list > dl").first();
		if(b == null) return;
		
		Elements els = b.children();
		if(els.isEmpty()) return;
		
		// Skipping starts on, so children before the first dt are dropped. Each dt header turns
		// skipping on if its text contains "最新章节" and off otherwise. A dt that turns skipping off
		// is itself added as an entry, and its url stays unset when it holds no link.
		boolean skip = true;
		for(Element el : els) {
			// A dt is recognised by the start of its serialized HTML.
			if(el.outerHtml().startsWith("<dt")) {
				if(el.text().contains("最新章节")) {
					skip = true;
				}
				else {
					skip = false;
				}
			}
			if(skip) continue;
			
			Chapter chapter = new Chapter();
			chapter.name = el.text();
			
			Element c = el.select("a").first();
			if(c != null) chapter.url = c.absUrl("href");
			
			chapters.add(chapter);
		}
	}
	
	@Override
	protected String getContentUrlImp(String chapterurl, boolean share) {
		return updateToNewURL(chapterurl, SCHEME, HOST);
	}

	@Override
	protected void cacheContent(String novelurl, String chapterurl, NetResponse res, boolean cache_imgs, boolean download_imgs,
			boolean check_update, ContentCacheFile cacheFile, String on_floor, ContentLoadResult r) throws IOException {
		Document doc = Jsoup.parse(res.body(), res.actualReqURL());
		Element b = doc.select("div#content").first();
		if(b == null) {
			r.unexpected = true;
			return;
		}
		
		cleanHtml(b, false);
		handleImages(b, chapterurl, cache_imgs, download_imgs, on_floor, cacheFile, true);
		
		String tmp_str = b.html();
		Pattern p = Pattern.compile("\r|\n");
		Matcher m = p.matcher("");
		m.reset(tmp_str).find();
		tmp_str = m.replaceAll("");
		
		// Removes two site-inserted promotional strings after newlines are stripped. The first
		// pattern matches up to the next full-width exclamation mark followed by its fixed ending.
		tmp_str = tmp_str.replaceAll("天才一秒记住本站地址：[^！]+！无广告！|首发网址ｈｔｔp://m\\.ｘｓｗａng\\.com", "");
		cacheFile.content = tmp_str;
	}

	@Override
	protected void searchNovelsImp(int type, String catId, String search, boolean useSC, SearchNovelsResult result) throws IOException {
	}

	@Override
	protected void processSearchResults(NetResponse res, SearchNovelsResult r) {
	}

	@Override
	protected boolean isSearchSupportedImp() {
		return false;
	}

}

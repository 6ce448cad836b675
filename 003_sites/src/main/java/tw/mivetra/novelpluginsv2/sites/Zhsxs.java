/*
 * Adapts one novel site to the AbsBasicSite pipeline. It turns novel URLs into a canonical
 * chapter-list URL on the main host and parses list, chapter-list, chapter-content and search
 * pages with jsoup. Every network fetch it overrides tries the given URL first. When that host
 * cannot be resolved (UnknownHostException), it repeats the request once with the host swapped for
 * TW_HOST. The intro and cover URLs are always built on TW_HOST. Search results come either as a
 * results table shaped like the list page or as a single book page, and both are turned into Novel
 * items.
 */
package tw.mivetra.novelpluginsv2.sites;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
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
import tw.mivetra.novelpluginsv2.dao.Novel;
import tw.mivetra.novelpluginsv2.dao.NovelListLoadResult;
import tw.mivetra.novelpluginsv2.dao.SearchNovelsResult;
import tw.mivetra.novelpluginsv2.net.MyRequest;
import tw.mivetra.novelpluginsv2.net.NetClient;
import tw.mivetra.novelpluginsv2.net.NetResponse;

public class Zhsxs extends AbsBasicSite {

	private static final String HOST = "www.zhsxs.com";
	private static final String MOBILE_HOST = "m.zhsxs.com";
	private static final String TW_HOST = "tw.zhsxs.com";

	private static final String SCHEME = "http";

	public Zhsxs(Context ctxt, NetClient client) {
		super(ctxt, client);
	}

	@Override
	protected String getNovelHostImp() {
		return HOST;
	}

	@Override
	protected String getNovelSiteNameImp() {
		return "宙斯小說網";
	}

	@Override
	protected String getNovelNameImp(Document doc, NetResponse res, boolean getChapters) {
		Element e = doc.select("td > h1").first();
		return e == null ? null : e.text().trim();
	}

	@Override
	protected NetResponse getNovelNameResp(String novelurl) throws IOException {
		MyRequest req = new MyRequest.Builder().url(novelurl).build();
		NetResponse res;
		try {
			res = getNetResponse(req);
		} catch (UnknownHostException e) {
			req = new MyRequest.Builder().url(updateHost(novelurl, TW_HOST)).build();
			res = getNetResponse(req);
		}
		return res;
	}

	@Override
	public String getNovelURLImp(String novelurl) {
		String aid = null;
		Uri uri = Uri.parse(novelurl);
		List<String> paths = uri.getPathSegments();
		if (paths.size() >= 1) {
			String s = paths.get(0).toLowerCase();
			if (s.startsWith("info-") || s.startsWith("read-") || s.startsWith("chapter-")) {
				Pattern p = Pattern.compile("\\-(\\d+)");
				Matcher m = p.matcher(s);
				if (m.find())
					aid = m.group(1);
			} else if (paths.size() >= 2 && (s.endsWith("book") || s.endsWith("chapter") || s.endsWith("read"))) {
				Pattern p = Pattern.compile("\\d+");
				Matcher m = p.matcher(paths.get(1));
				if (m.find())
					aid = m.group();
			}
		}

		return aid == null ? null : String.format("%s://%s/zhschapter/%s.html", SCHEME, HOST, aid);
	}

	@Override
	protected String getIntroUrlImp(String url) {
		return updateHost(url, TW_HOST);
	}

	@Override
	public String getCoverUrl(String url, boolean list) {
		String s = null;

		Uri uri = Uri.parse(url);
		String lastseq = uri.getLastPathSegment();
		if (lastseq != null) {
			Pattern p = Pattern.compile("(\\d+).html");
			Matcher m = p.matcher(lastseq);
			if (m.find()) {
				s = String.format("%s://%s/images/zhsid/%s.jpg", SCHEME, TW_HOST, m.group(1));
			}
		}

		return s;
	}

	@Override
	protected boolean handle403() {
		return true;
	}

	@Override
	protected NetResponse getNovelListResp(String url, int sortIdx, String useragent) throws IOException {
		NetResponse res;
		try {
			res = super.getNovelListResp(url, sortIdx, useragent);
		} catch (UnknownHostException e) {

			res = super.getNovelListResp(updateHost(url, TW_HOST), sortIdx, useragent);

		}
		return res;
	}

	@Override
	protected void parseNovelList(String reqURL, Document doc, NetResponse res, NovelListLoadResult r) {
		// Rows with no cells or fewer than two links are skipped. Link 1 holds the title and URL, and cells 2,
		// 3 and 4 hold the intro, author and update date.
		Elements els = doc.select("table.updating > tbody > tr");
		if (!els.isEmpty()) {
			for (Element el : els) {

				// Guards row.child() and select() on the rows that follow. The header-count check
				// is in the comment above.
				if (el.children().size() == 0)
					continue;

				Elements as = el.select("a");
				if (as.size() < 2)
					continue;

				Element c = as.get(1);

				Novel item = new Novel(this);

				item.name = c.text(); // 小說名稱
				item.url = c.absUrl("href"); // 網址
				item.author = el.child(3).text(); // 作者
				item.intro = el.child(2).text(); // 簡介
				item.update = el.child(4).text(); // 更新日期

				r.novels.add(item);
			}

			// The next-page link is only looked up when more than one novel was parsed from this
			// page.
			if (r.novels.size() > 1) {
				Element c = doc.select("div.wd4.bor2 > a:contains(下一)").first();
				if (c != null)
					r.nextpageurl = c.absUrl("href");
			}
		}
	}

	@Override
	protected NetResponse getChaptersResp(String url, String useragent) throws IOException {
		NetResponse res;
		try {
			res = super.getChaptersResp(url, useragent);
		} catch (UnknownHostException e) {

			res = super.getChaptersResp(updateHost(url, TW_HOST), useragent);

		}
		return res;
	}

	@Override
	protected void parseChapters(Document doc, String reqURL, NetResponse res, String novelname, List<Chapter> chapters,
			ChaptersLoadResult r) {
		// Only anchors whose absolute URL contains "zhsread" become chapters, so other links in
		// the list cell are skipped. No volume headings are produced, and chapters keep page
		// order.
		Elements els = doc.select("td.chapterlist > a");
		if (!els.isEmpty()) {
			for (Element el : els) {

				String href = el.absUrl("href");

				if (!href.contains("zhsread")) {
					continue;
				}

				Chapter chapter = new Chapter();
				chapter.name = el.text();
				chapter.url = href;

				chapters.add(chapter);
			}
		}
	}

	@Override
	protected NetResponse getContentResp(String url, String chapter_url, String useragent) throws IOException {
		NetResponse res;
		try {
			res = super.getContentResp(url, chapter_url, useragent);
		} catch (UnknownHostException e) {
			// The novel URL and the chapter URL are both rehosted, so the base class sees a
			// consistent pair.
			res = super.getContentResp(updateHost(url, TW_HOST), updateHost(chapter_url, TW_HOST), useragent);
		}
		return res;

	}

	@Override
	protected void cacheContent(String url, String chapter_url, NetResponse res, boolean cache_imgs, boolean download,
			boolean checkFloors, ContentCacheFile cacheFile, String folder, ContentLoadResult r) throws IOException {

		// The page's first td > h1 is only an anchor. The chapter text is searched for among its
		// siblings in the same parent.
		Element b = Jsoup.parse(res.body(), res.actualReqURL()).select("td > h1").first();
		if (b == null) {
			r.unexpected = true;
		} else {
			Element e = null;
			Elements els = b.parent().children();

			if (els.size() == 0) {
				r.unexpected = true;
			} else {

				// 取文字最長的子節點作為內文
				e = els.first();

				int length = e.text().length();

				int count = els.size();
				// The comparison is strict, so on equal lengths the earlier child wins. For
				// lengths [10, 3000, 3000] the child at index 1 is chosen.
				for (int i = 1; i < count; i++) {
					b = els.get(i);
					if (b.text().length() > length) {
						e = b;
						length = b.text().length();
					}
				}

				b = e;

				// Links to /zhsbook pages are unwrapped, which keeps their text but drops the
				// anchor, before general cleaning and image handling.
				b.select("a[href^=/zhsbook]").unwrap();

				cleanHtml(b, true);

				handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);

				cacheFile.content = b.html();
			}

		}

	}

	@Override
	public String getNovelIdImp(String url) {
		Uri uri = Uri.parse(url);
		String lastseq = uri.getLastPathSegment();
		return lastseq == null ? null : lastseq.replace(".html", "");
	}

	@Override
	protected void searchNovelsImp(int type, String catId, String search, boolean allsites, SearchNovelsResult r)
			throws IOException {

		Context ctxt = getContext();

		String nsearch = search;

		// The LangUtils conversion of the keyword is only applied when searching across all sites.
		if (allsites) {
			nsearch = LangUtils.getInstance(ctxt).convert(search, false);
		}

		// The keyword becomes a path segment, so '+' from form encoding is turned into %20. "a b"
		// becomes "a%20b".
		String encoding = URLEncoder.encode(nsearch, getEncoding()).replace("+", "%20");

		String nurl = String.format("%s://%s/zhslist/%s", SCHEME, HOST, encoding);

		MyRequest req = new MyRequest.Builder().url(nurl).build();
		NetResponse res;
		try {
			res = getNetResponse(req);
		} catch (UnknownHostException e) {

			// newBuilder() keeps the rest of the first request and only swaps the URL to TW_HOST.
			res = getNetResponse(req.newBuilder().url(updateHost(nurl, TW_HOST)).build());

		}

		if (!res.isSuccessful()) {
			r.err = true;
			// A non-successful response is reported as "message (code)" and nothing is parsed.
			r.errmsg = res.message() + " (" + res.code() + ")";
			return;
		}

		processSearchResults(res, r);
	}

	@Override
	protected void processSearchResults(NetResponse res, SearchNovelsResult r) {

		Document doc = Jsoup.parse(res.body(), res.actualReqURL());
		Elements els = doc.select("table.updating > tbody > tr");
		if (els.size() > 0) {
			for (Element el : els) {

				if (el.children().size() == 0)
					continue;

				Elements as = el.select("a");
				if (as.size() < 2)
					continue;

				Novel item = new Novel(this);
				Element c = as.get(1);
				item.name = c.text(); // 小說名稱
				item.url = c.absUrl("href"); // 網址
				item.author = el.child(3).text(); // 作者
				item.intro = el.child(2).text(); // 簡介
				item.update = el.child(4).text(); // 更新日期

				r.novels.add(item);
			}

			if (r.novels.size() > 1) {
				Element c = doc.select("div.wd4.bor2 > a:contains(下一)").first();
				if (c != null) {
					r.nextpageurl = c.absUrl("href");
				}
			}

			return;
		} else {

			Element e = doc.select("td.style2").first();
			if (e == null)
				return;

			Element title = e.select("div#novel_title > h1").first();
			Element author = e.select("div > a").first();
			Element url = doc.select("div.style2 > a").first();
			if (title == null || url == null)
				return;

			Novel item = new Novel(this);
			// ownText() keeps only the h1's direct text and drops text from nested elements.
			item.name = title.ownText();
			item.url = url.absUrl("href");

			if (author != null) {
				item.author = author.text();

				// This edits the parsed document in place. Links are removed and <p> tags
				// unwrapped so their text joins the parent's own text. Everything before the
				// 【内容简介】 marker is then dropped, keeping the marker itself. Without the marker,
				// the whole own text is kept.
				Element c = author.parent();
				c.select("a").remove();
				c.select("p").unwrap();
				String t = c.ownText();

				int idx = t.indexOf("【内容简介】");
				if (idx >= 0) {
					t = t.substring(idx);
				}
				item.intro = t;
			}

			r.novels.add(item);
		}

	}

	@Override
	protected NetResponse getMoreSearchResultResp(String url) throws IOException {
		NetResponse res;
		try {
			res = super.getMoreSearchResultResp(url);
		} catch (UnknownHostException e) {

			res = super.getMoreSearchResultResp(updateHost(url, TW_HOST));

		}
		return res;
	}

	@Override
	public String getEncoding() {
		return "utf8";
	}

	@Override
	protected String getTestURL() {
		return "http://www.zhsxs.com/zhschapter/40800.html";
	}

}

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
import tw.mivetra.novelpluginsv2.dao.Novel;
import tw.mivetra.novelpluginsv2.dao.NovelListLoadResult;
import tw.mivetra.novelpluginsv2.dao.SearchNovelsResult;
import tw.mivetra.novelpluginsv2.net.KeyValue;
import tw.mivetra.novelpluginsv2.net.MyRequest;
import tw.mivetra.novelpluginsv2.net.NetClient;
import tw.mivetra.novelpluginsv2.net.NetResponse;

class Zhulang extends AbsBasicSite {

	private static final String HOST = "www.zhulang.com";
	private static final String CHAPTER_HOST = "book.zhulang.com";
	private static final String SEARCH_URL = "http://www.zhulang.com/search/index.html";

	private static final String MM_HOST = "www.xxs8.com";
	private static final String MM_CHAPTER_HOST = "book.xxs8.com";
	private static final String MM_SEARCH_URL = "http://www.xxs8.com/search/index.html";

	private static final String MOBILE_HOST = "m.zhulang.com";

	private static final String SCHEME = "http";

	private boolean mm;

	Zhulang(Context ctxt, NetClient client, boolean mm) {
		super(ctxt, client);
		this.mm = mm;
	}

	@Override
	protected String getNovelHostImp() {
		return mm ? MM_HOST : HOST;
	}

	@Override
	protected String getNovelSiteNameImp() {
		return mm ? "新小說吧" : "逐浪小說網";
	}

	@Override
	protected String getNovelNameImp(Document doc, NetResponse res, boolean getChapters) {

		// Two title locations are tried in order. The second is used only when the first is
		// absent, and ownText() drops text from nested tags.
		Element e = doc.select("div.cover-tit > h2").first();

		if (e == null) {
			e = doc.select("div.cover-left > h2").first();
		}

		return e == null ? null : e.ownText();
	}

	@Override
	public String getNovelURLImp(String novelurl) {

		String aid = null;

		Uri uri = Uri.parse(novelurl);
		List<String> paths = uri.getPathSegments();
		if (paths.size() >= 1) {
			String s = paths.get(0);
			if (s.equalsIgnoreCase("book") || s.equalsIgnoreCase("reward")) {
				if (paths.size() >= 4 && paths.get(2).equalsIgnoreCase("book_id")) {
					Pattern p = Pattern.compile("\\d+");
					Matcher m = p.matcher(paths.get(3));
					if (m.find())
						aid = m.group();
				}
			} else if (ToolUtil.isDigitsOnly(s)) {
				aid = s;
			}
		}

		return aid == null ? null : String.format("%s://%s/%s/", SCHEME, mm ? MM_HOST : HOST, aid);
	}

	@Override
	protected String getIntroUrlImp(String novelurl) {
		return updateScheme(updateHost(novelurl, MOBILE_HOST), "https");
	}

	@Override
	public String getCoverUrl(String url, boolean list) {
		String s;
		String aid = getNovelIdImp(url);
		if (aid.length() < 6) {
			s = null;
		} else {
			String a = aid.substring(0, 2);
			String b = aid.substring(2, 4);
			s = mm ? String.format("http://images.zhulang.com/xxs_book_cover/image/%s/%s/%s.jpg", a, Integer.parseInt(b), aid)
					: String.format("http://images.zhulang.com/book_cover/image/%s/%s/%s.jpg", a, Integer.parseInt(b), aid);
		}
		return s;
	}

	@Override
	protected String downloadAltCover(String novelurl, String coverURL) {
		// 封面有兩種格式，提供另一種格式的網址
		String s = null;

		String aid = getNovelIdImp(novelurl);
		if (aid.length() >= 6) {
			String a = aid.substring(0, 2);
			String b = aid.substring(2, 4);

			// The alternate is the other folder from the one getCoverUrl uses. It is returned only
			// when coverURL is not already in that alternate folder; otherwise, or for ids shorter
			// than six characters, null is returned.
			if (mm ? !coverURL.contains("/book_cover/") : !coverURL.contains("/xxs_book_cover/")) {
				s = mm ? String.format("http://images.zhulang.com/book_cover/image/%s/%s/%s.jpg", a, Integer.parseInt(b), aid)
						: String.format("http://images.zhulang.com/xxs_book_cover/image/%s/%s/%s.jpg", a, Integer.parseInt(b), aid);
			}
		}

		return s;
	}

	@Override
	protected void parseNovelList(String reqURL, Document doc, NetResponse res, NovelListLoadResult r) {
		Elements els = doc.select("table.booklist > tbody > tr");
		if (!els.isEmpty()) {

			Matcher m = Pattern.compile("\\d+\\-\\d+\\-\\d+").matcher("");

			for (Element el : els) {

				// A row needs at least six cells and at least three links in cell 1. In order,
				// those links are the bracketed category (brackets stripped), the title link and
				// the intro.
				if (el.children().size() < 6) {
					continue;
				}

				Elements as = el.child(1).select("a");
				if (as.size() < 3)
					continue;

				Novel item = new Novel(this);

				item.name = as.get(1).text(); // 小說名稱
				item.url = as.get(1).absUrl("href"); // 網址

				item.category = as.get(0).text().replaceAll("\\[|\\]", "");
				item.intro = as.get(2).text();
				item.author = el.child(2).text(); // 作者

				// The update column keeps only the first digits-digits-digits run. If there is
				// none, the whole cell text is kept untrimmed.
				if (m.reset(el.child(5).text().trim()).find()) {
					item.update = m.group();
				} else {
					item.update = el.child(5).text(); // 更新資訊
				}

				r.novels.add(item);
			}

			// The next-page link is only looked up when more than three novels were parsed from
			// this page.
			if (r.novels.size() > 3) {
				Element c = doc.select("div.page a.next").first();
				if (c != null)
					r.nextpageurl = c.absUrl("href");
			}
		}

	}

	@Override
	protected String getChaptersUrlImp(String url) {
		// The chapter list lives on a different host than the novel page. Only the host is swapped
		// and the path is kept.
		return mm ? updateHost(url, MM_CHAPTER_HOST) : updateHost(url, CHAPTER_HOST);
	}

	@Override
	protected void parseChapters(Document doc, String reqURL, NetResponse res, String novelname, List<Chapter> chapters,
			ChaptersLoadResult r) {
		Elements els = doc.select("div.catalog-box");
		if (!els.isEmpty()) {

			for (Element el : els) {

				// Each catalog box adds its heading as a Chapter with no url, which marks a
				// volume, followed by that box's chapter links in page order. A box with no links
				// still adds its heading.
				Element c = el.select("div.catalog-tit > h2").first();
				if (c != null) {
					Chapter chapter = new Chapter();
					chapter.name = c.text();
					chapters.add(chapter);
				}

				Elements vols = el.select("div.chapter-list > ul > li > a");
				if (vols.size() == 0)
					continue;

				for (Element vol : vols) {
					Chapter chapter = new Chapter();
					chapter.name = vol.text();
					chapter.url = vol.absUrl("href");
					chapters.add(chapter);
				}

			}

		}
	}

	@Override
	protected void cacheContent(String url, String chapter_url, NetResponse res, boolean cache_imgs, boolean download,
			boolean checkFloors, ContentCacheFile cacheFile, String folder, ContentLoadResult r) throws IOException {

		Element b = Jsoup.parse(res.body(), res.actualReqURL()).select("div.read-content").first();
		if (b == null) {
			r.unexpected = true;
		} else {

			Matcher m = Pattern.compile("\r|\n").matcher("");

			// 章节标题
			b.select("h2").remove();

			b.select("div.textinfo").remove();
			b.select("style").remove();

			b.select("cite").remove();

			cleanHtml(b, true);

			handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);

			// replaceAll resets the matcher and removes every CR and LF from the final HTML, so
			// the cached content is a single line.
			m.reset(b.html()).find();
			String tmp_str = m.replaceAll("");

			cacheFile.content = tmp_str;
		}

	}

	@Override
	public String getNovelIdImp(String url) {
		Uri uri = Uri.parse(url);
		return uri.getPathSegments().get(0);
	}

	@Override
	protected void searchNovelsImp(int type, String catId, String search, boolean allsites, SearchNovelsResult r)
			throws IOException {

		Context ctxt = getContext();
		String nsearch = search;

		if (allsites) {
			// do translate search
			nsearch = LangUtils.getInstance(ctxt).convert(search, false);
		}

		String searchurl = SEARCH_URL;
		if (mm)
			searchurl = MM_SEARCH_URL;

		// Search is a form POST of the keyword as field "k" to the selected site's search URL.
		// Unlike the other site adapter, there is no host fallback here.
		MyRequest req = new MyRequest.Builder().url(searchurl).post(new KeyValue[] { new KeyValue("k", nsearch) }).build();
		NetResponse res = getNetResponse(req);
		if (!res.isSuccessful()) {
			r.err = true;
			r.errmsg = res.message() + " (" + res.code() + ")";
			return;
		}

		processSearchResults(res, r);

	}

	@Override
	protected void processSearchResults(NetResponse res, SearchNovelsResult r) {

		Document doc = Jsoup.parse(res.body(), res.actualReqURL());
		// Each result's dt link is required and supplies the URL and title. Cover, author, intro
		// and the first digits-digits-digits date in the info line are optional and left unset
		// when missing.
		Elements els = doc.select("div.sch-res-list > ul > li > dl");
		if (!els.isEmpty()) {

			Matcher m = Pattern.compile("\\d+\\-\\d+\\-\\d+").matcher("");

			for (Element el : els) {

				Element c = el.select("dt > a").first();
				if (c == null)
					continue;

				Novel item = new Novel(this);
				item.url = c.absUrl("href");
				item.name = c.text().trim();

				c = el.select("dt > a > img").first();
				if (c != null)
					item.cover = c.attr("data-src");

				c = el.select("dt > a.book-author").first();
				if (c != null)
					item.author = c.text().trim();

				c = el.select("dd > p.book-summ").first();
				if (c != null)
					item.intro = c.text().trim();

				c = el.select("dd > p.book-info").first();
				if (c != null) {
					if (m.reset(c.text()).find())
						item.update = m.group();
				}

				r.novels.add(item);
			}

			// The next-page link is only looked up when more than one result was parsed.
			if (r.novels.size() > 1) {

				Element c = doc.select("div.page > div > a.next").first();
				if (c != null) {
					r.nextpageurl = c.absUrl("href");
				}
			}
		}
	}

	@Override
	protected boolean canSearchBothImp() {
		return true;
	}

	@Override
	public String getEncoding() {
		return "utf-8";
	}

	@Override
	protected boolean hasCookie() {
		return true;
	}

	@Override
	protected int getCookieType() {
		return mm ? 54 : 33;
	}

	@Override
	protected String getTestURL() {
		return mm ? "http://www.xxs8.com/574980/" : "http://www.zhulang.com/519284/";
	}

}

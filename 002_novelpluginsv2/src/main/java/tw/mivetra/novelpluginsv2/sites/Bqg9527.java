/*
 * Adapts one novel website to the AbsBasicSite pipeline. Book URLs are normalized to a canonical
 * desktop form, and Jsoup selectors read the novel list, the chapter index and the chapter body
 * out of the fetched HTML. Searches are POSTed to the mobile host. The novel id is the last path
 * segment, which also goes into the cover image path, and the intro page is the same URL moved to
 * the mobile host. List pages and search results use the same table layout, so parseNovelList and
 * processSearchResults read rows the same way.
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

public class Bqg9527 extends AbsBasicSite {

	/**
	 * Canonical desktop host; getNovelURLImp and getCoverUrl build their URLs on it.
	 */
	private static final String HOST = "www.bqg9527.com";
	/**
	 * Mobile host, used for the intro page, the search endpoint and the search referer.
	 */
	private static final String M_HOST = "m.bqg9527.com";
	private static final String SCHEME = "https";

	public Bqg9527(Context ctxt, NetClient client) {
		super(ctxt, client);
	}

	@Override
	protected String getNovelHostImp() {
		return HOST;
	}

	@Override
	protected String getNovelSiteNameImp() {
		return "筆趣閣 [bqg9527]";
	}

	@Override
	public String getEncoding() {
		return "utf8";
	}

	@Override
	public String getNovelIdImp(String url) {
		// Android Uri drops the empty segment after a trailing slash, so /book/160263/ yields
		// 160263.
		Uri uri = Uri.parse(url);
		return uri.getLastPathSegment();
	}

	@Override
	protected String getTestURL() {
		return updateToNewURL("https://www.bqg9527.com/book/160263/", SCHEME, HOST);
	}

	@Override
	protected String useragentImp() {
		return desktop_useragent();
	}

	@Override
	protected void getNovelNameImp(Document doc, NetResponse res, boolean getChapters, GetNovelNameResult gnnr) {
		Element e = doc.select("div > h1").first();
		if (e != null) {
			gnnr.name = e.text();
		}

	}

	@Override
	public String getNovelURLImp(String novelurl) {
		Uri uri = Uri.parse(novelurl);
		List<String> paths = uri.getPathSegments();
		if (paths.size() >= 2) {
			String s = paths.get(0);
			if (s.equalsIgnoreCase("book")) {
				Pattern p = Pattern.compile("\\d+");
				Matcher m = p.matcher(paths.get(1));
				if (m.find()) {
					return new StringBuilder().append("https://").append(HOST).append("/book/").append(m.group())
							.append("/").toString();
				}
			} else if (s.equalsIgnoreCase("zh_hant")) {
				// paths.get(1) is present because the outer test needs two segments; the id
				// segment is only read once a third one exists.
				if (paths.get(1).equalsIgnoreCase("book") && paths.size() >= 3) {
					Pattern p = Pattern.compile("\\d+");
					Matcher m = p.matcher(paths.get(2));
					if (m.find()) {
						return new StringBuilder().append("https://").append(HOST).append("/book/").append(m.group())
								.append("/").toString();
					}
				}
			}
		}
		return null;
	}

	@Override
	public String getCoverUrl(String url, boolean list) {
		String aid = getNovelIdImp(url);
		// Cover path is /files/article/image/<imgid>/<aid>/<aid>s.jpg, with imgid derived from the
		// id by ToolUtil.getImgId.
		String imgid = ToolUtil.getImgId(aid);

		return new StringBuilder().append("https://").append(HOST).append("/files/article/image/").append(imgid)
				.append("/").append(aid).append("/").append(aid).append("s.jpg").toString();
	}

	@Override
	protected String getIntroUrlImp(String novelurl) {
		// Intro page keeps the path and moves to the mobile host.
		return updateToNewURL(novelurl, SCHEME, M_HOST);
	}

	@Override
	protected void parseNovelList(String reqURL, Document doc, NetResponse res, NovelListLoadResult r) {
		Elements els = doc.select("table.list-item");
		// Rows are read only when more than one table matches; the first table is dropped as the
		// header.
		if (els.size() > 1) {
			els.remove(0);
			for (Element el : els) {
				// Name and link come from the first article link and the intro from the last one,
				// so with a single link both read the same element.
				Element c = el.select("div.article > a").first();
				if (c != null) {
					Novel item = new Novel(this);
					item.name = c.text();
					item.url = c.absUrl("href");
					c = el.select("span > a[href*=/author/]").first();
					if (c != null) {
						item.author = c.text();
					}
					c = el.select("div.article > a").last();
					if (c != null) {
						item.intro = c.text();
					}
					c = el.select("a > img").first();
					if (c != null) {
						// Cover is taken from the data-original attribute rather than src,
						// resolved against the page URL.
						item.cover = c.absUrl("data-original");
					}
					r.novels.add(item);
				}
			}

			if (r.novels.size() > 1) {

			}
		}
	}

	@Override
	protected void parseChapters(Document doc, String reqURL, NetResponse res, String novelname, List<Chapter> chapters,
			ChaptersLoadResult r) {

		Element b = doc.select("div#list > dl").first();
		if (b != null) {
			Elements els = b.children();
			if (!els.isEmpty()) {
				Element c;
				// Each dt heading re-decides skip: entries under a heading containing 最新章节 are
				// dropped, and later blocks are kept. Because skip starts true, entries before any
				// heading are dropped too.
				boolean skip = true;
				for (Element el : els) {
					if (el.outerHtml().startsWith("<dt")) {
						skip = el.text().contains("最新章节");
					}

					if (skip) {
						continue;
					}

					Chapter chapter = new Chapter();

					// A kept dt heading is added with a name and no URL; a dd without a link is
					// skipped.
					if (el.outerHtml().startsWith("<dt")) {
						chapter.name = el.text();
					} else {
						c = el.select("a").first();
						if (c == null) {
							continue;
						}
						chapter.name = c.text();
						chapter.url = c.absUrl("href");
					}
					chapters.add(chapter);
				}
			}
		}
	}

	@Override
	protected void cacheContent(String url, String chapter_url, NetResponse res, boolean cache_imgs, boolean download,
			boolean checkFloors, ContentCacheFile cacheFile, String folder, ContentLoadResult r) throws IOException {
		Document doc = Jsoup.parse(res.body(), res.actualReqURL());
		Element b = doc.select("div#content").first();

		if (b == null) {
			r.unexpected = true;
		} else {
			// Elements carrying an align attribute are removed before the general cleanup.
			b.select("div[align]").remove();
			cleanHtml(b, false);

			handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);

			Matcher m = Pattern.compile("\r|\n").matcher("");
			m.reset(b.html()).find();
			// Line breaks are stripped from the cleaned HTML, then the fixed banner phrase is cut
			// from the text.
			cacheFile.content = m.replaceAll("").replace("天才一秒记住本站地址：", "");
		}
	}

	@Override
	protected void searchNovelsImp(int type, String catId, String search, boolean allsites, SearchNovelsResult r)
			throws IOException {

		String nsearch = search;
		if (allsites) {
			// For all-site searches the query is converted by LangUtils using this site's
			// web_encoding_big5 flag before it is posted.
			nsearch = LangUtils.getInstance(getContext()).convert(search, web_encoding_big5());
		}

		String nurl = new StringBuilder().append("https://").append(M_HOST).append("/s.php").toString();
		String stype = "articlename";
		// type 2: search by author
		if (type == 2) {
			stype = "author";
		}

		// Posts the fields type, s and an empty submit to /s.php on the mobile host, with the
		// mobile root as referer.
		NetResponse res = getNetResponse(new MyRequest.Builder().url(nurl)
				.post(new KeyValue("type", stype), new KeyValue("s", nsearch), new KeyValue("submit", ""))
				.referer(new StringBuilder().append("https://").append(M_HOST).append("/").toString()).build());

		if (!res.isSuccessful()) {
			r.err = true;
			// Message combines the response text and the status code, e.g. Not Found (404).
			r.errmsg = res.message() + " (" + res.code() + ")";
		} else {
			processSearchResults(res, r);
		}
	}

	@Override
	protected void processSearchResults(NetResponse res, SearchNovelsResult r) {
		Document doc = Jsoup.parse(res.body(), res.actualReqURL());
		// Same row rules as parseNovelList: the first table is a header, and rows without an
		// article link are skipped.
		Elements els = doc.select("table.list-item");
		if (els.size() > 1) {
			els.remove(0);
			for (Element el : els) {
				Element c = el.select("div.article > a").first();
				if (c != null) {
					Novel item = new Novel(this);
					item.name = c.text();
					item.url = c.absUrl("href");
					c = el.select("span > a[href*=/author/]").first();
					if (c != null) {
						item.author = c.text();
					}
					c = el.select("div.article > a").last();
					if (c != null) {
						item.intro = c.text();
					}
					c = el.select("a > img").first();
					if (c != null) {
						item.cover = c.absUrl("data-original");
					}
					r.novels.add(item);
				}
			}

			if (r.novels.size() > 1) {

			}
		}
	}

	@Override
	protected boolean hasSearchTypeImp() {
		// Lets the caller choose a search type, which searchNovelsImp maps to the author field for
		// type 2.
		return true;
	}

}

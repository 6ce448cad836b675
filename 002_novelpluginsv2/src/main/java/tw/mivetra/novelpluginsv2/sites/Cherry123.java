/*
 * Adapts a Big5-encoded novel website to AbsBasicSite. getRealAid maps desktop /data/... URLs and
 * mobile /info/ and /book/ URLs to one numeric id. That id builds the canonical novel URL (a
 * mobile info page) and the chapter-list URL (a mobile book page). parseChapters picks its
 * selector by whether the response came from the mobile host. Names and list pages are read with
 * fallback selectors for several page layouts, and search is reported as unsupported.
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

class Cherry123 extends AbsBasicSite {

	private static final String HOST = "www.cherry123.com";
	private static final String MOBILE_HOST = "m.cherry123.com";
	private static final String SCHEME = "https";

	Cherry123(Context ctxt, NetClient client) {
		super(ctxt, client);
	}

	@Override
	protected boolean web_encoding_big5() {
		// Returns true, consistent with the big5 value from getEncoding.
		return true;
	}

	@Override
	protected String getNovelHostImp() {
		return HOST;
	}

	@Override
	protected String getNovelSiteNameImp() {
		return "紅櫻桃愛情小說書庫";
	}

	@Override
	protected void getNovelNameImp(Document doc, NetResponse res, boolean getChapters, GetNovelNameResult gnnr) {
		// Tries td.p6 first, then div.alist_title > div, then a link in table.title. Only the
		// fallbacks strip 作者： and the 《》 marks from their own text, and if nothing matches the
		// name stays unset.
		Element e = doc.select("td.p6").first();
		String s;
		if (e == null) {
			e = doc.select("div.alist_title > div").first();
			if (e == null) {
				e = doc.select("table.title a").first();
			}
			if (e == null) {
				return;
			}
			s = e.ownText().trim().replace("作者：", "").replaceAll("《|》", "");
		} else {
			s = e.text().trim();
		}
		gnnr.name = s;
	}

	@Override
	public String getNovelURLImp(String novelurl) {
		// Canonical URL is the mobile info page for the id, e.g. 38180 gives
		// /info/cherry123_38180.html; null when no id can be extracted.
		String aid = getRealAid(novelurl);
		if (aid != null) {
			return new StringBuilder().append("https://").append(MOBILE_HOST).append("/info/cherry123_").append(aid).append(".html")
					.toString();
		}
		return null;
	}

	@Override
	protected String getIntroUrlImp(String novelurl) {
		Uri uri = Uri.parse(novelurl);
		// The last digit run of the third path segment is kept, cut to its last five digits
		// (1234567 gives 34567). With fewer than three segments or no digits, the URL is
		// returned unchanged.
		List<String> segs = uri.getPathSegments();
		String said = segs.size() > 2 ? segs.get(2) : "";
		// The lookahead allows only non-digits after the match, so for G3qUk38180 the lone 3 fails
		// and 38180 is taken.
		Pattern p = Pattern.compile("\\d+(?=\\D*$)");
		Matcher m = p.matcher(said);
		if (m.find()) {
			String aid = m.group();
			if (aid.length() > 5) {
				aid = aid.substring(aid.length() - 5);
			}
			novelurl = new StringBuilder().append("https://").append(MOBILE_HOST).append("/info/cherry123_").append(aid).append(".html")
					.toString();
		}
		return novelurl;
	}

	@Override
	protected void parseNovelList(String reqURL, Document doc, NetResponse res, NovelListLoadResult r) {
		Element c;
		// First layout: each cell under a table whose id starts with book is an entry flagged
		// authoronly, named by its text; cells without a link are not added. The second layout is
		// tried only when this finds nothing.
		Elements els = doc.select("table[id^=book] > tbody > tr > td > table > tbody > tr > td");
		if (els.isEmpty()) {
			els = doc.select("td.pt > table > tbody > tr > td > table > tbody > tr");
			// Second layout: the first row is dropped as a header and rows with fewer than three
			// cells are skipped; cell 1 gives the link and cell 2 the category.
			if (els.size() > 1) {
				els.remove(0);
				for (Element el : els) {
					if (el.children().size() < 3) {
						continue;
					}

					c = el.child(1).select("a").first();
					if (c != null) {
						Novel item = new Novel(this);
						item.name = c.text().trim();
						item.url = c.absUrl("href");
						item.category = el.child(2).text().trim();
						r.novels.add(item);
					}
				}
			}
		} else {
			for (Element el : els) {
				Novel item = new Novel(this);
				item.authoronly = true;
				item.name = el.text().trim();
				c = el.select("a").first();
				if (c != null) {
					item.url = c.absUrl("href");
					r.novels.add(item);
				}
			}
		}
	}

	@Override
	protected String getChaptersUrlImp(String url) {
		String aid = getRealAid(url);
		// With an id, the chapter list is the mobile /book/cherry123_<id>/ page; otherwise the
		// given URL is only forced to https.
		return aid == null ? updateScheme(url, SCHEME) : new StringBuilder().append("https://").append(MOBILE_HOST).append("/book/cherry123_").append(aid).append("/").toString();
	}

	@Override
	protected void parseChapters(Document doc, String reqURL, NetResponse res, String novelname, List<Chapter> chapters,
			ChaptersLoadResult r) {

		Elements els;

		// Mobile responses list chapters under ul.chapter_list; desktop pages are scanned for
		// links whose href starts with book.
		if (Uri.parse(res.actualReqURL()).getHost().equalsIgnoreCase(MOBILE_HOST)) {
			els = doc.select("ul.chapter_list > li > a");
		} else {
			els = doc.select("a[href^=book]");
		}
		if (!els.isEmpty()) {
			for (Element el : els) {
				Chapter chapter = new Chapter();
				chapter.name = el.text();
				chapter.url = el.absUrl("href");
				chapters.add(chapter);
			}
		}
	}

	@Override
	protected String getContentUrlImp(String url, boolean get_content) {
		return updateScheme(url, SCHEME);
	}

	@Override
	protected void cacheContent(String url, String chapter_url, NetResponse res, boolean cache_imgs, boolean download,
			boolean checkFloors, ContentCacheFile cacheFile, String folder, ContentLoadResult r) throws IOException {
		Document doc = Jsoup.parse(res.body(), res.actualReqURL());
		Element b = doc.select("div#content").first();

		if (b == null) {
			r.unexpected = true;
		} else {
			// Only line breaks are removed; the rest of the content HTML is kept as it is.
			Matcher m = Pattern.compile("[\r\n]").matcher("");
			m.reset(b.html()).find();
			String tmp_str = m.replaceAll("");
			cacheFile.content = tmp_str;
		}
	}

	@Override
	public String getNovelIdImp(String url) {
		Uri uri = Uri.parse(url);
		// Info URLs yield the second segment without .html, e.g. cherry123_38180; other URLs join
		// the second and third segments with an underscore, so those need three segments or get
		// throws.
		List<String> paths = uri.getPathSegments();
		return paths.get(0).equalsIgnoreCase("info") ? paths.get(1).replace(".html", "") : new StringBuilder().append(paths.get(1)).append("_")
				.append(paths.get(2)).toString();
	}

	@Override
	protected void searchNovelsImp(int type, String catId, String search, boolean allsites, SearchNovelsResult r)
			throws IOException {
		// sorry, searching is not supported.
	}

	@Override
	protected void processSearchResults(NetResponse res, SearchNovelsResult r) {
	}

	@Override
	protected boolean isSearchSupportedImp() {
		return false;
	}

	@Override
	public String getEncoding() {
		return "big5";
	}

	@Override
	protected String getTestURL() {
		return "https://www.cherry123.com/data/book2/G3qUk38180/index.html";
	}

	// pass data, info or book urls
	private String getRealAid(String url) {
		// Mobile info or book URLs yield the digits after an underscore in the second segment,
		// e.g. cherry123_38180.html gives 38180. Desktop /data/ URLs need a third segment and take
		// the digit run that ends it, e.g. G3qUk38180 gives 38180. A segment not ending in digits,
		// or any other shape, leaves null.
		String aid = null;
		Uri uri = Uri.parse(url);
		List<String> paths = uri.getPathSegments();
		String host = uri.getHost().toLowerCase();

		if (paths.size() >= 2) {
			String s = paths.get(0);
			if (host.equals(MOBILE_HOST)) {
				if (s.equalsIgnoreCase("info") || s.equalsIgnoreCase("book")) {
					Pattern p = Pattern.compile("_(\\d+)");
					Matcher m = p.matcher(paths.get(1));
					if (m.find()) {
						aid = m.group(1);
					}
				}
			} else {
				if (s.equalsIgnoreCase("data") && paths.size() >= 3) {
					Pattern p = Pattern.compile("(\\d+)/");
					// The appended slash anchors the match to the end of the segment, so only
					// trailing digits qualify.
					Matcher m = p.matcher(paths.get(2) + "/");
					if (m.find()) {
						aid = m.group(1);
					}
				}
			}
		}
		return aid;
	}

}

/*
 * Site adapter for a novel site that needs a login: it turns novel page URLs into one canonical
 * form, loads list and search pages from a JSON endpoint that returns HTML fragments, scrapes
 * chapter lists and chapter bodies from HTML, and checks the session through cookies and a
 * settings page. Each override supplies one site-specific step to AbsBasicSite. Every handler that
 * parses a page first checks whether the final request URL ends with /auth/login. If it does, the
 * site redirected to its login form, so the handler reports that a login is needed and does not
 * parse.
 */
package tw.mivetra.novelpluginsv2.sites;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import tw.mivetra.chineseutils.LangUtils;
import tw.mivetra.novelpluginsv2.dao.Chapter;
import tw.mivetra.novelpluginsv2.dao.ChaptersLoadResult;
import tw.mivetra.novelpluginsv2.dao.CheckLoggedInResult;
import tw.mivetra.novelpluginsv2.dao.ContentCacheFile;
import tw.mivetra.novelpluginsv2.dao.ContentLoadResult;
import tw.mivetra.novelpluginsv2.dao.GetNovelNameResult;
import tw.mivetra.novelpluginsv2.dao.Novel;
import tw.mivetra.novelpluginsv2.dao.NovelListLoadResult;
import tw.mivetra.novelpluginsv2.dao.SearchNovelsResult;
import tw.mivetra.novelpluginsv2.net.MyRequest;
import tw.mivetra.novelpluginsv2.net.NetClient;
import tw.mivetra.novelpluginsv2.net.NetResponse;

public class MasiroNew extends AbsBasicSite {

	/**
	 * Scheme and host are only passed to updateToNewURL in getTestURL; every other URL in this
	 * class is written out in full.
	 */
	private static final String SCHEME = "https";
	private static final String HOST = "www.masiro.me";

	public MasiroNew(Context ctxt, NetClient client) {
		super(ctxt, client);
	}

	@Override
	protected boolean needLoginToUse() {
		return true;
	}

	@Override
	protected String getNovelHostImp() {
		return "www.masiro.me";
	}

	@Override
	protected String getNovelSiteNameImp() {
		return "真白萌Web小鎮 [新]";
	}

	@Override
	public String getEncoding() {
		return "utf8";
	}

	/**
	 * Reads the novel_id query parameter, so ...novelView?novel_id=75 gives "75"; a URL without
	 * that parameter gives null.
	 */
	@Override
	public String getNovelIdImp(String novelurl) {
		return Uri.parse(novelurl).getQueryParameter("novel_id");
	}

	@Override
	protected String getTestURL() {
		return updateToNewURL("https://www.masiro.me/admin/novelView?novel_id=75", SCHEME, HOST);
	}

	@Override
	protected String useragentImp() {
		return desktop_useragent();
	}

	/**
	 * On a login redirect only needLogin is set; otherwise the name comes from the first
	 * div.novel-title, and gnnr.name stays unchanged if there is none.
	 */
	@Override
	protected void getNovelNameImp(Document doc, NetResponse res, boolean getChapters, GetNovelNameResult gnnr) {
		if (res.actualReqURL().endsWith("/auth/login")) {
			gnnr.needLogin = true;
		} else {
			Element e = doc.select("div.novel-title").first();
			if (e != null) {
				gnnr.name = e.text();
			}
		}
	}

	@Override
	public String getNovelURLImp(String novelurl) {
		Uri uri = Uri.parse(novelurl);
		List<String> paths = uri.getPathSegments();
		if (paths.size() >= 2 && paths.get(0).equalsIgnoreCase("admin") && paths.get(1).equalsIgnoreCase("novelView")) {
			String aid = uri.getQueryParameter("novel_id");
			if (aid != null) {
				return "https://www.masiro.me/admin/novelView?novel_id="+aid;
			}
		}
		return null;
	}

	@Override
	public String getCoverUrl(String novel_siteurl, boolean smallsize) {
		return null;
	}

	@Override
	protected String getIntroUrlImp(String novelurl) {
		return novelurl;
	}

	/**
	 * Maps a list page URL to the loadMoreNovels endpoint, with a referer for the matching admin
	 * page. A URL containing novelIndex is checked first, even if it also has ori. For example
	 * .../novels?ori=1&cpage=3 requests loadMoreNovels?ori=0&page=3 with referer .../novels?ori=1.
	 * A missing cpage means page 1, and Integer.parseInt throws NumberFormatException when cpage
	 * is not an integer.
	 */
	@Override
	protected NetResponse getNovelListResp(String url, int sortIdx, String useragent) throws IOException {
		Uri uri = Uri.parse(url);
		String scp = uri.getQueryParameter("cpage");
		String ori = uri.getQueryParameter("ori");
		String referer = "https://www.masiro.me/admin/";
		String nurl;
		if (url.contains("novelIndex")) {
			referer+= "novelIndex";
			nurl = "https://www.masiro.me/admin/loadMoreNovels?order=1";
			if (scp == null) {
				nurl+= "&page=1";
			} else {
				nurl+= "&page="+Integer.parseInt(scp);
			}
		} else if (ori != null) {
			referer+= "novels?ori="+ori;
			nurl = "https://www.masiro.me/admin/loadMoreNovels?ori=0";
			if (scp == null) {
				nurl+= "&page=1";
			} else {
				nurl+= "&page="+Integer.parseInt(scp);
			}
		} else {
			referer+= "novels";
			nurl = "https://www.masiro.me/admin/loadMoreNovels";
			if (scp == null) {
				nurl+= "?page=1";
			} else {
				nurl+= "?page="+Integer.parseInt(scp);
			}
		}
		MyRequest req = new MyRequest.Builder().url(nurl).referer(referer).build();
		return getNetResponse(req);
	}

	/**
	 * The list response is JSON, so parseNovelList reads res.body() itself instead of relying on a
	 * parsed document.
	 */
	@Override
	protected boolean createJsoupDocForParseNovelList() {
		return false;
	}

	@Override
	protected void parseNovelList(String reqURL, Document doc, NetResponse res, NovelListLoadResult r) {
		if (res.actualReqURL().endsWith("/auth/login")) {
			r.err = true;
			r.errmsg = "請先登入. 如果已經登入, 請先登出再登入看看.";
		} else {
			try {
				JSONObject o = new JSONObject(res.body());
				// Only a reply with code 1 and an html field is used; any other reply leaves r
				// unchanged with no error. pages is the last page number and page is the current
				// one, and each defaults to 1 when absent.
				if (o.has("code") && o.getInt("code") == 1 && o.has("html")) {
					String s = o.getString("html");
					int lp = 1;
					int cp = 1;
					if (o.has("pages")) {
						lp = o.getInt("pages");
					}
					if (o.has("page")) {
						cp = Integer.parseInt(o.getString("page"));
					}
					// The fragment is parsed against the actual request URL so that absUrl turns
					// relative href and lay-src values into full URLs.
					Document d = Jsoup.parse(s, res.actualReqURL());
					Elements els = d.select("div.layui-card");
					if (!els.isEmpty()) {
						Element c;
						Novel item;
						// Each card's first link gives the name and URL, and cards without a link
						// are skipped. The cover is taken from the lay-src attribute, not src, and
						// the "作者: " prefix is stripped from the author.
						for (Element el : els) {
							c = el.select("a").first();
							if (c == null) {
								continue;
							}
							item = new Novel(this);
							item.name = c.text();
							item.url = c.absUrl("href");

							c = el.select("img").first();
							if (c != null) {
								item.cover = c.absUrl("lay-src");
							}

							c = el.select("div.author").first();
							if (c != null) {
								item.author = c.text().replace("作者: ", "");
							}

							c = el.select("div.new_up").first();
							if (c != null) {
								item.intro = c.text();
							}

							c = el.select("div.layui-card-footer").first();
							if (c != null) {
								item.category = c.text();
							}

							r.novels.add(item);
						}

						// A next page is offered only when this page gave at least two novels and
						// is not the last. For example, page 3 of 5 sets cpage=4 in place of cpage=3.
						if (r.novels.size() > 1 && cp+1 <= lp) {
							// Only a cpage parameter at the very end of the URL is removed:
							// .../novels?ori=1&cpage=3 becomes .../novels?ori=1 and then gets
							// &cpage=4 appended.
							String base = reqURL.replaceFirst("[?&]cpage=\\d+$", "");
							if (base.contains("?")) {
								r.nextpageurl = base +"&cpage="+(cp+1);
							} else {
								r.nextpageurl = base +"?cpage="+(cp+1);
							}
						}
					}
				}
			} catch (JSONException e) {
				// A malformed body or a field of the wrong type becomes an error carrying the
				// exception text.
				r.err = true;
				r.errmsg = e.toString();
			}
		}
	}

	@Override
	protected void parseChapters(Document doc, String reqURL, NetResponse res, String novelname, List<Chapter> chapters, ChaptersLoadResult r) {
		if (res.actualReqURL().endsWith("/auth/login")) {
			r.err = true;
			r.errmsg = "請先登入. 如果已經登入, 請先登出再登入看看.";
		} else {
			// The list items mix volume headings and chapter links, and this loop keeps them in
			// page order.
			Elements els = doc.select("div.chapter-content > ul.chapter-ul > li");
			if (!els.isEmpty()) {
				Element c;
				Chapter chapter;
				for (Element el : els) {
					// A chapter-box item is a volume heading: it becomes a Chapter with a name but
					// no URL, taken from its <b> element or, failing that, from its whole text.
					if (el.hasClass("chapter-box")) {
						c = el.select("b").first();
						chapter = new Chapter();
						if (c == null) {
							chapter.name = el.text();
						} else {
							chapter.name = c.text();
						}
						chapters.add(chapter);
					} else {
						// Every other item may hold several links, and each link with a <span>
						// becomes a chapter named by that span's text.
						Elements as = el.select("a");
						for (Element a : as) {
							c = a.select("span").first();
							if (c == null) {
								continue;
							}

							chapter = new Chapter();
							chapter.name = c.text();
							chapter.url = a.absUrl("href");
							chapters.add(chapter);
						}
					}
				}
			}
		}
	}

	@Override
	protected void cacheContent(String url, String chapter_url, NetResponse res, boolean cache_imgs, boolean download,
								boolean checkFloors, ContentCacheFile cacheFile, String folder, ContentLoadResult r) throws IOException {
		if (res.actualReqURL().endsWith("/auth/login")) {
			r.err = true;
			r.errmsg = "請先登入. 如果已經登入, 請先登出再登入看看.";
		} else {
			// Drops paragraphs that are empty, hold only whitespace, or hold only four-letter
			// entities such as &nbsp;, so blank lines do not survive into the cached content.
			String body = res.body().replaceAll("<p>(&[a-z]{4};)*</p>|<p>\\s*</p>", "");
			// Only the first div.nvl-content is kept; if there is none, the result is flagged as
			// unexpected rather than as an error.
			Element b = Jsoup.parse(body, res.actualReqURL()).select("div.nvl-content").first();
			if (b == null) {
				r.unexpected = true;
			} else {
				// The container's inline style is dropped, and span elements and styled div
				// elements are unwrapped, so their children stay but their formatting wrappers go.
				b.removeAttr("style");

				b.select("span").unwrap();
				b.select("div[style]").unwrap();

				cleanHtml(b, false);
				handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);
				// replaceAll resets the matcher and removes every CR and LF character from the
				// serialized HTML, so the cached content is a single line.
				Matcher m = Pattern.compile("[\r\n]").matcher("");
				m.reset(b.html()).find();
				cacheFile.content = m.replaceAll("");
			}
		}
	}

	@Override
	protected void searchNovelsImp(int type, String catId, String search, boolean allsites, SearchNovelsResult r) throws IOException {
		// For searches across all sites, the term is first converted by LangUtils with the Big5
		// setting. It is then URL-encoded as UTF-8, and the search always starts at page 1.
		String nsearch = search;
		if (allsites) {
			nsearch = LangUtils.getInstance(getContext()).convert(search, web_encoding_big5());
		}
		String nurl = "https://www.masiro.me/admin/loadMoreNovels?page=1&keyword="+URLEncoder.encode(nsearch, getEncoding());
		NetResponse res = getNetResponse(new MyRequest.Builder().url(nurl).referer("https://www.masiro.me/admin/novels").build());
		// An unsuccessful HTTP status becomes an error such as "Not Found (404)", and the body is
		// not parsed.
		if (!res.isSuccessful()) {
			r.err = true;
			r.errmsg = res.message() + " (" + res.code() + ")";
		} else {
			processSearchResults(res, r);
		}
	}

	/**
	 * Cards are parsed the same way as in parseNovelList, but the next page URL is made
	 * differently here.
	 */
	@Override
	protected void processSearchResults(NetResponse res, SearchNovelsResult r) {
		try {
			JSONObject o = new JSONObject(res.body());
			if (o.has("code") && o.getInt("code") == 1 && o.has("html")) {
				String s = o.getString("html");
				int lp = 1;
				int cp = 1;
				if (o.has("pages")) {
					lp = o.getInt("pages");
				}
				if (o.has("page")) {
					cp = Integer.parseInt(o.getString("page"));
				}
				Document d = Jsoup.parse(s, res.actualReqURL());
				Elements els = d.select("div.layui-card");
				if (!els.isEmpty()) {
					Element c;
					Novel item;
					for (Element el : els) {
						c = el.select("a").first();
						if (c == null) {
							continue;
						}
						item = new Novel(this);
						item.name = c.text();
						item.url = c.absUrl("href");

						c = el.select("img").first();
						if (c != null) {
							item.cover = c.absUrl("lay-src");
						}

						c = el.select("div.author").first();
						if (c != null) {
							item.author = c.text().replace("作者: ", "");
						}

						c = el.select("div.new_up").first();
						if (c != null) {
							item.intro = c.text();
						}

						c = el.select("div.layui-card-footer").first();
						if (c != null) {
							item.category = c.text();
						}

						r.novels.add(item);
					}

					if (r.novels.size() > 1 && cp+1 <= lp) {
						// Every page=N in the actual URL is rewritten, so page 1 of 3 for
						// loadMoreNovels?page=1&keyword=x gives loadMoreNovels?page=2&keyword=x.
						r.nextpageurl = res.actualReqURL().replaceAll("page=\\d+", "page="+(cp+1));
					}
				}
			}
		} catch (JSONException e) {
			r.err = true;
			r.errmsg = e.toString();
		}
	}

	@Override
	protected MyRequest getSearchMoreRequest(String url) throws IOException {
		// Follow-up search pages are sent with the same referer as the first search request.
		return new MyRequest.Builder().url(url).referer("https://www.masiro.me/admin/novels").build();
	}

	@Override
	protected boolean canSearchBothImp() {
		return true;
	}

	@Override
	protected String getLoginURLImp() {
		return "https://www.masiro.me/admin/auth/login";
	}

	@Override
	protected boolean isOnlyWebLoginImp() {
		return true;
	}

	@Override
	protected boolean canDownloadImp(String contentURL) {
		return false;
	}

	/**
	 * Only checks that both cookies are present, not that the session is still valid;
	 * checkLoggedInImp confirms it over the network.
	 */
	@Override
	protected boolean isLoggedInImp() {
		Map<String, String> cookies = getCookies();
		return cookies.containsKey("laravel_session") && cookies.containsKey("last_signin");
	}

	@Override
	protected boolean hasLoginImp() {
		return true;
	}

	@Override
	protected boolean hasCookie() {
		return true;
	}

	@Override
	protected boolean checkLoggedInBeforeSearchImp() {
		return true;
	}

	/**
	 * Requests the settings page. A redirect to the login form means the session has expired, so
	 * logoutImp runs and r.loggedIn is left as it was. A non-success status or an IOException sets
	 * the error fields instead.
	 */
	@Override
	protected void checkLoggedInImp(CheckLoggedInResult r) {
		try {
			MyRequest req = new MyRequest.Builder().url("https://www.masiro.me/admin/auth/setting").build();
			NetResponse res = getNetResponse(req);
			if (!res.isSuccessful()) {
				r.err = true;
				r.errmsg = res.message()+" ("+res.code()+")";
			}  else if (res.actualReqURL().endsWith("/auth/login")) {
				logoutImp();
			} else {
				r.loggedIn = true;
			}
		} catch (IOException e) {
			r.err = true;
			r.errmsg = e.toString();
		}
	}


}

/*
 * Adapts one novel site to the plugin's site framework: book URLs from the desktop host, the
 * mobile host and one other host are normalized to a single txtml_ form, from which the id, intro
 * page and cover image path are derived, while list pages, chapter tables and chapter text are
 * scraped with Jsoup selectors. Search runs in stages: searchNovelsImp fetches a site script to
 * extract a numeric search parameter, queries the search service, and passes the HTML to
 * processSearchResults, which builds a JSON API URL for later pages. Those pages go through
 * getSearchMoreRequest and processMoreSearchResults. Chapter text fetching retries once with a
 * rewritten URL when the first attempt fails or throws.
 */
package tw.mivetra.novelpluginsv2.sites;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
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
import tw.mivetra.novelpluginsv2.net.MyRequest;
import tw.mivetra.novelpluginsv2.net.NetClient;
import tw.mivetra.novelpluginsv2.net.NetResponse;

class A80Txt extends AbsBasicSite {

	private static final String HOST = "www.80txt.com";
	private static final String MOBILE_HOST = "m.80txt.com";
	private static final String SCHEME = "https";
	/**
	 * Root URL with a trailing slash; it is sent as the referer for both search requests and is
	 * the base of SEARCH_SCRIPT.
	 */
	private static final String SEARCH_HOST = SCHEME + "://www.80txt.com/";
	private static final String SEARCH_SCRIPT = SEARCH_HOST + "skin/common.js";

	A80Txt(Context ctxt, NetClient client) {
		super(ctxt, client);
	}

	@Override
	protected String getNovelHostImp() {
		return HOST;
	}

	@Override
	protected String getNovelSiteNameImp() {
		return "八零電子書";
	}
	
	@Override
	protected String getNovelNameImp(Document doc, NetResponse res,
			boolean getChapters) {
		Element e = doc.select("div#titlename > h1").first();
		// Drops the "全文阅读" suffix from the heading; returns null when the page has no such
		// heading.
		return e == null ? null : e.text().replace("全文阅读", "").trim();
	}

	@Override
	public String getNovelURLImp(String novelurl) {
		Uri uri = Uri.parse(novelurl);
		List<String> paths = uri.getPathSegments();
		String host = uri.getHost();

		String aid = null;

		if (paths.size() >= 1) {
			// The first segment is lowercased before matching, so a TXTML_ prefix is also
			// accepted, and that prefix wins regardless of host.
			String s = paths.get(0).toLowerCase();
			if (s.startsWith("txtml_")) {
				aid = s.replace("txtml_", "").replace(".html", "");
			} else if (host.equals(MOBILE_HOST)) {
				if (TextUtils.isDigitsOnly(s)) {
					aid = s;
				}
			} else if (paths.size() >= 2) {
				if (s.equals("txtxz")) {
					aid = paths.get(1).replace(".html", "");
				} else if (s.equals("t") && host.equals("www.qiushu.cc")) {
					aid = paths.get(1);
				}
			}
		}

		// Null when no accepted form matched.
		return aid == null ? null : "https://" + HOST + "/txtml_" + aid
				+ ".html";
	}

	@Override
	protected String getIntroUrlImp(String novelurl) {
		// Falls back to the given URL unchanged when no id can be extracted.
		String novelid = getNovelIdImp(novelurl);
		return novelid != null ? "https://" + HOST + "/txtxz/" + novelid
				+ ".html" : novelurl;
	}

	@Override
	public String getCoverUrl(String url, boolean list) {
		String cover = null;
		Pattern p = Pattern.compile("txtml_(\\d+).html");
		Matcher m = p.matcher(url);
		if (m.find()) {
			String aid = m.group(1);
			if (aid != null) {
				int aidlen = aid.length();
				if (aidlen > 3) {
					String imgid = aid.substring(0, aidlen - 3);
					cover = "https://img.80txt.com/" + imgid + "/" + aid
							+ "/" + aid + "s.jpg";
				} else {
					cover = "https://img.80txt.com/0/" + aid + "/" + aid
							+ "s.jpg";
				}
			}
		}
		return cover;
	}

	@Override
	protected void parseNovelList(String reqURL, Document doc,
			NetResponse res, NovelListLoadResult r) {
		Elements els;
		Element c;

		// Two page layouts are handled: div blocks whose id starts with list_art_, and, only when
		// none exist, li.storelistbt5a entries.
		els = doc.select("div[id^=list_art_]");
		if (els.size() > 0) {

			// One matcher is reset for each entry. It keeps the first digit-dash-digit-dash-digit
			// date in the text and falls back to the whole text when none is found.
			Matcher m = Pattern.compile("\\d+\\-\\d+\\-\\d+").matcher("");

			for (Element el : els) {

				c = el.select("div.book_bg > a").first();
				if (c == null) continue;

				Novel item = new Novel(this);

				String href = c.absUrl("href");
				// Removes the "TXT下载" label and the 《》 title brackets.
				item.name = c.text().replace("TXT下载", "").replaceAll("《|》", "").trim();
				// List links point at the txtxz/ download page; rewriting gives the txtml_ form,
				// e.g. /txtxz/33307.html becomes /txtml_33307.html, matching getNovelURLImp.
				item.url = href.replace("txtxz/", "txtml_");

				c = el.select("div.book_pic > a > img").first();
				if (c != null) {
					item.cover = c.absUrl("src");
				}

				c = el.select("div.book_jj").first();
				if (c != null) {
					item.intro = c.text();
				}

				c = el.select("span.oldDate").first();
				if (c != null) {
					if (m.reset(c.text()).find()) {
						item.update = m.group();
					} else {
						item.update = c.text();
					}
				}

				c = el.select("span[class^=parag] > a").first();
				if (c != null) {
					item.author = c.text();
				}

				r.novels.add(item);
			}
		} else {

			els = doc.select("ul > li.storelistbt5a");
			if (els.size() > 0) {

				Pattern p = Pattern.compile("分类：(.+)");
				Pattern p2 = Pattern.compile("(\\d+\\-\\d+\\-\\d+)\\s*\\d+:\\d+");

				for (Element el : els) {
					c = el.select("a.bookname").first();
					if (c == null)
						continue;

					Novel item = new Novel(this);

					String href = c.absUrl("href");
					item.name = c.text().replace("TXT下载", "").replaceAll("《|》", "").trim();
					item.url = href.replace("txtxz/", "txtml_");

					c = el.select("a > img").first();
					if (c != null) {
						item.cover = c.absUrl("src");
					}

					Matcher m;
					// Paragraphs are read by position: the first holds the author link and the
					// "分类：" category, the second the intro, and the third a date with time, of
					// which only the date part is kept.
					Elements ps = el.select("p");
					if (ps.size() > 0) {

						Element d = ps.get(0);
						c = d.select("a").first();
						if (c != null) {
							item.author = c.text();
						}

						m = p.matcher(d.ownText());
						if (m.find()) {
							item.category = m.group(1);
						}

						if (ps.size() > 1) {
							Element d1 = ps.get(1);
							item.intro = d1.text();

							if (ps.size() > 2) {
								Element d2 = ps.get(2);
								m = p2.matcher(d2.ownText());
								if (m.find()) {
									item.update = m.group(1);
								}
							}
						}
					}

					r.novels.add(item);
				}
			}
		}

		// A next page is looked for only when more than one novel was parsed. It prefers a.next,
		// else the last pager link, unless that link's text is "1".
		if (r.novels.size() > 1) {
			c = doc.select("div.pagelink > a.next").first();
			if (c == null) {
				c = doc.select("div.pagelink > a").last();
			}
			if (c != null) {
				if (!c.text().trim().equals("1")) {
					r.nextpageurl = c.absUrl("href");
				}
			}
		}
	}

	@Override
	protected void parseChapters(Document doc, String reqURL, NetResponse res,
			String novelname, List<Chapter> chapters, ChaptersLoadResult r) {
		// The chapter container is tried in two layouts; if neither exists or it has no children,
		// nothing is added.
		Element b = doc.select("section.ml_main > dl").first();
		if (b == null) {
			b = doc.select("div#yulan").first();
			if (b == null) {
				return;
			}
		}

		Elements els = b.children();
		if (els.isEmpty()) {
			return;
		}

		Uri uri = Uri.parse(reqURL);
		String scheme = uri.getScheme(); 
		String host = uri.getHost();
		
		for (Element el : els) {

			// dt and b children are volume headings, added as chapters with a name and no URL;
			// other children need an anchor or are skipped.
			if (el.outerHtml().startsWith("<dt") || el.outerHtml().startsWith("<b")) {
				Chapter chapter = new Chapter();
				chapter.name = el.ownText().trim();
				chapters.add(chapter);
			} else {
				Element c = el.select("a").first();
				if (c == null)
					continue;
				Chapter chapter = new Chapter();
				chapter.name = c.ownText();
				chapter.url = c.absUrl("href");
				String rhost = Uri.parse(chapter.url).getHost();
				// Only links on the same host as the request are rewritten, using the request's
				// scheme and host; links to other hosts are kept as they are.
				if (rhost != null && rhost.equalsIgnoreCase(host)) {
					chapter.url = updateToNewURL(chapter.url, scheme, host);
				}
				chapters.add(chapter);
			}
		}

	}

	@Override
	protected String getContentUrlImp(String url) {
		// Only URLs on the desktop host are rewritten to https; all others are returned unchanged.
		return Uri.parse(url).getHost().equalsIgnoreCase("www.80txt.com") ? updateToNewURL(url, "https", "www.80txt.com") : url; 
	}
	
	@Override
	protected NetResponse getContentResp(String url, String chapter_url, String useragent) throws IOException {
		NetResponse res; 
		
		// An IOException or unsuccessful response from the first attempt falls through to a second
		// attempt with both URLs rewritten; an exception from that second attempt propagates to
		// the caller.
		try {
			res = super.getContentResp(url, chapter_url, useragent);
			if (res.isSuccessful()) {
				return res;
			}
		} catch (IOException ignored) {
		}
		
		res = super.getContentResp(updateToNewURL(url, "https", "www.80txt.com"), updateToNewURL(chapter_url, "https", "www.80txt.com"), useragent);
		return res;
	}
	
	@Override
	protected void cacheContent(String url, String chapter_url,
			NetResponse res, boolean cache_imgs, boolean download, boolean checkFloors,
			ContentCacheFile cacheFile, String folder, ContentLoadResult r) throws IOException {
		String body = res.body();
		Pattern p = Pattern
				.compile("content=\"text/html;\\s*charset=utf");
		Matcher m = p.matcher(body);
		// When no UTF meta declaration is found, the charset is switched to gbk, and res.body() is
		// called again below so the parse uses the response read under that charset.
		if (!m.find()) {
			// pages not declared as utf-8 are decoded as gbk
			res.setCharset("gbk");
		}
		Document doc = Jsoup.parse(res.body(), res.actualReqURL());
		// Three container selectors are tried in order; if none matches, the result is marked
		// unexpected and cacheFile is left untouched.
		Element content = doc.select("div.yd_text2").first();
		if (content == null) {
			content = doc.select("div.book_content").first();
			if (content == null) {
				content = doc.select("div#content").first();
			}
		}
		if (content == null) {
			r.unexpected = true;
			return;
		}
		// These blocks are removed before cleanHtml and handleImages, so only the chapter text
		// reaches cacheFile.content.
		content.select("div.path").remove();
		content.select("div#titlename").remove();
		content.select("div.yd_ad4").remove();
		content.select("div.book_page").remove();
		content.select("div#adboot").remove();
		content.select("div#shengming").remove();
		cleanHtml(content, true);
		handleImages(content, chapter_url, cache_imgs, download, folder, cacheFile, true);
		cacheFile.content = content.html();
	}

	@Override
	public String getNovelIdImp(String url) {
		// Takes the first digit run after txtml_, e.g. .../txtml_33307.html gives "33307"; null
		// otherwise.
		Pattern p = Pattern.compile("txtml_(\\d+).html");
		Matcher m = p.matcher(url);
		return m.find() ? m.group(1) : null;
	}

	@Override
	protected void searchNovelsImp(int type, String catId, String search, boolean allsites, SearchNovelsResult r) throws IOException {
		
		Context ctxt = getContext();
		
		// get search parameter(s)
		MyRequest req = new MyRequest.Builder()
				.url(SEARCH_SCRIPT)
				.referer(SEARCH_HOST)
				.build();
		// The first request loads the site script; a failure stores its message and status code
		// and stops the search.
		NetResponse res = getNetResponse(req);
		if (!res.isSuccessful()) {
			r.err = true;
			r.errmsg = res.message() + " (" + res.code() + ")";
			return;
		}

		// The numeric s value appears in the script after "search?s="; if it is absent, the result
		// is marked unexpected.
		Pattern p = Pattern.compile("search\\?s=(\\d+)");
		Matcher m = p.matcher(res.body());
		if (!m.find()) {
			r.unexpected = true;
			return;
		}
		String s = m.group(1);

		String nsearch = search;
		if (allsites) {
			// The query is converted through LangUtils only when searching all sites; otherwise it
			// is sent as typed.
			nsearch = LangUtils.getInstance(ctxt).convert(search, false);
		}
		
		// The query is URL-encoded as GBK, while the response below is read as utf8; date sorting
		// is appended when isSearchResultByDate is set.
		String nurl = "https://so.80txt.com/cse/search?s=" + s + "&q=" + URLEncoder.encode(nsearch, "gbk") + "&nsid=0";
		if (isSearchResultByDate()) {
			nurl += "&srt=dateModified";
		}
		req = new MyRequest.Builder()
				.url(nurl)
				.referer(SEARCH_HOST)
				.charset("utf8")
				.build();
		res = getNetResponse(req);
		if (!res.isSuccessful()) {
			r.err = true;
			r.errmsg = res.message() + " (" + res.code() + ")";
		} else {
			
			processSearchResults(res, r);
		}
	}
	
	@Override
	protected void processSearchResults(NetResponse res, SearchNovelsResult r) {
		Document doc = Jsoup.parse(res.body(), res.actualReqURL());

		// check if there's any novels
		Elements els = doc.select("div.result-list > div.result-item");
		// At least two items are required because the first is removed, so a page with a single
		// item yields no novels.
		if (els.size() > 1) {
			// skip the first item
			els.remove(0);
			
			Element c;
			Pattern p = Pattern.compile("window\\.location='([^']+)'");
			Matcher m = p.matcher("");

			for (Element el : els) {

				// The book URL comes from the window.location target in the first child's onclick;
				// items without one are skipped.
				if (m.reset(el.child(0).attr("onclick")).usePattern(p).find()) {

					Novel item = new Novel(this);
					
					Uri uri = Uri.parse(m.group(1));
					String last = uri.getLastPathSegment();
					if (last.startsWith("txtml")) {
						item.url = "https://" + HOST + "/" + last + ".html";
					} else {
						item.url = "https://" + HOST + "/txtml_" + uri.getLastPathSegment() + ".html";
					}

					c = el.select("div > img").first();
					if (c != null) {
						item.cover = c.absUrl("src");
					}
					
					c = el.select("div > h3").first();
					// An item without an h3 title is dropped even if its cover was read.
					if (c == null) continue;
					item.name = c.text().trim();

					c = el.select("p").first();
					if (c != null) {
						item.intro = c.text().trim();
					}
					
					c = el.select("div.result-game-item-info").first();
					if (c != null) {
						
						// children count > 0
						if (c.children().size() > 0) {
							// Info rows are read by position (author, category, update time), each
							// taking the text of that row's last span.
							Element d = c.child(0).select("span").last();
							if (d != null) {
								item.author = d.text().trim();
							}
						}
						
						if (c.children().size() > 1) {
							Element d = c.child(1).select("span").last();
							if (d != null) {
								item.category = d.text().trim();
							}
						}
						
						if (c.children().size() > 2) {
							Element d = c.child(2).select("span").last();
							if (d != null) {
								item.update = d.text().trim();
							}
						}
					}
					
					r.novels.add(item);
				}
			}
			
			// loading next page
			if (r.novels.size() > 1) {
				
				// load more information exist
				Element e = doc.select("div.s_bottom > span:contains(加载中)").first();
				// The "加载中" marker means more results exist. The API URL starts at p=1 and reuses
				// s. The query is read back from the request as GBK and re-encoded with
				// getEncoding.
				if (e != null) {
					String q = res.getQueryParameter("q", "gbk");
					String s = res.getQueryParameter("s");
					
					try {
						
						// If the encoding is unsupported, nextpageurl stays unset and the results
						// already parsed are kept.
						r.nextpageurl = res.getScheme() + "://" + res.getHost() + "/api/customsearch/searchwap?q=" + URLEncoder.encode(q, getEncoding()) + "&s=" + s + "&p=1&nsid=0";
						if (isSearchResultByDate()) {
							r.nextpageurl += "&srt=dateModified";
						}
					} catch (UnsupportedEncodingException e1) {
					}
				}
			}
		}
	}

	@Override
	protected MyRequest getSearchMoreRequest(String url) throws IOException {
		  // API pages are read as utf8 to match their JSON body.
		  return new MyRequest.Builder()
		  .url(url)
		  .charset("utf8")
		  .build();
	}
	
	@Override
	protected void processMoreSearchResults(NetResponse res, SearchNovelsResult r) {
		
		Context ctxt = getContext();
		
		try {
			
			JSONObject json = new JSONObject(res.body());
			
			// A nonzero status marks the page unexpected before any novel is added.
			int status = json.getInt("status");
			if (status != 0) {
				r.unexpected = true;
				return;
			}
			
			int totalnum = json.getInt("totalNum");
			int maxretnum = json.getInt("maxretnum");
			int curpage = json.getInt("curpage");
			
			// A missing results key makes getJSONArray throw a JSONException and is reported as an
			// error; an empty array simply ends the page with no next URL.
			JSONArray arrays = json.getJSONArray("results");
			if (arrays == null) {
				// no result
				return;
			}

			if (arrays.length() <= 0) {
				// no result
				return;
			}
			
			isBig5();
			LangUtils.getInstance(ctxt);

			int count = arrays.length();
			for (int i = 0 ; i < count; i++) {
				
				json = arrays.getJSONObject(i);
				
				Novel item = new Novel(this);
				// Every key here except author_name is required. A missing one throws, which
				// reports the error while keeping the novels added from earlier entries.
				item.category = json.getString("genre").trim();
				item.update = formatDate(json.getString("dateModified"));
				item.cover = json.getString("image");
				
				Uri uri = Uri.parse(json.getString("url"));
				item.url = "https://" + HOST + "/txtml_" + uri.getLastPathSegment() + ".html";
				
				if (json.has("author_name")) {
					item.author = json.getString("author_name").trim();
				}
				// The HTML is decoded, and any leftover em highlight tags are stripped from intro
				// and name.
				item.intro = ToolUtil.fromHtml(json.getString("description"))
						.toString()
						.replace("<em>", "")
						.replace("</em>", "")
						.trim();
				item.name = ToolUtil.fromHtml(json.getString("name"))
						.toString()
						.replace("<em>", "")
						.replace("</em>", "")
						.trim();
				
				r.novels.add(item);
			}

			// check if loading next page
			if ((curpage * maxretnum < totalnum) && !r.novels.isEmpty() && r.novels.size() > 1) {
			    r.nextpageurl = res.actualReqURL().replaceAll("p=\\d+", "p="+curpage);
			}
			
		} catch (JSONException e) {
			r.err = true;
			r.errmsg = e.toString();
			return;
		}
	}

	@Override
	protected boolean canSearchBothImp() {
		return true;
	}
	
	@Override
	public String getEncoding() {
		// Used to re-encode the search query in the API URL built by processSearchResults.
		return "utf-8";
	}

	@Override
	protected String getTestURL() {
		return "https://" + HOST + "/txtml_33307.html";
	}
}

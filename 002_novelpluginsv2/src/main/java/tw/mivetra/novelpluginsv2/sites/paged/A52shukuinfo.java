/*
 * Adapts one paged novel site to the PagedSite base class. Novel, chapter and content URLs are
 * rewritten to the https scheme and HOST, and ids are taken from URL path segments. Listing and
 * search pages share the same div.bookbox scraping, and chapters come from the children of
 * div#list-chapterAll. For content, page N>1 of a chapter lives at "_N.html". cacheContent reads
 * the page count from the heading, builds a page navigator, and stores the cleaned body, next page
 * URL and page count in the ContentCacheFile.
 */
package tw.mivetra.novelpluginsv2.sites.paged;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import tw.mivetra.chineseutils.LangUtils;
import tw.mivetra.novelpluginsv2.PrefsUtils;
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

public class A52shukuinfo extends PagedSite {

	private static final String SCHEME = "https";
	/**
	 * Host used for rewritten URLs, normalized novel URLs and the search POST; getNovelHostImp
	 * returns a different host name.
	 */
	private static final String HOST = "www.52shuku123.com";

	public A52shukuinfo(Context ctxt, NetClient client) {
		super(ctxt, client);
	}

	@Override
	public String getEncoding() {
		return "gbk";
	}

	@Override
	protected String getNovelHostImp() {
		return "www.52shuku.info";
	}

	@Override
	protected String getNovelSiteNameImp() {
		return "52 書庫 [52shuku123.com]";
	}

	@Override
	public String getNovelIdImp(String url) {
		Uri uri = Uri.parse(url);
		return uri.getLastPathSegment();
	}

	@Override
	protected String getTestURL() {
		return updateToNewURL("https://www.52shuku.info/go/47756/", SCHEME, HOST);
	}

	@Override
	protected String useragentImp() {
		return desktop_useragent();
	}

	@Override
	protected void getNovelNameImp(Document doc, NetResponse res, boolean getch, GetNovelNameResult gnnr) {
		Element e = doc.select("div > h1").first();
		if (e != null) {
			gnnr.name = e.text();
		}
	}

	@Override
	public String getNovelURLImp(String novelurl) {
		String url = null;
		Uri uri = Uri.parse(novelurl);
		List<String> paths = uri.getPathSegments();
		if (paths.size() >= 2 && paths.get(0).equalsIgnoreCase("go")) {
			StringBuilder sb = new StringBuilder();
			sb.append("https://").append(HOST).append("/");
			sb.append("go").append("/").append(paths.get(1)).append("/");
			url = sb.toString();
		}
		return url;
	}

	@Override
	public String getCoverUrl(String url, boolean fromList) {
		String aid = getNovelIdImp(url);
		String imgid = ToolUtil.getImgId(aid);
		StringBuilder sb = new StringBuilder("https://").append("tu.52shuku123.com");
		sb.append("/").append(imgid).append("/").append(aid).append("/").append(aid).append("s.jpg");
		return sb.toString();
	}

	@Override
	protected void parseNovelList(String reqURL, Document doc, NetResponse res, NovelListLoadResult result) {
		// Blocks without div.bookinfo or an "h4 > a" link are skipped; the link gives the name and
		// absolute URL.
		Elements els = doc.select("div.bookbox");
		if (!els.isEmpty()) {
			Iterator<Element> it = els.iterator();
			Element c, d;

			while (it.hasNext()) {
				Element e = it.next();
				c = e.select("div.bookinfo").first();
				if (c == null) {
					continue;
				}

				d = c.select("h4 > a").first();
				if (d == null) {
					continue;
				}

				Novel item = new Novel(this);
				item.name = d.text();
				item.url = d.absUrl("href");

				d = c.select("div.author").first();
				if (d != null) {
					item.author = d.text().replace("作者：", "");
				}

				d = c.select("div.update").first();
				if (d != null) {
					item.intro = d.ownText();
				}

				// When the update text is blank, the category link text is used as the intro
				// instead.
				if (item.intro.trim().length() == 0) {
					d = c.select("div.cat > a").first();
					if (d != null) {
						item.intro = d.text();
					}
				}

				result.novels.add(item);
			}

			// A next page is only looked for when more than one novel was parsed, and a "next"
			// link whose text is "1" is treated as no further page.
			if (result.novels.size() > 1) {
				c = doc.select("ul#pagelink > li > a.next").first();
				if (c != null) {
					if (!c.text().trim().equals("1")) {
						result.nextpageurl = c.absUrl("href");
					}
				}
			}
		}
	}

	@Override
	protected String getChaptersUrlImp(String novelurl) {
		String url = updateToNewURL(novelurl, SCHEME, HOST);
		return url;
	}

	@Override
	protected void parseChapters(Document doc, String requrl, NetResponse res, String actualurl, List<Chapter> chapters,
		ChaptersLoadResult result) {
		Element b, c;
		// Without the container or any children, the chapter list is left unchanged.
		b = doc.select("div#list-chapterAll").first();
		if (b == null) {
			return;
		}

		Elements els = b.children();
		if (els.isEmpty()) {
			return;
		}

		Iterator<Element> it = els.iterator();
		Element e;
		int total = 0;
		while (it.hasNext()) {
			e = it.next();
			Chapter chapter = null;
			// h2 and dt children become volume headers, which have a name but no URL; other
			// children need an <a> or they are skipped.
			if (e.outerHtml().startsWith("<h2") || e.outerHtml().startsWith("<dt")) { // volume
				chapter = new Chapter();
				chapter.name = e.text();
			} else {
				c = e.select("a").first(); // chapter
				if (c == null) {
					continue;
				}
				chapter = new Chapter();
				chapter.name = c.text();
				chapter.url = c.absUrl("href");

				// handle duplicate chapter
				if (total > 0) {
					Chapter prev = chapters.get(total - 1);
					if (prev.url != null && prev.url.equalsIgnoreCase(chapter.url)) {
						Uri uri = Uri.parse(prev.url);
						String cid;
						cid = uri.getLastPathSegment();
						cid = cid.replace(".html", "");
						if (ToolUtil.isDigitsOnly(cid)) {
							long c_id = Long.parseLong(cid);
							c_id++;
							chapter.url = prev.url.replace(cid, Long.toString(c_id));
						}
					}
				}
			}

			chapters.add(chapter);
			total = chapters.size();

		}
	}

	@Override
	protected int getContentURLPageIdxImp(String url) {
		// "123_3.html" gives 3; a URL with no "_N.html" part is page 1.
		Pattern p = Pattern.compile("_(\\d+)\\.html");
		Matcher m = p.matcher(url);
		if (m.find()) {
			return Integer.parseInt(m.group(1));
		} else {
			return 1;
		}
	}

	@Override
	protected String getContentURLFromPageIdxImp(String url, int pageIdx) {
		// -1 returns the URL unchanged. Page 1 is the base URL with no suffix; otherwise ".html"
		// becomes "_N.html", so "/a/123.html" with 3 becomes "/a/123_3.html".
		if (pageIdx != -1) {
			String nurl = url;
			nurl = getContentURLWithoutPageIdxImp(nurl);
			if (pageIdx == 1) {
				return nurl;

			}
			nurl = nurl.replace(".html", "_" + pageIdx + ".html");
			return nurl;

		}
		return url;
	}

	@Override
	protected String getContentURLWithoutPageIdxImp(String url) {
		String nurl = updateToNewURL(url, SCHEME, HOST);
		// Strips the first "_N.html" so "123_4.html" becomes "123.html".
		nurl = nurl.replaceFirst("_\\d+\\.html", ".html");
		return nurl;
	}

	@Override
	protected String getContentUrlImp(String url, boolean next) {
		String nurl = updateToNewURL(url, SCHEME, HOST);
		return nurl;
	}

	@Override
	protected void cacheContent(String url, String url_updated_if_app124_up, NetResponse res, boolean cache_imgs,
		boolean chapter_pages, boolean weak_app, ContentCacheFile cacheFile, String novel, ContentLoadResult result)
		throws IOException {
		// The actual request URL is the base, so absUrl-style resolution and image handling use
		// the final address.
		org.jsoup.nodes.Document doc = Jsoup.parse(res.body(), res.actualReqURL());

		Element b = doc.select("div.readcontent").first();
		if (b == null) {
			// Without div.readcontent nothing is written to the cache file.
			result.unexpected = true;
			return;
		}

		int chapter_curr_page_idx = getContentURLPageIdxImp(url_updated_if_app124_up);
		int chapter_max_page_idx = -1;
		StringBuilder page_str = new StringBuilder();
		String tmped;
		boolean has_more_pages = false;

		tmped = "";

		/* 如有分頁 */
		Element e = doc.select("div.book > h1").first();
		if (e != null) {
			// Reads the total from a heading such as "2 / 5", giving 5. With no match,
			// chapter_max_page_idx stays -1 and no navigator is built.
			Pattern p2 = Pattern.compile("\\d+\\s*/\\s*(\\d+)");
			Matcher m2 = p2.matcher(e.text().trim());
			if (m2.find()) {
				int tpage = Integer.parseInt(m2.group(1));
				chapter_max_page_idx = tpage;
				if (tpage > 1) {
					has_more_pages = true;

					boolean next_url_found = true;
					// The preference picks between a grid of numbered links and a select
					// drop-down; both record the next page the same way.
					if (PrefsUtils.isPagedChapterList(getContext(), isApp124Up())) {

						String sclass = " ";
						if (isApp124Up()) {
							sclass = " class='novel' ";
						}

						page_str.append("<div").append(sclass).append("style='text-align:center'>");
						page_str.append("<span>");

						// The current page is shown without a link and clears next_url_found. The
						// first page after it then sets nextPageURL. Example: 5 pages with current
						// 2 picks page 3. If the current page is last, nextPageURL is not set
						// here.
						for (int pageIdx = 0; pageIdx < tpage; pageIdx++) {

							if (pageIdx + 1 == chapter_curr_page_idx) {
								// Numbers are zero-padded to two digits, e.g. "07".
								page_str.append(String.format(Locale.US, "%02d", pageIdx + 1));

								next_url_found = false;

							} else {
								page_str.append("<a href='").append(getContentURLFromPageIdxImp(url_updated_if_app124_up, pageIdx + 1)).append("#weakapp'>").append(String.format(Locale.US, "%02d", pageIdx + 1)).append("</a>");

								if (!next_url_found) {
									cacheFile.nextPageURL = getContentURLFromPageIdxImp(url_updated_if_app124_up, pageIdx + 1);

									next_url_found = true;

								}

							}
							// Six numbers per row; spacing follows every other number except the
							// last.
							if ((pageIdx + 1) % 6 == 0) {
								page_str.append("<br/>");

							} else {
								if (pageIdx != tpage - 1) {
									page_str.append("&nbsp;&nbsp;&nbsp;&nbsp;");

								}

							}
						}

						page_str.append("</span>");
						page_str.append("</div>");

					} else {

						page_str.append("<div class='novel selectpage'>");
						page_str.append(getPagePrefix()).append("<select onchange=\"javascript:weakapp_go_url(this.value);\">");
						for (int pageIdx = 0; pageIdx < tpage; pageIdx++) {

							if (pageIdx + 1 == chapter_curr_page_idx) {
								page_str.append("<option selected='selected'>").append(pageIdx + 1).append("</option>");

								next_url_found = false;

							} else {
								// The "#weakapp" suffix is appended to each option value passed to
								// weakapp_go_url, as in the link grid.
								String nurl = getContentURLFromPageIdxImp(url_updated_if_app124_up, pageIdx + 1) + "#weakapp";
								page_str.append("<option value='").append(nurl).append("'>").append(pageIdx + 1).append("</option>");

								if (!next_url_found) {
									cacheFile.nextPageURL = getContentURLFromPageIdxImp(url_updated_if_app124_up, pageIdx + 1);

									next_url_found = true;

								}

							}
						}
						page_str.append("</select>").append(getPageSuffix()).append("</div>");

					}

					// On app 124 and up the navigator goes to page_body; otherwise it is placed
					// before the text here and after it again at the end.
					if (isApp124Up()) {
						cacheFile.page_body = page_str.toString();

					} else {
						tmped += page_str + "<hr/>";

					}

				}

			}

		}

		// Nested div and p elements, including the heading copy of the navigator source, are
		// removed with their contents before cleanup.
		b.select("div").remove();
		b.select("p").remove();

		// handle images
		cleanHtml(b, false);
		handleImages(b, url_updated_if_app124_up, cache_imgs, chapter_pages, novel, cacheFile, true);
		// strip line breaks
		Pattern p = Pattern.compile("\r|\n");
		Matcher m = p.matcher("");
		m.reset(b.html()).find();
		String tmp = m.replaceAll("");

		tmped += tmp;

		tmp = tmped;

		if (!isApp124Up() && has_more_pages) {
			tmp += "<hr/>" + page_str;

		}

		cacheFile.content = tmp;
		// -1 when the heading had no page count.
		cacheFile.chapterMaxPageIdx = chapter_max_page_idx;
	}

	@Override
	protected void searchNovelsImp(int sort, String genreid, String keyword, boolean all, SearchNovelsResult result) throws IOException {
		String nsearch = keyword;
		// With all set, the keyword is converted by LangUtils using web_encoding_big5() before
		// being posted.
		if (all) {
			nsearch = LangUtils.getInstance(getContext()).convert(nsearch, web_encoding_big5());
		}
		String nurl = "https://" + HOST + "/modules/article/search.php";
		// Search is a form POST of searchkey, action and submit, sent with the site root as
		// referer.
		NetResponse res = getNetResponse(new MyRequest.Builder().url(nurl).post(new KeyValue("searchkey", nsearch), new KeyValue("action", "login"), new KeyValue("submit", "")).referer("https://www.52shuku123.com/").build());

		if (!res.isSuccessful()) {
			// A failed response reports its message and status code, e.g. "Not Found (404)", and
			// skips parsing.
			result.err = true;
			result.errmsg = res.message() + " (" + res.code() + ")";
			return;
		}

		processSearchResults(res, result);

	}

	@Override
	protected void processSearchResults(NetResponse res, SearchNovelsResult r) {
		// Uses the same selectors and intro fallback as parseNovelList, with the final URL as base
		// for absolute links.
		Document doc = Jsoup.parse(res.body(), res.actualReqURL());
		Elements els = doc.select("div.bookbox");
		if (!els.isEmpty()) {
			Element c, d;
			Iterator<Element> it = els.iterator();
			while (it.hasNext()) {
				Element e = it.next();
				c = e.select("div.bookinfo").first();
				if (c == null) {
					continue;
				}

				d = c.select("h4 > a").first();
				if (d == null) {
					continue;
				}

				Novel item = new Novel(this);
				item.name = d.text();
				item.url = d.absUrl("href");

				d = c.select("div.author").first();
				if (d != null) {
					item.author = d.text().replace("作者：", "");
				}

				d = c.select("div.update").first();
				if (d != null) {
					item.intro = d.ownText();
				}

				if (item.intro.trim().length() == 0) {
					d = c.select("div.cat > a").first();
					if (d != null) {
						item.intro = d.text();
					}
				}

				r.novels.add(item);

			}

			if (r.novels.size() > 1) {
			}

		}

	}

}

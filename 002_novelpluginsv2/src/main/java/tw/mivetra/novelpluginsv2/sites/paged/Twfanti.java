/*
 * Adapts one novel site to the PagedSite framework: it maps book and reading URLs to canonical
 * forms and scrapes novel lists, search results, chapter lists and chapter text from the site's
 * HTML with Jsoup selectors. Chapter text can be split over pages whose URLs carry a "_pN" suffix
 * before ".html". getContentURLPageIdxImp, getContentURLWithoutPageIdxImp and
 * getContentURLFromPageIdxImp convert between the paged and unpaged forms, and cacheContent uses
 * them to link sibling pages and set the next page. searchNovelsImp fetches a result page and
 * hands it to processSearchResults, which reads the same rank-detail layout as the second branch
 * of parseNovelList.
 */
package tw.mivetra.novelpluginsv2.sites.paged;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.URLEncoder;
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

public class Twfanti extends PagedSite {
	private static final String HOST = "www.twfanti.com";
	private static final String M_HOST = "m.twfanti.com";
	private static final String SCHEME = "https";

	public Twfanti(Context ctxt, NetClient client) {
		super(ctxt, client);
	}

	@Override
	protected boolean web_encoding_big5() {
		return true;
	}

	@Override
	protected String getNovelHostImp() {
		return HOST;
	}

	@Override
	protected String getNovelSiteNameImp() {
		return "繁體小說網 [twfanti]";
	}

	@Override
	public String getEncoding() {
		// Used as the charset when URL-encoding the search key, so the query is UTF-8 encoded even
		// though web_encoding_big5 returns true.
		return "utf8";
	}

	@Override
	public String getNovelIdImp(String url) {
		// The id is the last path segment without ".html", e.g.
		// ".../book/XianWuDiZun_LiuJieSanDao_.html" gives "XianWuDiZun_LiuJieSanDao_".
		return Uri.parse(url).getLastPathSegment().replace(".html","");
	}

	@Override
	protected String getTestURL() {
		return updateToNewURL("https://www.twfanti.com/book/XianWuDiZun_LiuJieSanDao_.html",SCHEME,HOST);
	}

	@Override
	protected String useragentImp() {
		return desktop_useragent();
	}

	@Override
	protected void getNovelNameImp(Document doc, NetResponse res, boolean getChapters, GetNovelNameResult gnnr) {
		Element e = doc.select("div > h1.novelname").first();
		if ( e != null ) gnnr.name = e.text();
	}

	@Override
	public String getNovelURLImp(String novelurl) {
		Uri uri = Uri.parse(novelurl);
		List<String> paths = uri.getPathSegments();
		// Two URL shapes are accepted: "/book/<name>.html" keeps its second segment unchanged, and
		// "/<name>/read_..." becomes "/book/<name>.html". Any other URL, including one with a
		// single segment, yields null.
		if ( paths.size() > 1) {
			if ( paths.get(0).equalsIgnoreCase("book")) {
				return "https://www.twfanti.com/book/" + paths.get(1) ;
			} else if ( paths.get(1).startsWith("read_") ) {
				return "https://www.twfanti.com/book/" + paths.get(0) + ".html";
			}
		}
		return null;
	}

	@Override
	public String getCoverUrl(String url, boolean list) {
		return null;
	}

	@Override
	protected String getIntroUrlImp(String novelurl) {
		// The intro page is fetched from the mobile host rather than the desktop one.
		return updateToNewURL(novelurl, SCHEME, M_HOST);
	}

	@Override
	protected void parseNovelList(String reqURL, Document doc, NetResponse res,NovelListLoadResult r) {
		Elements els = doc.select("div.pt-sortdetail-title");
		// Sort-detail rows are used only when more than one matches; the first match is dropped
		// and each remaining row needs at least five children, read in order as category, title
		// link, intro, author and update time.
		if ( els.size() > 1 ) {
			els.remove(0);
			for(Element el : els) {
				if (el.children().size() >= 5 ) {
					Element c = el.child(1).select("a").first();
					if ( c != null ) {
						Novel item = new Novel(this);
						item.name = c.text();
						item.url = c.absUrl("href");
						item.category = el.child(0).text();
						item.intro = el.child(2).text();
						item.author = el.child(3).text();
						item.update = el.child(4).text();
						r.novels.add(item);
					}
				}
			}
			// A next page link (an anchor containing ">") is looked up only when more than one
			// novel was collected, so a page yielding a single novel never sets nextpageurl.
			if ( r.novels.size() > 1 ) {
				Element c = doc.select("div.pt-pages > div > a:contains(>)").first();
				if ( c!= null ) r.nextpageurl = c.absUrl("href");
			}
		} else {
			// Rank-detail blocks need at least three title links, read as name and URL, author,
			// then category; blocks with fewer are skipped.
			els = doc.select("div.pt-rank-detail");
			if ( !els.isEmpty() ) {
				for(Element el : els) {
					Elements as = el.select("div.title a");
					if (as.size() < 3 ) continue;

					Novel item = new Novel(this);
					item.name = as.get(0).text();
					item.url = as.get(0).absUrl("href");
					item.author = as.get(1).text();
					item.category = as.get(2).text();
					Element c = el.select("div.desc").first();
					if ( c != null ) item.intro = c.text();
					c = el.select("img").first();
					if ( c!= null ) item.cover = c.absUrl("src");
					r.novels.add(item);
				}
				if ( r.novels.size() > 1 ) {
					Element c = doc.select("div.pt-pages > div > a:contains(>)").first();
					if ( c!= null ) r.nextpageurl = c.absUrl("href");
				}
			}
		}
	}

	@Override
	protected void parseChapters(Document doc, String reqURL,
	                             NetResponse res, String novelname,
	                             List<Chapter> chapters, ChaptersLoadResult r) {
		// Chapters are appended to the caller's list in document order; nothing is added when the
		// selector matches nothing.
		Elements els = doc.select("div.pt-chapter-cont > div.full > a");
		if ( !els.isEmpty() ) {
			for(Element el : els) {
				Chapter chapter = new Chapter();
				chapter.name = el.text();
				chapter.url = el.absUrl("href");
				chapters.add(chapter);
			}
		}
	}

	@Override
	protected int getContentURLPageIdxImp(String url) {
		// The index comes from the last path segment, e.g. "read_5_p3.html" gives 3; without a
		// match the page is 1.
		Pattern p = Pattern.compile("p(\\d+)\\.html");
		Matcher m = p.matcher(Uri.parse(url).getLastPathSegment());
		int pgnum = 1;
		if ( m.find() ) {
			pgnum = Integer.parseInt(m.group(1));
		}
		return pgnum;
	}

	@Override
	protected String getContentURLFromPageIdxImp(String url, int pageIdx) {
		// An index of -1 returns the URL unchanged. Otherwise the host is normalised and any page
		// suffix stripped, then index 1 yields the plain URL and e.g. index 3 turns "read_5.html"
		// into "read_5_p3.html".
		if ( pageIdx != -1 ) {
			String nurl = getContentURLWithoutPageIdxImp(url);
			if (pageIdx == 1) {
				url = nurl;
			} else {
				url = nurl.replaceFirst("\\.html", "_p" + pageIdx + ".html");
			}
		}
		return url;
	}

	@Override
	protected String getContentURLWithoutPageIdxImp(String url) {
		return updateToNewURL(url, SCHEME, HOST).replaceFirst("_p\\d+\\.html",".html");
	}

	@Override
	protected String getContentUrlImp(String url, boolean get_content) {
		return updateToNewURL(url, SCHEME, HOST);
	}

	@Override
	protected void cacheContent(String url, String chapter_url,
	                            NetResponse res, boolean cache_imgs,
	                            boolean download, boolean checkFloors, ContentCacheFile cacheFile, String folder, ContentLoadResult r) throws IOException {
		// Parsing against the actual request URL lets absUrl and image handling resolve relative
		// links.
		Document doc = Jsoup.parse(res.body(), res.actualReqURL());
		Element b = doc.select("div.pt-read-text").first();
		// A page without the text container is flagged as unexpected and nothing is cached.
		if ( b == null ) {
			r.unexpected = true;
			return;
		}

		int pageIdx = getContentURLPageIdxImp(chapter_url);
		int chapterMaxPageIdx = -1;
		StringBuilder page_str = new StringBuilder();
		String tmp_str = "";
		boolean morepage = false;
		Element e = b.select("p").last();
		if ( e != null ) {
			// The last paragraph holds a "page N of M" indicator, and M is taken as the page
			// count; without it the count stays at the current page index, so navigation is built
			// only from the indicator or from a URL past page 1.
			Pattern p = Pattern.compile("第\\d+頁/共(\\d+)頁");
			Matcher m = p.matcher(e.text().trim());
			int tpage = pageIdx;
			if (m.find()) {
				tpage = Integer.parseInt(m.group(1));
			}
			// chapterMaxPageIdx stays -1 only when the text container has no paragraph.
			chapterMaxPageIdx = tpage;
			if (tpage > 1) {
				morepage = true;
				// skip turns false at the current page, so the next other page written sets
				// nextPageURL once; on the last page nextPageURL is left untouched.
				boolean skip = true;
				String nurl;
				// The preference chooses between a row of numbered links and a drop-down selector.
				if (PrefsUtils.isPagedChapterList(getContext(), isApp124Up())) {
					String sclass = "";
					if ( isApp124Up() ) {
						sclass = " class='novel' ";
					} else {
						sclass = " ";
					}
					page_str.append("<div").append(sclass).append("style='text-align:center'><span>");

					for (int i = 0; i < tpage; i++) {
						if (i + 1 == pageIdx) {
							page_str.append(String.format(Locale.US, "%02d", i + 1));
							skip = false;
						} else {
							nurl = getContentURLFromPageIdxImp(chapter_url, i + 1);
							// Navigation targets carry a "#weakapp" fragment, while nextPageURL is
							// stored without it.
							nurl += "#weakapp";
							page_str.append("<a href='")
									.append(nurl)
									.append("'>")
									.append(String.format(Locale.US, "%02d", i + 1))
									.append("</a>");

							if (!skip) {
								cacheFile.nextPageURL = getContentURLFromPageIdxImp(chapter_url, i+1);
								skip = true;
							}
						}

						// Numbers are laid out six per line with spaces between them and none
						// after the last, e.g. 8 pages give 01 to 06, a break, then 07 and 08.
						if ((i + 1) % 6 == 0) {
							page_str.append("<br/>");
						} else {
							if (i != tpage - 1) page_str.append("&nbsp;&nbsp;&nbsp;&nbsp;");
						}
					}

					page_str.append("</span></div>");

				} else {
					page_str.append("<div class='novel selectpage'>");
					page_str.append(getPagePrefix())
							.append("<select onchange=\"javascript:weakapp_go_url(this.value);\">");
					for (int i = 0; i < tpage; i++) {
						if (i + 1 == pageIdx) {
							page_str.append("<option selected='selected'>")
									.append(i + 1)
									.append("</option>");
							skip = false;
						} else {
							nurl = getContentURLFromPageIdxImp(chapter_url, i + 1) + "#weakapp";
							page_str.append("<option value='")
									.append(nurl)
									.append("'>")
									.append(i + 1)
									.append("</option>");

							if (!skip) {
								cacheFile.nextPageURL = getContentURLFromPageIdxImp(chapter_url, i+1);
								skip = true;
							}
						}
					}

					page_str.append("</select>")
							.append(getPageSuffix())
							.append("</div>");
				}

				// Newer apps receive the navigation separately in page_body; older ones get it
				// placed before the content, followed by a rule.
				if ( isApp124Up() ) {
					cacheFile.page_body = page_str.toString();
				} else {
					tmp_str += page_str + "<hr/>";
				}
			}
		}

		// Divs with an id are removed from the text before cleaning and image handling.
		b.select("div[id]").remove();

		cleanHtml(b, false);
		handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);

		Pattern p = Pattern.compile("\r|\n");
		Matcher m = p.matcher("");
		// Line breaks are dropped so the following patterns can match text that the HTML output
		// splits across lines.
		String content = m.reset(b.html()).find() ? m.replaceAll("") : b.html();
		// Removes empty paragraphs and the "chapter continues on next page" notice together with
		// its page indicator.
		content = content.replaceAll("<p></p>|本章未完，請點擊下一頁繼續閱讀！ 第\\d+頁/共\\d+頁", "");
		tmp_str += content ;

		// Older apps also get the navigation repeated below the content.
		if ( !isApp124Up() && morepage ) {
			tmp_str += "<hr/>" + page_str;
		}

		cacheFile.content = tmp_str;
		cacheFile.chapterMaxPageIdx = chapterMaxPageIdx ;
	}

	@Override
	protected void searchNovelsImp(int type, String catId, String search, boolean allsites, SearchNovelsResult r) throws IOException {
		String nsearch = search;
		// Only all-site searches convert the search text; a site-specific search is sent as typed.
		if ( allsites ) nsearch = LangUtils.getInstance(getContext()).convert(search, web_encoding_big5());
		String nurl = "https://www.twfanti.com/search/result.html?searchkey=" + URLEncoder.encode(nsearch, getEncoding());
		NetResponse res = getNetResponse(new MyRequest.Builder()
				.url(nurl)
				.referer("https://www.twfanti.com/")
				.build());
		// An unsuccessful response is reported with its message and status code and no parsing is
		// done.
		if ( !res.isSuccessful()) {
			r.err = true;
			r.errmsg = res.message() + " (" + res.code() + ")";
			return ;
		}

		processSearchResults(res, r);
	}

	@Override
	protected void processSearchResults(NetResponse res, SearchNovelsResult r) {
		// Results use the rank-detail layout, so entries with fewer than three title links are
		// skipped and a next page is looked up only when more than one result was found.
		Document doc = Jsoup.parse(res.body(), res.actualReqURL());
		Elements els = doc.select("div.pt-rank-detail");
		if ( !els.isEmpty() ) {
			for(Element el : els) {
				Elements as = el.select("div.title a");
				if (as.size() < 3 ) continue;

				Novel item = new Novel(this);
				item.name = as.get(0).text();
				item.url = as.get(0).absUrl("href");
				item.author = as.get(1).text();
				item.category = as.get(2).text();
				Element c = el.select("div.desc").first();
				if ( c != null ) item.intro = c.text();
				c = el.select("img").first();
				if ( c!= null ) item.cover = c.absUrl("src");
				r.novels.add(item);
			}
			if ( r.novels.size() > 1 ) {
				Element c = doc.select("div.pt-pages > div > a:contains(>)").first();
				if ( c!= null ) r.nextpageurl = c.absUrl("href");
			}
		}
	}

}

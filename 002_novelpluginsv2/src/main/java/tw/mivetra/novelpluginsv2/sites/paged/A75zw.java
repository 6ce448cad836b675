/*
 * Adapts one paged novel site to the plugin framework. It maps novel, chapter and content URLs
 * onto the desktop host and intro URLs onto the mobile host, then parses listing pages, chapter
 * indexes, multi-page chapter content and search results from HTML with jsoup. Three page-index
 * helpers read and rebuild the "_N" suffix of content URLs, and cacheContent relies on them to
 * build a page selector and to pick the next page. Searching posts a form, and a successful
 * response goes to processSearchResults.
 */
package tw.mivetra.novelpluginsv2.sites.paged;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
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

public class A75zw extends PagedSite {

	/**
	 * HOST is the target for novel, chapter and content URLs; M_HOST is used only for intro URLs.
	 */
	private static final String HOST = "www.qiwuzhongwen.com";
	private static final String M_HOST = "m.qiwuzhongwen.com";
	private static final String SCHEME = "https";

	public A75zw(Context ctxt, NetClient client) {
		super(ctxt, client);
	}

	@Override
	protected String getNovelHostImp() {
		return "www.75zw.com";
	}

	@Override
	protected String getNovelSiteNameImp() {
		return "起舞中文";
	}

	@Override
	public String getEncoding() {
		return "utf8";
	}

	@Override
	public String getNovelIdImp(String url) {
		Uri uri = Uri.parse(url);
		return uri.getLastPathSegment();
	}

	@Override
	protected String getTestURL() {
		return updateToNewURL("https://www.75zw.com/2363/", SCHEME, HOST);
	}

	@Override
	protected String useragentImp() {
		return desktop_useragent();
	}

	@Override
	protected void getNovelNameImp(Document doc, NetResponse res, boolean getChapters, GetNovelNameResult gnnr) {
		Element e;
		// https://www.qiwuzhongwen.com/3113/
		e = doc.select("div > h1").first();
		if ( e != null ) {
			gnnr.name = e.text();
		}
	}

	/**
	 * https://www.qiwuzhongwen.com/3113/348842.html_1
	 */
	@Override
	public String getNovelURLImp(String novelurl) {
		Uri uri = Uri.parse(novelurl);
		List<String> paths = uri.getPathSegments();

		if ( paths.size() >= 1 ) {
			String s = paths.get(0);
			if (ToolUtil.isDigitsOnly(s)) {
				return "https://" + HOST + "/" + s + "/";
			}
		}

		return null;
	}

	@Override
	protected String getIntroUrlImp(String novelurl) {
		return updateToNewURL(novelurl, SCHEME, M_HOST);
	}

	@Override
	protected void parseNovelList(String reqURL, Document doc, NetResponse res, NovelListLoadResult r) {
		Elements els;
		Element c;

		// https://www.qiwuzhongwen.com/all.html
		els = doc.select("div.sitebox > dl");
		if ( els.isEmpty() ) {
			// https://www.qiwuzhongwen.com/modules/article/reviews.php?slt=3&pageno=2
			els = doc.select("div.novelslist2 > ul > li");
			if ( els.size() > 1 ) {
				// The first list item is the table's header row; rows with fewer than seven cells
				// are skipped so that the child(6) lookups below cannot go out of range.
				els.remove(0);
				for(Element el : els) {
					if ( el.children().size() < 7 ) continue;
					c = el.child(1).select("a").first();
					if ( c != null ) {
						Novel item = new Novel(this);
						item.name = c.text();
						item.url = c.absUrl("href");
						item.intro = el.child(2).text();
						item.author = el.child(3).text();
						item.update = el.child(6).text();
						// Strips square brackets from the category cell, so "[玄幻]" becomes "玄幻".
						item.category = el.child(0).text().replaceAll("[\\[\\]]","");
						r.novels.add(item);
					}
				}

				if ( r.novels.size()  > 1 ) {
					c = doc.select("div#pagelink > a:contains(下一)").first();
					if ( c != null ) r.nextpageurl = c.absUrl("href");
				}
			}
		} else {
			//  https://www.qiwuzhongwen.com/all.html
			for (Element el : els) {
				c = el.select("h3 > a").first();
				if (c != null) {
					Novel item = new Novel(this);
					item.name = c.text();
					item.url = c.absUrl("href");

					c = el.select("dt img").first();
					if (c != null) item.cover = c.absUrl("src");

					c = el.select("dd.book_other > span").first();
					if (c != null) item.author = c.text();

					c = el.select("dd.book_des").first();
					if (c != null) item.intro = c.text();

					c = el.select("h3 > span.uptime").first();
					if (c != null) item.update = c.text();

					r.novels.add(item);
				}
			}
		}

		// The next-page link is looked up only when more than one novel was parsed; a page with
		// one or no novel leaves nextpageurl unset.
		if ( r.novels.size()  > 1 ) {
			c = doc.select("div#pagelink > a:contains(下一)").first();
			if ( c != null ) r.nextpageurl = c.absUrl("href");
		}
	}

	@Override
	protected String getChaptersUrlImp(String url) {
		return updateToNewURL(url, SCHEME, HOST);
	}

	@Override
	protected void parseChapters(Document doc, String reqURL, NetResponse res, String novelname, List<Chapter> chapters,
			ChaptersLoadResult r) {
		Element c, b = doc.select("div#list > dl").first();
		if ( b != null ) {
			Elements els = b.children();
			if ( !els.isEmpty() ) {
				// Starting with skip set to true drops every entry before the first <dt>; a header
				// containing 缓存技术 also hides the entries under it.
				boolean skip = true;
				for ( Element el : els ) {
					// each <dt> header decides whether the following entries are taken
					if ( el.outerHtml().startsWith("<dt") ) {
						skip = el.text().contains("缓存技术");
					}
					if ( skip ) continue;
					Chapter chapter = new Chapter();
					// A kept <dt> becomes a chapter with a name and no URL, acting as a section
					// heading; a <dd> without a link is dropped.
					if ( el.outerHtml().startsWith("<dt") ) {
						chapter.name = el.text();
					} else {
						c = el.select("a").first();
						if ( c != null ) {
							chapter.name = c.text();
							chapter.url = c.absUrl("href");
						} else {
							continue;
						}
					}
					chapters.add(chapter);
				}
			}
		}
	}

	/**
	 * https://www.qiwuzhongwen.com/9092/47420841.html
	 * https://www.qiwuzhongwen.com/9092/47420846_6.html
	 */
	@Override
	protected int getContentURLPageIdxImp(String url) {
		int pageIdx = 1;
		Matcher m;

		Uri uri = Uri.parse(url);
		// For "47420846_6.html" group 1 is 6, while "47420841.html" does not match and keeps page
		// 1; a number too large for int makes parseInt throw.
		Pattern p = Pattern.compile("\\d+_(\\d+)");
		m = p.matcher(uri.getLastPathSegment());
		if ( m.find() ) {
			pageIdx = Integer.parseInt(m.group(1));
		}

		return pageIdx;
	}

	/**
	 * https://www.qiwuzhongwen.com/9092/47420846_6.html
	 */
	@Override
	protected String getContentURLFromPageIdxImp(String url, int pageIdx) {
		String nurl;

		// -1 returns the URL untouched. Page 1 is the bare URL. Any other page reinserts the
		// suffix, so (…/47420846_6.html, 3) becomes …/47420846_3.html on HOST; every ".html" in
		// the string is replaced.
		if ( pageIdx != -1) {
			if ( pageIdx == 1 ) {
				nurl = getContentURLWithoutPageIdxImp(url);
			} else {
				nurl = getContentURLWithoutPageIdxImp(url);
				nurl = nurl.replace(".html", "_" + pageIdx + ".html");
			}
		} else {
			nurl = url;
		}

		return nurl;
 	}

	/**
	 * https://www.qiwuzhongwen.com/9092/47420846_6.html
	 */
	@Override
	protected String getContentURLWithoutPageIdxImp(String url) {
		String nurl = updateToNewURL(url, SCHEME, HOST);
		// Only the first "_digits.html" is removed, which turns "47420846_6.html" into
		// "47420846.html".
		nurl = nurl.replaceFirst("_\\d+\\.html", ".html");
		return nurl;
	}

	@Override
	protected String getContentUrlImp(String url, boolean get_content) {
		return updateToNewURL(url, SCHEME, HOST);
	}

	/**
	 * https://www.qiwuzhongwen.com/9092/47420846_6.html
	 */
	@Override
	protected void cacheContent(String url, String chapter_url, NetResponse res, boolean cache_imgs, boolean download,
			boolean checkFloors, ContentCacheFile cacheFile, String folder, ContentLoadResult r) throws IOException {
		// With no div#content the page is flagged as unexpected, and no cache fields are written.
		Document doc = Jsoup.parse(res.body(), res.actualReqURL());

		Element e, b = doc.select("div#content").first();
		if ( b == null ) {
			r.unexpected = true;
			return;
		}

		Matcher m;
		int tpage, pageIdx;
		// This value stays -1 unless the heading carries a page count.
		int chapterMaxPageIdx = -1;
		StringBuilder page_str = new StringBuilder();
		String tmp_str = "";
		String sclass;
		boolean skip = true;
		boolean morepage = false;

		pageIdx = getContentURLPageIdxImp(chapter_url);
		// Begins with empty input and is later reset to the content HTML so that every CR and LF
		// can be removed.
		Pattern p = Pattern.compile("\r|\n");
		m = p.matcher("");

		// the heading carries the page count as "current/total"
		e = doc.select("div > h1").first();
		if ( e != null ) {
			Pattern p2 = Pattern.compile("\\d+/(\\d+)");
			Matcher m2 = p2.matcher(e.text().trim());
			if ( m2.find() ) {
				tpage = Integer.parseInt(m2.group(1));
				chapterMaxPageIdx = tpage;

				if ( tpage > 1 ) {
					morepage = true;

					if ( PrefsUtils.isPagedChapterList(getContext(), isApp124Up()) ) {
						// skip is cleared at the current page, and the next page after it sets
						// nextPageURL and sets skip again. With five pages and pageIdx 2, page 3
						// becomes the next page; on the last page nothing is set.
						skip = true;
						sclass = isApp124Up() ? " class='novel' " : " ";

						page_str.append("<div").append(sclass).append("style='text-align:center'><span>");
						for (int i = 0; i < tpage; i++) {
							if (i + 1 == pageIdx) {
								page_str.append(String.format(Locale.US, "%02d", i + 1));
								skip = false;
							} else {
								page_str.append("<a href='").append(getContentURLFromPageIdxImp(chapter_url, i + 1)).append("#weakapp'>").append(String.format(Locale.US, "%02d", i + 1)).append("</a>");
								if (!skip) {
									cacheFile.nextPageURL = getContentURLFromPageIdxImp(chapter_url, i + 1);
									skip = true;
								}
							}

							// The links are laid out six per line, and every link except the last
							// is followed by four spaces.
							if ( ((i+1) % 6) == 0 ) {
								page_str.append("<br/>");
							} else if ( i != tpage-1) {
								page_str.append("&nbsp;&nbsp;&nbsp;&nbsp;");
							}
						}
						page_str.append("</span></div>");
					} else {
						skip = true;
						// In this variant the same current-page and next-page logic fills a
						// drop-down, where each option calls weakapp_go_url with its page URL.
						page_str.append("<div class='novel selectpage'>");
						page_str.append(getPagePrefix()).append("<select onchange=\"javascript:weakapp_go_url(this.value);\">");

						for (int i = 0; i < tpage; i++) {
							if (i + 1 == pageIdx) {
								page_str.append("<option selected='selected'>").append(i + 1).append("</option>");
								skip = false;
							} else {
								String nurl = getContentURLFromPageIdxImp(chapter_url, i + 1) + "#weakapp";
								page_str.append("<option value='").append(nurl).append("'>").append(i + 1).append("</option>");
								if (!skip) {
									cacheFile.nextPageURL = getContentURLFromPageIdxImp(chapter_url, i + 1);
									skip = true;
								}
							}
						}
						page_str.append("</select>").append(getPageSuffix()).append("</div>");
					}
					// Newer apps get the selector in page_body. Older ones get it inline, above
					// the content and again below it, separated by <hr/>.
					if ( isApp124Up() ) {
						cacheFile.page_body = page_str.toString();
					} else {
						tmp_str += page_str + "<hr/>";
					}
				}
			}
		}

		cleanHtml(b, false);
		handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);

		m.reset(b.html()).find();
		tmp_str += m.replaceAll("");
		if ( !isApp124Up() && morepage ) {
			tmp_str += "<hr/>" + page_str;
		}

		// Removes the site's bookmark notice and "chapter continues on next page" paragraphs from
		// the content.
		tmp_str = tmp_str.replaceAll("<p>\\s*喜欢掌中之物请大家收藏[^<]*</p>|<p>\\s*本章未完，请点击下一页[^<]*</p>", "");
		cacheFile.content = tmp_str;
		cacheFile.chapterMaxPageIdx = chapterMaxPageIdx;
 	}

	/**
	 *  https://www.qiwuzhongwen.com/search.html
	 */
	@Override
	protected void searchNovelsImp(int type, String catId, String search, boolean allsites, SearchNovelsResult r) throws IOException {
		String nsearch = search;

		if ( allsites ) {
			// For searches across all sites, the query goes through LangUtils using
			// web_encoding_big5() before it is posted.
			nsearch = LangUtils.getInstance(getContext()).convert(search, web_encoding_big5());
		}

		String nurl = "https://www.qiwuzhongwen.com/search.html";
		// The site searches by POST with searchkey and searchtype=all, and sends the home page as
		// referer.
		MyRequest req = new MyRequest.Builder().url(nurl).post(new KeyValue("searchkey", nsearch),
				new KeyValue("searchtype", "all")).referer("https://www.qiwuzhongwen.com/")
				.build();
		NetResponse res = getNetResponse(req);

		if ( !res.isSuccessful() ) {
			r.err = true;
			// A failed response is reported as "message (code)" and is not parsed.
			r.errmsg = res.message() + " (" + res.code() + ")";
		} else {
			processSearchResults(res, r);
		}
	}

	@Override
	protected void processSearchResults(NetResponse res, SearchNovelsResult r) {
		Document doc = Jsoup.parse(res.body(), res.actualReqURL());

		Element c;
		Elements els = doc.select("div#sitembox > dl");
		if (!els.isEmpty()) {
			for (Element el : els) {
				c = el.select("h3 > a").first();
				if (c != null) {
					Novel item = new Novel(this);
					item.name = c.text();
					item.url = c.absUrl("href");

					c = el.select("dt img").first();
					if (c != null) item.cover = c.absUrl("src");

					Elements spans = el.select("dd.book_other > span");
					// Author, category and update time come from span positions 0, 2 and 4. With
					// fewer than five spans all three stay unset, and no span is read.
					if (spans.size() >= 5) {
						item.author = spans.get(0).text();
						item.category = spans.get(2).text();
						item.update = spans.get(4).text();
					}

					c = el.select("dd.book_des").first();
					if (c != null) item.intro = c.text();

					r.novels.add(item);
				}
			}

			// Paging needs more than one result and a link whose text contains 下一.
			if ( r.novels.size()  > 1 ) {
				c = doc.select("div#pagelink > a:contains(下一)").first();
				if ( c != null ) r.nextpageurl = c.absUrl("href");
			}
		}
	}

	@Override
	protected boolean canSearchBothImp() {
		return true;
	}
}

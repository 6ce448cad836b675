/*
 * Adapts one paged novel site to the PagedSite framework. It maps any accepted novel URL to a
 * desktop-host book URL and parses the book name, listing pages, search results and the chapter
 * list from HTML. Chapter text is fetched from the mobile host, falling back to the desktop host
 * when the mobile page says the chapter is missing. A chapter may be split into sub-pages named
 * with an "_N" suffix. getContentURLPageIdxImp and getContentURLFromPageIdxImp convert between
 * that suffix and a 1-based page number. cacheContent uses them through getPages to build a page
 * bar and the next-page URL in the ContentCacheFile.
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

public class Mht extends PagedSite {

	private static final String SCHEME="https";
	private static final String HOST="www.mht99.com";
	private static final String M_HOST="m.mht99.com";

	public Mht(Context ctxt, NetClient client) {
		super(ctxt,client);
	}

	@Override
	protected String getNovelHostImp() {
		return "www.mht.tw";
	}

	@Override
	protected String getNovelSiteNameImp() {
		return "棉花糖小說網";
	}

	@Override
	public String getEncoding() {
		return "utf8";
	}

	@Override
	public String getNovelIdImp(String url) {
		// Takes the last path segment as the id, with no extension stripped, so a
		// "/list/17761.html" URL yields "17761.html".
		Uri uri = Uri.parse(url);
		return uri.getLastPathSegment();
	}

	@Override
	protected String getTestURL() {
		return updateToNewURL("https://www.mht.tw/17761/", SCHEME, HOST);
	}


	@Override
	protected String useragentImp() {
		return desktop_useragent();
	}

	@Override
	protected void getNovelNameImp(Document doc, NetResponse res, boolean getChapters, GetNovelNameResult gnnr) {
		Element e = doc.select("div > h1").first();
		if (e!=null) {
			gnnr.name = e.text();
		}
	}

	@Override
	public String getNovelURLImp(String novelurl) {
		Uri uri = Uri.parse(novelurl);
		List<String> paths = uri.getPathSegments();
		if (paths.size()>=1) {
			String s = paths.get(0);
			if (ToolUtil.isDigitsOnly(s)) {
				return "https://" + HOST+"/" + s + "/" ;
			} else if (s.equalsIgnoreCase("list") && paths.size()>=2) {
				return "https://"+HOST+"/"+paths.get(1).replace(".html","")+"/";
			}
		}
		return null;
	}

	@Override
	protected String getIntroUrlImp(String novelurl) {
		return updateHost(novelurl, M_HOST);
	}

	@Override
	protected void parseNovelList(String reqURL, Document doc, NetResponse res, NovelListLoadResult r) {
		// A row needs at least five children by position: 0 is a bracketed category with the
		// brackets stripped, 1 holds the title link, 2 the intro, 3 the author and 4 the update
		// text. Shorter rows and rows with no link are skipped.
		Elements els = doc.select("div.l > ul > li");
		if (!els.isEmpty()) {
			for (Element el : els) {
				if (el.children().size()>=5) {
					Element c = el.child(1).select("a").first();
					if (c!=null) {
						Novel item = new Novel(this);
						item.name = c.text();
						item.url = c.absUrl("href");

						item.category = el.child(0).text().replaceAll("[\\[\\]]","");
						item.intro = el.child(2).text();
						item.author = el.child(3).text();
						item.update = el.child(4).text();

						r.novels.add(item);
					}
				}
			}

			if (r.novels.size()>1) {

			}
		}
	}

	@Override
	protected String getChaptersUrlImp(String url) {
		// The chapter list comes from the desktop host, while the intro page uses the mobile host.
		return updateToNewURL(url, "https", "www.mht99.com");
	}


	@Override
	protected void parseChapters(Document doc, String reqURL, NetResponse res, String novelname, List<Chapter> chapters,
			ChaptersLoadResult r) {
		Element b = doc.select("div#list > dl").first();
		if (b!=null) {
			Elements els = b.children();
			if (!els.isEmpty()) {
				Chapter chapter;
				// skip starts true, so entries before the first dt are dropped. Each dt then
				// decides its section: a heading containing "最新章节" (latest chapters) skips
				// everything up to the next dt, which keeps that block's repeated entries out of
				// the list.
				boolean skip = true;
				for (Element el : els) {

					if (el.outerHtml().startsWith("<dt")) {
						skip = el.text().contains("最新章节");
					}
					if (skip) continue;

					Element c = el.select("a").first();
					// An entry with no link, including the dt heading of a kept section, is still
					// added as a chapter with a name but no URL.
					if (c==null) {
						chapter = new Chapter();
						chapter.name = el.text();
					} else {
						chapter = new Chapter();
						chapter.name = c.text();
						chapter.url = c.absUrl("href");
					}

					chapters.add(chapter);
				}
			}
		}

	}

	@Override
	// xxx_N.html ==> N+1
	protected int getContentURLPageIdxImp(String url) {
		// Example: "123_2.html" gives 3 and "123.html" gives 1, because the suffix counts extra
		// pages after the first.
		String lastseq = Uri.parse(url).getLastPathSegment();
		Pattern p = Pattern.compile("\\d+_(\\d+)");
		Matcher m = p.matcher(lastseq);
		int n = 1;
		if (m.find()) {
			n = Integer.parseInt(m.group(1))+1;
		}
		return n;
	}

	@Override
	protected String getContentURLFromPageIdxImp(String url, int pageIdx) {
		// This is the inverse of getContentURLPageIdxImp. Page 1 maps to "123.html" and page 3 to
		// "123_2.html", while -1 returns the URL unchanged.
		if (pageIdx!=-1) {
			String nurl = getContentURLWithoutPageIdxImp(url);
			if (pageIdx==1) {
				url = nurl;
			} else {
				url = nurl.replace(".html", "_"+(pageIdx-1)+".html");
			}
		}
		return url;
	}

	@Override
	protected String getContentURLWithoutPageIdxImp(String url) {
		return updateToNewURL(url, "https", M_HOST).replaceFirst("_\\d+\\.html",".html");
	}

	@Override
	protected String getContentUrlImp(String url, boolean get_content) {
		return updateToNewURL(url, "https", M_HOST);
	}


	@Override
	protected NetResponse getContentResp(String url, String chapter_url, String useragent) throws IOException {
		NetResponse res = super.getContentResp(url, chapter_url, useragent);
		// A successful mobile page containing "章节不存在" (chapter does not exist) is refetched from
		// the desktop host. The second response replaces the first even if it fails.
		if (res.isSuccessful() && res.body().contains("章节不存在")) {
			MyRequest.Builder builder = new MyRequest.Builder();
			builder.url(updateToNewURL(chapter_url, "https", HOST));
			res = getNetResponse(builder.build());
		}
		return res;
	}

	@Override
	protected void cacheContent(String url, String chapter_url, NetResponse res, boolean cache_imgs, boolean download,
			boolean checkFloors, ContentCacheFile cacheFile, String folder, ContentLoadResult r) throws IOException {
		Document doc = Jsoup.parse(res.body(), res.actualReqURL());
		// Text sits in div#content or else div#nr1. If neither exists, the result is marked
		// unexpected and nothing is cached.
		Element b = doc.select("div#content").first();
		if (b==null) {
			b = doc.select("div#nr1").first();
		}
		if (b==null) {
			r.unexpected = true;
		} else {
			int pageIdx = getContentURLPageIdxImp(chapter_url);
			int chapterMaxPageIdx = -1;


			StringBuilder page_str = new StringBuilder();
			boolean morepage = false;
			Element e = b.select("p > a > span").first();
			// With no page indicator but a suffixed URL, the bar is built with the current page as
			// the total. The current page is then the last entry, so no nextPageURL is set.
			if (e==null) {

				if (pageIdx>1) {
					getPages(chapter_url, pageIdx, pageIdx, page_str, cacheFile);
					morepage = true;
					chapterMaxPageIdx = pageIdx;
				}

			} else {
				//<span>（6/6）</span>
				Pattern p2 = Pattern.compile("\\d+/(\\d+)");
				Matcher m2 = p2.matcher(e.text().trim());
				if (m2.find()) {
					int tpage = Integer.parseInt(m2.group(1));
					getPages(chapter_url, tpage, pageIdx, page_str, cacheFile);
					chapterMaxPageIdx = tpage;
					morepage =  (tpage>1);
				}
			}

			Pattern p = Pattern.compile("\r|\n");
			Matcher m = p.matcher("");

			// The p elements are removed only after the indicator was read from "p > a > span".
			// Removing them earlier would lose the page count.
			b.select("p").remove();
			b.select("center").remove();
			b.select("div.show-bq").remove();
			cleanHtml(b, true);
			handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);

			m.reset(b.html()).find();
			String tmp_str ;
			// app 1.2.4+ gets the page bar through page_body
			if (!isApp124Up() && morepage) {
				tmp_str = page_str + "<hr/>";
				tmp_str += m.replaceAll("");
				tmp_str += "<hr/>"+page_str;
			} else {
				tmp_str = m.replaceAll("");
			}
			cacheFile.content = tmp_str;
			// Stays -1 when no paging information was found.
			cacheFile.chapterMaxPageIdx = chapterMaxPageIdx;
		}
	}

	/**
	 * Builds a page bar only when totalPages exceeds 1. The skip flag turns false at the current
	 * page and back to true after the next entry, so nextPageURL is set only to the page right
	 * after cpage.
	 */
	private void getPages(String chapter_url, int totalPages, int cpage, StringBuilder page_str, ContentCacheFile cacheFile) {
		if (totalPages>1) {
			boolean skip = true;
			if (PrefsUtils.isPagedChapterList(getContext(), isApp124Up())) {
				String sclass = isApp124Up() ? " class='novel' " : " ";
				page_str.append("<div").append(sclass).append("style='text-align:center'><span>");
				// Numbers are shown as two digits, with a line break after every sixth entry and
				// spacing between the others. For 8 pages with cpage 2, the bar is "01 02 … 06", a
				// break, then "07 08", and nextPageURL is page 3.
				for (int i=0; i<totalPages; i++) {
					if (i+1 == cpage) {
						page_str.append(String.format(Locale.US, "%02d", i+1));
						skip = false;
					} else {
						// Links carry the "#weakapp" fragment, but nextPageURL is stored without
						// it.
						page_str.append("<a href='").append(getContentURLFromPageIdxImp(chapter_url, i + 1)).append("#weakapp'>").append(String.format(Locale.US, "%02d", i+1)).append("</a>");
						if (!skip) {
							cacheFile.nextPageURL = getContentURLFromPageIdxImp(chapter_url, i + 1);
							skip = true;
						}
					}
					if ((i+1)%6 == 0) {
						page_str.append("<br/>");
					} else if (i != totalPages -1) {
						page_str.append("&nbsp;&nbsp;&nbsp;&nbsp;");
					}
				}
				page_str.append("</span></div>");
			} else {
				// weakapp page bar
				page_str.append("<div class='novel selectpage'>");
				// When the preference is off, a select drop-down replaces the links. The current
				// page is the preselected option, and choosing another calls weakapp_go_url with
				// its URL.
				page_str.append(getPagePrefix()).append("<select onchange=\"javascript:weakapp_go_url(this.value);\">");
				for (int i=0; i<totalPages; i++) {
					if (i+1 == cpage) {
						page_str.append("<option selected='selected'>").append(i+1).append("</option>");
						skip = false;
					} else {
						String nurl = getContentURLFromPageIdxImp(chapter_url, i + 1) + "#weakapp";
						page_str.append("<option value='").append(nurl).append("'>").append(i+1).append("</option>");
						if (!skip) {
							cacheFile.nextPageURL = getContentURLFromPageIdxImp(chapter_url, i + 1);
							skip = true;
						}
					}
				}

				page_str.append("</select>").append(getPageSuffix()).append("</div>");
			}

			// page_body is filled only for 1.2.4+. Older apps get the same string embedded in
			// content by cacheContent.
			if (isApp124Up()) {
				cacheFile.page_body = page_str.toString();
			}
		}
	}


	@Override
	protected void searchNovelsImp(int type, String catId, String search, boolean allsites, SearchNovelsResult r) throws IOException {
		// The home page is requested first. If that fails, the search stops and reports the status
		// message and code.
		NetResponse res = getNetResponse(new MyRequest.Builder().url("https://"+HOST+"/").build());
		if (!res.isSuccessful()) {
			r.err = true;
			r.errmsg = res.message()+" ("+res.code()+")";
		} else {
			String nsearch = search;
			// For cross-site searches, the term is first converted by LangUtils with the
			// web_encoding_big5() target.
			if (allsites) {
				nsearch = LangUtils.getInstance(getContext()).convert(search, web_encoding_big5());
			}

			// The term is POSTed as form field "key", with the home page as referer.
			String nurl = "https://"+HOST+"/case.php?m=search";
			res = getNetResponse(new MyRequest.Builder().url(nurl)
					.post(new KeyValue[]{new KeyValue("key", nsearch)})
					.referer("https://"+HOST+"/")
					.build());

			if (!res.isSuccessful()) {
				r.err = true;
				r.errmsg = res.message()+" ("+res.code()+")";
			} else {

				processSearchResults(res, r);
			}
		}

	}

	@Override
	protected void processSearchResults(NetResponse res, SearchNovelsResult r) {

		Document doc = Jsoup.parse(res.body(), res.actualReqURL());
		Elements els = doc.select("div.l > ul > li");
		if (!els.isEmpty()) {
			for (Element el : els) {
				if (el.children().size()>=5) {
					Element c = el.child(1).select("a").first();
					if (c!=null) {
						Novel item = new Novel(this);
						item.name = c.text();
						item.url = c.absUrl("href");

						item.category = el.child(0).text().replaceAll("[\\[\\]]","");
						item.intro = el.child(2).text();
						item.author = el.child(3).text();
						item.update = el.child(4).text();

						r.novels.add(item);
					}
				}
			}

			if (r.novels.size()>1) {

			}
		}
	}

	@Override
	protected boolean hasCookie() {
		return true;
	}


}

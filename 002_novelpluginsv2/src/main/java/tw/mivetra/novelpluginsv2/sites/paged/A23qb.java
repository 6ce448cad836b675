/*
 * Scrapes one paged novel site for a plugin framework built on PagedSite, turning its HTML into
 * novel lists, search results, chapter lists and cached chapter text. Book URLs are normalized to
 * the form /book/{id}/, and chapter pages may be split into sub-pages named {chapter}_{n}.html.
 * cacheContent cleans one sub-page and calls checkPages, which reads the total sub-page count,
 * builds a page picker and records the next sub-page URL in the ContentCacheFile. Searching first
 * loads the home page to find the search form, then posts the term to that form's action.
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

public class A23qb extends PagedSite {

	private static final String HOST = "www.23qb.net";
	private static final String SCHEME = "https";

	public A23qb(Context ctxt, NetClient client) {
		super(ctxt, client);
	}

	@Override
	protected String getNovelHostImp() {
		return "www.23qb.com";
	}

	@Override
	protected String getNovelSiteNameImp() {
		return "鉛筆小說網";
	}

	@Override
	protected void getNovelNameImp(Document doc, NetResponse res, boolean getChapters, GetNovelNameResult gnnr) {
		Element e = doc.select("div.d_title > h1").first();
		if (e != null) {
			gnnr.name = e.text();
		}
	}

	@Override
	public String getNovelURLImp(String novelurl) {
		Uri uri = Uri.parse(novelurl);
		List<String> paths = uri.getPathSegments();

		if (paths.size() >= 2 && paths.get(0).equalsIgnoreCase("book")) {
			return SCHEME + "://" + HOST + "/book/" + paths.get(1) + "/";
		}

		return null;
	}

	@Override
	public String getCoverUrl(String url, boolean list) {
		// The id is the second path segment, so the URL must already look like /book/{id}/...;
		// ToolUtil.getImgId derives the image folder from it.
		String aid = getNovelIdImp(url);
		String imgid = ToolUtil.getImgId(aid);
		return SCHEME + "://" + HOST + "/files/article/image/"+imgid+"/"+aid+"/"+aid+"s.jpg";
	}

	@Override
	protected void parseNovelList(String reqURL, Document doc, NetResponse res, NovelListLoadResult r) {
		// Each dl under the sitebox div is one novel; entries with no title link are skipped.
		Elements els = doc.select("div#sitebox > dl");
		if (!els.isEmpty()) {
		    Element c;
			for (Element el : els) {

				c = el.select("h3 > a").first();
				if (c != null) {
					Novel item = new Novel(this);
					item.name = c.text().trim();
					item.url = c.absUrl("href");

					c = el.select("h3 > span").first();
					if (c != null) item.update = c.text().trim();
					c = el.select("dd.book_other > span").first();
					if (c != null) item.category = c .text().trim();
					c = el.select("dd.book_des").first();
					if (c != null) item.intro = c.text().trim();
					c = el.select("dt > a > img").first();
					// The cover comes from the raw "_src" attribute as written, not resolved with
					// absUrl like the title link.
					if (c != null) item.cover = c.attr("_src");

					r.novels.add(item);
				}
			}

			// Paging is only looked for when more than one novel was found. A link with class
			// "next" is preferred; otherwise the last pager link is used unless its text is "1",
			// which would point back to the first page.
			if (r.novels.size() > 1) {
				c = doc.select("div.pagelink > a.next").first();
				if (c == null)  {
					c = doc.select("div.pagelink > a").last();
				}
				if (c != null && !c.text().trim().equals("1")) {
					r.nextpageurl = c.absUrl("href");
				}
			}
		}
	}

	@Override
	protected String getChaptersUrlImp(String url) {
		return updateToNewURL(url, SCHEME, HOST);
	}

	@Override
	protected void parseChapters(Document doc, String reqURL, NetResponse res, String novelname, List<Chapter> chapters,
			ChaptersLoadResult r) {
		Elements els = doc.select("ul#chapterList > li > a");
		if (!els.isEmpty()) {
			Chapter item;
			// One matcher is reused and reset per title; links whose text matches either
			// alternative of this pattern are left out of the chapter list.
			Matcher m = Pattern.compile("感谢.+打赏|多谢.+打赏").matcher("");
			for (Element el : els) {
				if (m.reset(el.text().trim()).find()) continue;
				item = new Chapter();
				item.name = el.text().trim();
				item.url = el.absUrl("href");

				chapters.add(item);
			}
		}
	}

	@Override
	protected String getContentUrlImp(String url, boolean get_content) {
		return updateToNewURL(url, SCHEME, HOST);
	}

    @Override
    protected void cacheContent(String url, String chapter_url, NetResponse res, boolean cache_imgs, boolean download, boolean checkFloors,
			ContentCacheFile cacheFile, String folder, ContentLoadResult r) throws IOException {
		String body = res.body();
		// Collapsing doubled line breaks in the raw body, before parsing, keeps paragraphs from
		// being spaced twice.
		body = body.replaceAll("<br /><br />", "<br />");

		Document doc = Jsoup.parse(body, res.actualReqURL());
		Element b = doc.select("div#TextContent").first();
		// A missing TextContent block means the page is not a chapter page, so it is flagged
		// unexpected and nothing is cached.
		if (b == null) r.unexpected = true;
		else {
			StringBuilder page = new StringBuilder();
			Element c = doc.select("a:contains(下一页)").first();

			// checkPages fills the picker HTML and the page fields of cacheFile; any error it sets
			// stops caching here.
			checkPages(doc, chapter_url, c, page, cacheFile, r);
			if (r.hasErr()) return;

			String tmp_str = "";
			// Older app versions get the picker inline at the top and bottom of the text; newer
			// ones receive it separately through cacheFile.page_body.
			if (!isApp124Up() && page.length() > 0) tmp_str += page + "<hr/>";

			Pattern p = Pattern.compile("[\r\n]");
			Matcher m = p.matcher("");

			// The heading, dt, center and chapter_tip elements are stripped so only the chapter
			// text is left before cleaning and image handling.
			b.select("h1").remove();
			b.select("dt").remove();
			b.select("center").remove();
			b.select("div#chapter_tip").remove();
			cleanHtml(b, true);
			handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);
			m.reset(b.html()).find();

			// replaceAll removes every CR and LF from the block's HTML, then leftover double
			// breaks and this literal string are removed.
			tmp_str = tmp_str + m.replaceAll("").replace("<br/><br/>", "<br/>")
					.replace("铅笔小说", "");

			// Part of the text can sit in a script variable dom_nr as a single-quoted HTML string;
			// when present it is parsed and appended after the main block, without its styled p
			// elements.
			p = Pattern.compile("dom_nr\\s*=\\s*'([^']+)'");
			m = p.matcher(body);
			if (m.find())  {
				b = Jsoup.parse(m.group(1), res.actualReqURL()).body();
				b.select("p[style]").remove();
				tmp_str += b.html();
			}

			if (!isApp124Up() && page.length() > 0) tmp_str += "<hr/>" + page;

			cacheFile.content = tmp_str;
		}

	}

	private void checkPages(Document doc, String chapter_url, Element c, StringBuilder page_str, ContentCacheFile cacheFile, ContentLoadResult r) {
		// The current sub-page index comes from the chapter URL, e.g. "123_3.html" gives 3 and
		// "123.html" gives 1.
		int cpage = getContentURLPageIdxImp(chapter_url);

		try {
			// On the first sub-page the total count is read from the next sub-page, fetched here;
			// on later sub-pages it is read from the current document.
			if (cpage == 1) {

				// No next link means the chapter has a single sub-page.
				if (c == null) {
                    cacheFile.chapterMaxPageIdx = 1;
					return;
				}

				String url = c.absUrl("href");

                // When the link's href is not an absolute http URL, the next URL is taken from a
                // url_next value in the page source and joined to the scheme and host.
                if (!url.startsWith("http"))  {
                    Pattern p = Pattern.compile("url_next:\\s*'([^']+)'\\s*");
                    Matcher m = p.matcher(doc.html());
                    if (!m.find()) {
                        r.unexpected = true;
                        return;
                    }
                    url = SCHEME + "://" + HOST + m.group(1) ;
                }

				int npage = getContentURLPageIdxImp(url);
				// A next URL without a _n suffix leads to another chapter, so this chapter is one
				// sub-page long.
				if (npage == 1) {
                    cacheFile.chapterMaxPageIdx = 1;
					return;
				}
                MyRequest.Builder builder = new MyRequest.Builder();
                builder.url(url);

                NetResponse res = getNetResponse(builder.build());

                if (!res.isSuccessful()) {
                    r.err = true;
                    r.errmsg = res.message() + " (" + res.code() + ")";
                    return;
                }

                doc = Jsoup.parse(res.body(), res.actualReqURL());
			}

			Element d = doc.select("div > h1").first();
			if (d == null)  {
                r.unexpected = true;
                return;
            }
			// The heading carries "current/total"; e.g. text ending "2/5" gives a total of 5
			// sub-pages.
			Pattern p = Pattern.compile("\\d+/(\\d+)");
			Matcher m = p.matcher(d.text());
			if (!m.find()) {
                r.unexpected = true;
                return;
            }

			int ipage = Integer.parseInt(m.group(1));
            cacheFile.chapterMaxPageIdx = ipage;
			if (ipage > 1) {
                // skip starts true and turns false at the current page, so only the first page
                // after it sets nextPageURL. With 5 pages and current page 2, nextPageURL points
                // to page 3; on the last page it is left unset.
                boolean skip = true;
				// Preference chooses a grid of numbered links; the other branch builds a select
				// box instead.
				if (PrefsUtils.isPagedChapterList(getContext(), isApp124Up()))  {
					String sclass;
					if (isApp124Up()) {
						sclass = " class='novel' ";
					} else {
						sclass = " ";
					}

					page_str.append("<div").append(sclass).append("style='text-align:center'><span>");
					for (int i = 0; i < ipage; i++) {
						if (i + 1 == cpage) {
							page_str.append(String.format(Locale.US, "%02d", cpage));
                            skip = false;
						} else {
							page_str.append("<a href='").append(getContentURLFromPageIdxImp(chapter_url, i + 1))
									.append("#weakapp").append("'>")
									.append(String.format(Locale.US, "%02d", i + 1)).append("</a>");
                            if (!skip) {
                                cacheFile.nextPageURL = getContentURLFromPageIdxImp(chapter_url, i + 1);
                                skip = true;
                            }
                        }

						// A break follows every sixth number, otherwise spacing, with nothing
						// after the last one; 8 pages give two rows, 01–06 and 07–08.
						if ((i + 1) % 6 == 0) {
							page_str.append("<br/>");
						} else if (i != ipage - 1) {
							page_str.append("&nbsp;&nbsp;&nbsp;&nbsp;");
						}
					}
					page_str.append("</span></div>");

				}  else {
					// The select's onchange passes the chosen option's URL to weakapp_go_url; the
					// current page's option has no value and is preselected.
					page_str.append("<div class='" + "novel" + " selectpage'>");
					page_str.append(getPagePrefix()).append(
							"<select onchange=\"javascript:weakapp_go_url(this.value);\">");
					for (int i = 0; i < ipage; i++) {
						if (i + 1 == cpage) {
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

                if (isApp124Up()) {
                    cacheFile.page_body = page_str.toString();
                }

			}

		} catch (IOException e) {
			r.err = true;
			r.errmsg = e.toString();
		}
	}


	@Override
	protected int getContentURLPageIdxImp(String url) {
		Uri uri = Uri.parse(url);
		// Matches "digits_digits" in the last path segment and returns the second group; URLs
		// without it count as page 1.
		Pattern p = Pattern.compile("\\d+_(\\d+)");
		Matcher m = p.matcher(uri.getLastPathSegment());
		if (m.find()) return Integer.parseInt(m.group(1));

		return 1;
	}

	@Override
	protected String getContentURLFromPageIdxImp(String url, int pageIdx) {
		// -1 returns the URL unchanged. Otherwise the suffix is stripped first, so "123_3.html"
		// with index 2 becomes "123_2.html", and index 1 gives "123.html".
		if (pageIdx != -1) {
			String nurl = getContentURLWithoutPageIdxImp(url);
			if (pageIdx == 1) url = nurl;
			else url = nurl.replace(".html", "_" + pageIdx + ".html");
		}

		return url;
	}

	@Override
	protected String getContentURLWithoutPageIdxImp(String url) {
		return url.replaceFirst("_\\d+\\.html", ".html");
	}

	@Override
	public String getNovelIdImp(String url) {
		// Returns the second path segment; URLs with fewer than two segments make List.get throw.
		return Uri.parse(url).getPathSegments().get(1);
	}

	@Override
	protected void searchNovelsImp(int type, String catId, String search, boolean allsites,
                                   SearchNovelsResult r)  throws IOException {
		Context ctxt = getContext();

		// The home page is loaded only to find the search form and its action URL.
		MyRequest req = new MyRequest.Builder()
                .url(SCHEME + "://" + HOST)
                .build();
        NetResponse res = getNetResponse(req);

        if (!res.isSuccessful()) {
			r.err = true;
			r.errmsg = res.message() + " (" + res.code() + ")";
			return ;
		}

		Element form = Jsoup.parse(res.body(), res.actualReqURL()).select("form#search").first();
		if (form == null) {
			r.unexpected = true;
			return;
		}

		String posturl = form.absUrl("action");

		String nsearch = search;
		// For searches across all sites the term is converted through LangUtils with the target
		// chosen by web_encoding_big5().
		if (allsites) {
			nsearch = LangUtils.getInstance(ctxt).convert(search,  web_encoding_big5());
		}

        req = new MyRequest.Builder()
                .url(posturl)
                .referer(SCHEME + "://" + HOST)
                .post(new KeyValue("searchkey", nsearch), new KeyValue("searchtype", "all"))
                .build();
        res = getNetResponse(req);

		if (!res.isSuccessful()) {
			r.err = true;
			r.errmsg = res.message() + " (" + res.code() + ")";
			return;
		}

		processSearchResults(res, r);
	}

    @Override
    protected void processSearchResults(NetResponse res, SearchNovelsResult r) {
		String body = res.body();
		// A verification page or a login page is reported before any parsing.
		if (needVerify(res))  {
			r.verify = true;
			return;
		}
		if (body.contains("用户登录"))  {
			r.err = true;
			r.errmsg = "此網站需先登入才能使用, 請先登入";
			return;
		}

		Document doc = Jsoup.parse(body, res.actualReqURL());
		Elements els = doc.select("div#sitebox > dl");
		// With no result list the response is treated as a single book page, which the search
		// reaches when it lands on the book directly. It becomes one novel only if a name can be
		// read from it.
		if (els.isEmpty()) {
			String name = getNovelName(doc, res);
			if (name != null) {
				Novel item = new Novel(this);
				item.name = name;
				item.url = res.actualReqURL();

				Element c = doc.select("div#bookimg > img").first();
				if (c != null) item.cover = c.absUrl("src");
				c = doc.select("div#bookintro > p").first();
				if (c != null) item.intro = c.text();
				c = doc.select("span.p_author > a").first();
				if (c != null) item.author = c.text();
				c = doc.select("ul > li#uptime > span").first();
				if (c != null) item.update = c.text();

				r.novels.add(item);
			}

		} else {

			for (Element el : els) {
				Element c = el.select("h3 > a").first();

				if (c != null) {
					Novel item = new Novel(this);
					item.name = c.text().trim();
					item.url = c.absUrl("href");

					c = el.select("h3 > span").first();
					if (c != null) item.update = c.text().trim();
					c = el.select("dd.book_other > span").first();
					// The book_other span is stored as author here, while parseNovelList stores
					// the same element as category.
					if (c != null) item.author = c .text().trim();
					c = el.select("dd.book_des").first();
					if (c != null) item.intro = c.text().trim();
					c = el.select("dt > a > img").first();
					if (c != null) item.cover = c.attr("_src");

					r.novels.add(item);
				}
			}

			// Unlike parseNovelList, only a pager link with class "next" is used, and only when
			// more than one novel was found.
			if (r.novels.size() > 1) {
				Element c = doc.select("div.pagelink > a.next").first();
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
        return "gbk";
    }

	@Override
	protected String getTestURL() {
		return SCHEME + "://" + HOST + "/book/5909/";
	}

    @Override
    protected boolean hasCookie() {
        return true;
    }

    @Override
    protected boolean needVerify(NetResponse res) {
        // A page that asks for JavaScript is taken as a verification challenge, which
        // processSearchResults reports through r.verify.
        return res.body().contains("Javascript is required");
    }

    @Override
    protected String cookieMap() {
        return "23gb_cookie";
    }

    @Override
    protected boolean hasLoginImp() {
        return true;
    }

    @Override
    protected boolean isOnlyWebLoginImp() {
        return true;
    }

    @Override
    protected String getLoginURLImp() {
        return SCHEME + "://" + HOST + "/login.php";
    }

    @Override
    protected boolean isLoggedInImp() {
        // A PHPSESSID cookie alone is taken as a logged-in session.
        return getCookies().containsKey("PHPSESSID");
    }
}

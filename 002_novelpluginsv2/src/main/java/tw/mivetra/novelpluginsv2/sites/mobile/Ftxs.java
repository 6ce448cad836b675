/*
 * Adapts one novel site to the paged-site base class. It turns the many URL shapes the site uses
 * into canonical book, index and content addresses keyed by the book id. It then scrapes novel
 * lists, search results, chapter groups and chapter text from the fetched HTML with jsoup
 * selectors. The chapter index has two levels: parseChapters makes one group per index page from
 * the last-page link, and parseChildChapters fills each group with chapter links. Content can be
 * split into numbered pages, with the page index read from and written into the file name as an _N
 * suffix; cacheContent uses those helpers to build page navigation and record the next page.
 */
package tw.mivetra.novelpluginsv2.sites.mobile;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
import tw.mivetra.novelpluginsv2.sites.paged.PagedSite;

public class Ftxs extends PagedSite {

	private static final String HOST = "ftxs.org";
	private static final String SCHEME = "https";

	public Ftxs(Context ctxt, NetClient client) {
		super(ctxt, client);
	}

	@Override
	protected boolean web_encoding_big5() {
		return true;
	}

	@Override
	protected String getNovelHostImp() {
		return "m.ftxs.org";
	}

	@Override
	protected String getNovelSiteNameImp() {
		return "繁體小說網";
	}

	@Override
	protected void getNovelNameImp(Document doc, NetResponse res, boolean getChapters, GetNovelNameResult gnnr) {

		Element e = doc.select("div > h3").first();
		if(e != null) {
			gnnr.name = e.text().trim();
		}
	}
	
	@Override
	public String getNovelURLImp(String novelurl) {
		String aid = null;
		Uri uri = Uri.parse(novelurl);
		List<String> paths = uri.getPathSegments();
		if(paths.size() >= 1) {
			String s = paths.get(0).toLowerCase();
			Pattern p;
			Matcher m;
			// Prefixed pages carry the id after the first dash, so info-1234.html gives 1234.
			if(s.startsWith("info-") || s.startsWith("wapbook-")) {
				p = Pattern.compile("-(\\d+)");
				m = p.matcher(s);
				if(m.find()) {
					aid = m.group(1);
				}

			} else if(s.equalsIgnoreCase("modules")) {
				// Module links pass the id as bid, falling back to id when bid is absent.
				aid = uri.getQueryParameter("bid");
				if(aid == null) {
					aid = uri.getQueryParameter("id");
				}

			} else if(s.equalsIgnoreCase("wlogin.php")) {
				// Every '?' becomes '&' and then each '&&' becomes '?', so the url parameter is
				// read from the rewritten string; the link found there is resolved again with
				// these same rules.
				String curl = novelurl.replaceAll("\\?", "&").replace("&&", "?");
				String nurl = Uri.parse(curl).getQueryParameter("url");
				if(nurl != null) {
					return getNovelURLImp(nurl);
				}

			} else {
				if(paths.size() >= 2) {
					if(s.equalsIgnoreCase("book") || s.equalsIgnoreCase("down")) {
						// Takes the first digit run of the second segment, so /book/1234.htm gives
						// 1234.
						p = Pattern.compile("\\d+");
						m = p.matcher(paths.get(1));
						if(m.find()) {
							aid = m.group();
						}

					} else if(s.equalsIgnoreCase("0")) {
						// Under a 0 segment the second segment is used as the id unchanged.
						aid = paths.get(1);
					}
				}
			}
		}

		return aid == null ? null : SCHEME + "://" + HOST + "/book/" + aid + "/";
	}

	@Override
	protected String getIntroUrlImp(String novelurl) {
		// The id is the last path segment, so the intro page is the same address as the canonical
		// book URL.
		String aid = getNovelIdImp(novelurl);
		return SCHEME + "://" + HOST + "/book/" + aid + "/";
	}

	@Override
	public String getCoverUrl(String url, boolean list) {
		String aid = getNovelIdImp(url);
		// The image folder comes from ToolUtil.getImgId, and the file name is the id followed by
		// s.jpg.
		String imgid = ToolUtil.getImgId(aid);
		return SCHEME + "://img." + HOST + "/files/article/image/" + imgid + "/" + aid + "/" + aid + "s.jpg";
	}
	
	@Override
	protected void parseNovelList(String reqURL, Document doc, NetResponse res, NovelListLoadResult r) {
		// Two list layouts are handled: div.article blocks carry cover, author and intro, while
		// full_content or articlegeneral rows hold category, title link and author in their first
		// three children.
		Elements els = doc.select("div.article");
		Elements eels;
		if(els.isEmpty()) {
			els = doc.select("div.full_content");
			if(els.isEmpty()) {
				els = doc.select("div.articlegeneral");
			}
			if(els.isEmpty()) {
				return;
			}
			for(Element el : els) {
				// Rows with fewer than three children have no author cell and are skipped.
				if(el.children().size() < 3) {
					continue;
				}
				
				Element c = el.child(1).select("a").first();
				if(c != null) {
					Novel item = new Novel(this);
					item.name = c.text();
					item.url = c.absUrl("href");
					// Square brackets around the category label are removed.
					item.category = el.child(0).text().replaceAll("[\\[\\]]", "");
					item.author = el.child(2).text();
					r.novels.add(item);
				}
			}
			
		} else {
			for(Element el : els) {
				eels = el.select("h6 > a");
				Element c = eels.first();
				if(c != null) {
					Novel item = new Novel(this);
					item.name = c.text();
					item.url = c.absUrl("href");

					c = el.select("p.author").first();
					if(c != null) {
						item.author = c.text();
					}
					
					c = el.select("p.simple").first();
					if(c != null) {
						item.intro = c.text();
					}
					
					c = el.select("div.pic img").first();
					if(c != null) {
						item.cover = c.absUrl("src");
					}

					r.novels.add(item);
				}
			}
		}
		
		// next page url
		if(r.novels.size() > 1) {
			// The next-page link is only looked up when more than one novel was parsed, so a
			// single or empty result ends paging.
			Element c = doc.select("div.page > a:contains(下)").first();
			if(c != null) {
				r.nextpageurl = c.absUrl("href");
			}
		}

	}

	@Override
	protected String getChaptersUrlImp(String url) {
		String aid = getNovelIdImp(url);
		return SCHEME + "://" + HOST + "/xs/" + aid + "/";
	}
	
	@Override
	protected void parseChapters(Document doc, String reqURL, NetResponse res,
								 String novelname, List<Chapter> chapters, ChaptersLoadResult r) {
		
		// The final path segment of the last-page link is the number of index pages; without that
		// link no groups are added.
		Element b = doc.select("div.page > a:contains(尾頁)").first();
		if(b != null) {
			String href = b.absUrl("href");
			String lastseq = Uri.parse(href).getLastPathSegment();
			
			try {
				int lp = Integer.parseInt(lastseq);
				Chapter chapter;
				String aid = getNovelIdImp(res.actualReqURL());
				// One group is made per index page: with 3 pages the URLs are /xs/{id}/,
				// /xs/{id}/2/ and /xs/{id}/3/, and page 1 carries no number.
				for(int i = 1; i <= lp; i ++) {
					chapter = new Chapter();
					chapter.name = "第 " + i + " 頁";
					chapter.isGroup = true;
					if(i == 1) {
						chapter.url = SCHEME + "://" + HOST + "/xs/" + aid + "/";
					} else {
						chapter.url = SCHEME + "://" + HOST + "/xs/" + aid + "/" + i + "/";
					}
					chapters.add(chapter);
				}
				
			} catch(NumberFormatException e) {
				// The parse fails before the loop, so a non-numeric last segment adds no groups
				// and reports the exception text.
				r.err = true;
				r.errmsg = e.toString();
			}
		}
	}
	
	@Override
	protected void parseChildChapters(Document doc, String reqURL, NetResponse res
			, List<Chapter> chapters, ChaptersLoadResult r) {
		// Each chapter link on this index page becomes an entry marked as having a parent group.
		Elements els = doc.select("ul.chapters > li > a");
		if(!els.isEmpty()) {
			for(Element el : els) {
				Chapter chapter = new Chapter();
				chapter.name = el.text();
				chapter.url = el.absUrl("href");
				chapter.hasParent = true;
				chapters.add(chapter);
			}
		}
	}
	
	@Override
	protected boolean hasChildChaptersImp() {
		return true;
	}
	
	@Override
	protected int getContentURLPageIdxImp(String url) {
		Uri uri = Uri.parse(url);
		// The page index is the number after the underscore in the file name: 1234_3.html gives 3,
		// and a name without it counts as page 1.
		Pattern p = Pattern.compile("\\d+_(\\d+)");
		Matcher m = p.matcher(uri.getLastPathSegment());
		return m.find() ? Integer.parseInt(m.group(1)) : 1;
	}

	@Override
	protected String getContentURLFromPageIdxImp(String url, int pageIdx) {
		// A pageIdx of -1 returns the URL untouched; page 1 uses the bare file name, and page 3
		// turns 1234.html into 1234_3.html.
		if(pageIdx != -1) {
			if(pageIdx == 1) {
				url = getContentURLWithoutPageIdxImp(url);

			} else {
				String nurl = getContentURLWithoutPageIdxImp(url);
				url = nurl.replace(".html", "_" + pageIdx + ".html");
			}
		}
		return url;
	}

	@Override
	protected String getContentURLWithoutPageIdxImp(String url) {
		// Moves the URL to the current scheme and host, then drops the first _N suffix before
		// .html.
		return updateToNewURL(url, SCHEME, HOST)
				.replaceFirst("_\\d+\\.html", ".html");
	}

	@Override
	protected String getContentUrlImp(String url, boolean get_content) {
		return updateToNewURL(url, SCHEME, HOST);
	}
	
	@Override
	protected void cacheContent(String url, String chapter_url, NetResponse res
			, boolean cache_imgs, boolean download, boolean checkFloors
			, ContentCacheFile cacheFile, String folder, ContentLoadResult r) throws IOException {
		
		Document doc = Jsoup.parse(res.body(), res.actualReqURL());
		Element b = doc.select("div#novelcontent > p").first();
		if(b == null) {
			r.unexpected = true;
			
		} else {
			// The page being cached is taken from the chapter URL; chapterMaxPageIdx stays -1
			// unless the title shows a page count.
			int pageIdx = getContentURLPageIdxImp(chapter_url);
			Matcher m;
			Pattern p = Pattern.compile("\r|\n");
			m = p.matcher("");
			int chapterMaxPageIdx = -1;
			StringBuilder page_str = new StringBuilder();
			String tmp_str = "";
			String nurl;
			boolean morepage = false;
		
			// (1 / 5)
			Element e = doc.select("h1#chaptertitle").first();
			if(e != null) {
				// Titles end in a current/total marker such as 1 / 5, and the second number is
				// taken as the page count.
				Pattern p2 = Pattern.compile("\\d+\\s*/\\s*(\\d+)");
				Matcher m2 = p2.matcher(e.text().trim());
				if(m2.find()) {
					int tpage = Integer.parseInt(m2.group(1));
					chapterMaxPageIdx = tpage;
					if(tpage > 1) {
						// skip turns false on the current page, so the first page link written
						// after it is stored as nextPageURL and skip closes again. On the last
						// page, or when the current index is out of range, nextPageURL is not set
						// here.
						boolean skip = true;
						
						morepage = true;
						
						// The preference chooses between a grid of two-digit page links and a
						// drop-down list.
						if(PrefsUtils.isPagedChapterList(getContext(), isApp124Up())) {
							String sclass = isApp124Up() ? " class='novel' " : " ";
							page_str.append("<div").append(sclass).append("style='text-align:center'><span>");
							for(int i=0; i<tpage; i++) {
								if(i+1 == pageIdx) {
									page_str.append(String.format(Locale.US, "%02d", i+1));		// 01, 02, etc
									skip = false;
								} else {
									page_str.append("<a href='").append(getContentURLFromPageIdxImp(chapter_url, i+1))
									.append("#weakapp'>").append(String.format(Locale.US, "%02d", i+1)).append("</a>");  // 01, 02 etc
									if(!skip) {
										cacheFile.nextPageURL = getContentURLFromPageIdxImp(chapter_url, i+1);
										skip = true;
									}
								}
								// Every sixth number ends a row, and the other numbers except the
								// last are followed by four spaces.
								if((i+1) % 6 == 0) {
									// break at every 6 pages
									page_str.append("<br/>");

								} else if(i != tpage -1) {
									page_str.append("&nbsp;&nbsp;&nbsp;&nbsp;");
								}
							}
							page_str.append("</span></div>");
							
						} else {
							// select page
							page_str.append("<div class='novel selectpage'>")
							.append(getPagePrefix())
							.append("<select onchange=\"javascript:weakapp_go_url(this.value);\">");
							// The drop-down navigates through weakapp_go_url using each option's
							// value; the current page is the selected option and has no value.
							for(int i=0; i<tpage; i++) {
								if(i+1 == pageIdx) {
									page_str.append("<option selected='selected'>").append(i+1).append("</option>");
									skip = false;
								} else {
									nurl = getContentURLFromPageIdxImp(chapter_url, i+1) + "#weakapp";
									page_str.append("<option value='").append(nurl).append("'>").append(i+1).append("</option>");
									if(!skip) {
										cacheFile.nextPageURL = getContentURLFromPageIdxImp(chapter_url, i+1);
										skip = true;
									}
								}
							}
							page_str.append("</select>").append(getPageSuffix()).append("</div>");
						}

						// cache the page_body
						if(isApp124Up()) {
							// Newer apps take the navigation separately in page_body; older ones
							// get it placed above the text here and again below it once the
							// content is added.
							cacheFile.page_body = page_str.toString();
						
						} else {
							tmp_str += page_str + "<hr/>";
						}
					}
				}
			}
			
			// Anchors inside the text are removed before cleaning, so no link from the body
			// reaches the cached content.
			b.select("a").remove();
			
			// strip unwanted html tags
			cleanHtml(b, false);
			
			// images || download || replace image tag
			handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);
			
			// All CR and LF characters are stripped from the cleaned HTML.
			m = m.reset(b.html());
			m.find();
			tmp_str += m.replaceAll("");
			
			// append page buttons at the end of the chapter
			if(!isApp124Up() && morepage) {
				// Older apps get the same navigation repeated after the text, separated by a rule.
				tmp_str += "<hr/>" + page_str;
			}
			
			cacheFile.content = tmp_str;
			cacheFile.chapterMaxPageIdx = chapterMaxPageIdx;
		}
	}

	@Override
	public String getNovelIdImp(String url) {
		// Android's Uri ignores the trailing slash, so /book/1234/ and /xs/1234/ both give 1234.
		return Uri.parse(url).getLastPathSegment();
	}

	@Override
	protected void searchNovelsImp(int type, String catId, String search, boolean allsites, SearchNovelsResult r) throws IOException {
		Context ctxt = getContext();
		String nsearch = search;
		if(allsites) {
			// For searches across all sites, the term is converted with LangUtils according to
			// this site's big5 flag before posting.
			nsearch = LangUtils.getInstance(ctxt).convert(search, web_encoding_big5());
		}
		
		// The title is posted with type=articlename to s.php on the main host.
		String nurl = SCHEME + "://" + HOST + "/s.php";
		MyRequest req = new MyRequest.Builder().url(nurl)
				.referer(SCHEME + "://" + HOST)
				.post(new KeyValue("type", "articlename"), 
						new KeyValue("s", nsearch))
				.build();
		NetResponse res = getNetResponse(req);
		if(!res.isSuccessful()) {
			// A failed response whose body holds the browser-check text asks the caller for
			// verification instead of reporting an error.
			if(needVerify(res)) {
				r.verify = true;

			} else {
				r.err = true;
				r.errmsg = res.message() + " (" + res.code() + ")";
			}

		} else {
			processSearchResults(res, r);
		}
	}
	
	@Override
	protected void processSearchResults(NetResponse res, SearchNovelsResult r) {
		Document doc = Jsoup.parse(res.body(), res.actualReqURL());
		// Each result paragraph has the title as its first link and the author in a span link;
		// paragraphs without a link are skipped.
		Elements els = doc.select("div.searchresult > p");
		if(!els.isEmpty()) {
			for(Element el : els) {
				Element c = el.select("a").first();
				if(c != null) {
					Novel item = new Novel(this);
					item.name = c.text();
					item.url = c.absUrl("href");
					c = el.select("span > a").first();
					if(c != null) {
						item.author = c.text();
					}
					r.novels.add(item);
				}
			}
			
			// next page url
			if(r.novels.size() > 1) {
				// Paging follows the same rule as the novel list: more than one result is needed.
				Element c = doc.select("div.page > a:contains(下)").first();
				if(c != null) {
					r.nextpageurl = c.absUrl("href");
				}
			}
		}

	}


	@Override
	public String getEncoding() {
		return "utf8";
	}
	
	@Override
	protected boolean hasCookie() {
		return true;
	}
	
	@Override
	protected void postHandleCookiesImp(Map<String, String> cookies) {
		// The jieqiUserCharset cookie is removed from the map passed in.
		cookies.remove("jieqiUserCharset");
	}
	
	@Override
	protected String getTestURL() {
		return updateToNewURL("https://ftxs.org/book/882367/", SCHEME, HOST);
	}
	
	@Override
	protected boolean needVerify(NetResponse res) {
		return res.body().contains("Checking your browser before");
	}
	
	@Override
	protected String useragentImp() {
		return desktop_useragent();
	}
	
	@Override
	protected String cookieMap() {
		return "ftxs_cookie";
	}
	
}

package tw.mivetra.novelpluginsv2.sites.paged;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.URLEncoder;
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
import tw.mivetra.novelpluginsv2.net.MyRequest;
import tw.mivetra.novelpluginsv2.net.NetClient;
import tw.mivetra.novelpluginsv2.net.NetResponse;

public class Nbiquku extends PagedSite {

	private static final String SCHEME="https";
	private static final String HOST="www.nbiquku.com";

	public Nbiquku(Context ctxt, NetClient client) {
		super(ctxt,client);
	}

	@Override
	protected String getNovelHostImp() {
		return HOST;
	}

	@Override
	protected String getNovelSiteNameImp() {
		return "筆趣庫";
	}

	@Override
	public String getEncoding() {
		return "utf8";
	}

	@Override
	public String getNovelIdImp(String url) {
		Uri uri = Uri.parse(url);
		// Returns the last path segment unchanged as the id.
		return uri.getLastPathSegment();
	}

	@Override
	protected String getTestURL() {
		return updateToNewURL("https://www.nbiquku.com/493118/", SCHEME, HOST);
	}

	@Override
	protected String useragentImp() {
		return desktop_useragent();
	}

	@Override
	protected void getNovelNameImp(Document doc, NetResponse res, boolean getChapters, GetNovelNameResult gnnr) {
		Element e = doc.select("div.top > h1").first();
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
			}
		}
		return null;
	}

	@Override
	protected void parseNovelList(String reqURL, Document doc, NetResponse res, NovelListLoadResult r) {
		Elements els = doc.select("ul.txt-list > li");
		if (!els.isEmpty()) {
			for (Element el : els) {
				// A row needs five children. The title comes from the span.s2 link and the
				// category from span.s1 with brackets removed, left unset if absent. Intro, author
				// and update are read by position.
				if (el.children().size()>=5) {
					Element c = el.select("span.s2 > a").first();
					if (c!=null) {
						Novel item = new Novel(this);
						item.name = c.text();
						item.url = c.absUrl("href");

						c = el.select("span.s1").first();
						if (c!=null) {
							item.category = c.text().replaceAll("[\\[\\]]","");
						}
						item.intro = el.child(2).text();
						item.author = el.child(3).text();
						item.update = el.child(4).text();

						r.novels.add(item);
					}
				}
			}

			// A next-page URL is looked up only when more than one novel was parsed. It comes from
			// the pagination anchor containing "下" (next).
			if (r.novels.size()>1) {

				Element c = doc.select("ul.pagination > li > a:contains(下)").first();
				if(c!=null) {
					r.nextpageurl = c.absUrl("href");
				}

			}
		}
	}


	@Override
	protected void parseChapters(Document doc, String reqURL, NetResponse res, String novelname, List<Chapter> chapters,
			ChaptersLoadResult r) {
		// The last matching section list is taken, so earlier lists with the same classes are
		// ignored.
		Element b = doc.select("div.section-box > ul.section-list").last();
		if (b!=null) {
			Elements els = b.select("li.book-item > a");
			for (Element el : els) {
				Chapter chapter = new Chapter();
				chapter.name = el.text();
				chapter.url = el.absUrl("href");
				chapters.add(chapter);
			}
		}

	}


	@Override
	// xxx_N.html ==> N
	protected int getContentURLPageIdxImp(String url) {
		String lastseq = Uri.parse(url).getLastPathSegment();
		Pattern p = Pattern.compile("\\d+_(\\d+)");
		Matcher m = p.matcher(lastseq);
		int n = 1;
		if (m.find()) {
			n = Integer.parseInt(m.group(1));
		}
		return n;
	}

	@Override
	protected String getContentURLFromPageIdxImp(String url, int pageIdx) {
		// Page 1 maps to "123.html" and page 2 to "123_2.html". -1 returns the URL unchanged.
		if (pageIdx!=-1) {
			String nurl = getContentURLWithoutPageIdxImp(url);
			if (pageIdx==1) {
				url = nurl;
			} else {
				url = nurl.replace(".html", "_"+(pageIdx)+".html");
			}
		}
		return url;
	}

	@Override
	protected String getContentURLWithoutPageIdxImp(String url) {
		// Only the page suffix is stripped; the host is left as given.
		return url.replaceFirst("_\\d+\\.html",".html");
	}


	@Override
	protected void cacheContent(String url, String chapter_url, NetResponse res, boolean cache_imgs, boolean download,
			boolean checkFloors, ContentCacheFile cacheFile, String folder, ContentLoadResult r) throws IOException {
		Document doc = Jsoup.parse(res.body(), res.actualReqURL());

		Element b = doc.select("div.content").first();
		if (b==null) {
			r.unexpected = true;
		} else {

			int chapterMaxPageIdx = -1;
			StringBuilder page_str = new StringBuilder();
			boolean morepage = false;
			// The total page count is not read. Paging is inferred from "上一页"/"下一页" (previous/next
			// page) links, and chapterMaxPageIdx is set to 2 whenever either exists.
			Element pe = doc.select("div.section-opt > a:contains(上一页)").first();
			Element ne = doc.select("div.section-opt > a:contains(下一页)").first();
			if (pe!=null || ne!=null) {
				morepage = true;
				chapterMaxPageIdx = 2;
				page_str.append("<div style='text-align:center'><span>");
				if (pe!=null) {
					page_str.append("<a href='").append(pe.absUrl("href")).append("#weakapp'>").append(pe.text()).append("</a>");
				}
				if (ne!=null) {
					if (pe!=null) {
						page_str.append("&nbsp;&nbsp;&nbsp;&nbsp;");
					}
					page_str.append("<a href='").append(ne.absUrl("href")).append("#weakapp'>").append(ne.text()).append("</a>");
					// The next-page URL is taken directly from the next link rather than built
					// with getContentURLFromPageIdxImp.
					cacheFile.nextPageURL = ne.absUrl("href");
				}
				page_str.append("</span></div>");

				if (isApp124Up()) {
					cacheFile.page_body = page_str.toString();
				}
			}

			Pattern p = Pattern.compile("\r|\n");
			Matcher m = p.matcher("");

			// The div.posterror block is removed before cleanHtml and image handling, so it never
			// reaches the cached text.
			b.select("div.posterror").remove();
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
			cacheFile.chapterMaxPageIdx = chapterMaxPageIdx;
		}
	}

	@Override
	protected void searchNovelsImp(int type, String catId, String search, boolean allsites, SearchNovelsResult r) throws IOException {

		String nsearch = search;
		if (allsites) {
			// For cross-site searches, the term is converted by LangUtils with the
			// web_encoding_big5() target before encoding.
			nsearch = LangUtils.getInstance(getContext()).convert(search, web_encoding_big5());
		}

		// The keyword is URL-encoded with the site encoding, "utf8", and sent as a GET with the
		// home page as referer.
		String nurl = "https://"+HOST+"/ar.php?keyWord="+ URLEncoder.encode(nsearch, getEncoding());
		NetResponse res = getNetResponse(new MyRequest.Builder().url(nurl).referer("https://"+HOST+"/").build());

		if (!res.isSuccessful()) {
			r.err = true;
			r.errmsg = res.message()+" ("+res.code()+")";
		} else {
			processSearchResults(res, r);
		}
	}

	@Override
	protected void processSearchResults(NetResponse res, SearchNovelsResult r) {

		Document doc = Jsoup.parse(res.body(), res.actualReqURL());
		Elements els = doc.select("ul.txt-list > li");
		// The first li is dropped before parsing, so at least two rows are needed for any result.
		if (els.size()>1) {

			els.remove(0);

			for (Element el : els) {
				if (el.children().size()>=5) {
					Element c = el.select("span.s2 > a").first();
					if (c!=null) {
						Novel item = new Novel(this);
						item.name = c.text();
						item.url = c.absUrl("href");

						c = el.select("span.s1").first();
						if (c!=null) {
							item.category = c.text().replaceAll("[\\[\\]]","");
						}
						item.intro = el.child(2).text();
						item.author = el.child(3).text();
						item.update = el.child(4).text();

						r.novels.add(item);
					}
				}
			}

			if (r.novels.size()>1) {
				Element c = doc.select("ul.pagination > li > a:contains(下)").first();
				if(c!=null) {
					r.nextpageurl = c.absUrl("href");
				}
			}
		}
	}

	@Override
	protected boolean canSearchBothImp() {
		return true;
	}

}

/*
 * Scrapes a second novel site whose books sit in a two-number folder such as /5_5012/, where the
 * number after the underscore serves as the book id. Novel lists and search results share one row
 * layout. The index has two levels: a drop-down supplies the groups, and the last chapter list on
 * each group page supplies that group's chapters. Chapter text is read from one content block.
 * Search posts the term to the site's search page, and an alert script returned instead of results
 * becomes the error message.
 */
package tw.mivetra.novelpluginsv2.sites.mobile;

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
import tw.mivetra.novelpluginsv2.net.KeyValue;
import tw.mivetra.novelpluginsv2.net.MyRequest;
import tw.mivetra.novelpluginsv2.net.NetClient;
import tw.mivetra.novelpluginsv2.net.NetResponse;
import tw.mivetra.novelpluginsv2.sites.AbsBasicSite;

public class KayegeInfo extends AbsBasicSite {

	private static final String HOST = "www.kayege.info";
	private static final String M_HOST = "m.kayege.info";
	private static final String SCHEME = "https";

	public KayegeInfo(Context ctxt, NetClient client) {
		super(ctxt, client);
	}

	@Override
	protected String getNovelHostImp() {
		return HOST;
	}

	@Override
	protected String getNovelSiteNameImp() {
		return "卡夜閣 [kayege.info]";
	}

	@Override
	public String getEncoding() {
		return "utf8";
	}
	
	@Override
	public String getNovelIdImp(String url) {
		// https://www.kayege.info/5_5012/10.html
		Pattern p = Pattern.compile("\\d+_(\\d+)");
		// The id is the digits after the underscore in the last path segment, so /5_5012/ gives
		// 5012.
		Matcher m = p.matcher(Uri.parse(url).getLastPathSegment());
		m.find();
		return m.group(1);
	}
	
	@Override
	protected String getTestURL() {
		return updateToNewURL("https://www.kayege.info/5_5012/", SCHEME, HOST);
	}
	
	@Override
	protected String useragentImp() {
		return desktop_useragent();
	}
	
	@Override
	protected void getNovelNameImp(Document doc, NetResponse res, boolean getChapters, GetNovelNameResult gnnr) {

		Element e = doc.select("div.top > h1").first();
		if(e != null) {
			gnnr.name = e.text();
		}
	}
	
	@Override
	public String getNovelURLImp(String novelurl) {
		Uri uri = Uri.parse(novelurl);
		List<String> paths = uri.getPathSegments();
		if(paths.size() >= 1) {
			// The first segment must contain a digits_digits pair, which is rebuilt into the
			// canonical folder URL with a trailing slash; any other shape gives null.
			Pattern p = Pattern.compile("(\\d+)_(\\d+)");
			Matcher m = p.matcher(paths.get(0));
			if(m.find()) {
				return "https://www.kayege.info/" + m.group(1) + "_" + m.group(2) + "/";
			}
		}
		return null;
	}
	
	@Override
	public String getCoverUrl(String url, boolean list) {
		String aid = getNovelIdImp(url);
		String imgid = ToolUtil.getImgId(aid);
		// The cover path is the image folder from ToolUtil.getImgId, then the id folder, then
		// {id}s.jpg.
		return "https://img.kayege.info/" + imgid + "/" + aid + "/" + aid + "s.jpg";
	}

	@Override
	protected String getIntroUrlImp(String novelurl) {
		// The book folder page itself serves as the intro page.
		return novelurl;
	}
	
	@Override
	protected void parseNovelList(String reqURL, Document doc, NetResponse res, NovelListLoadResult r) {
		Elements els = doc.select("ul.txt-list > li");
		
		// More than one row is required before parsing. Rows with fewer than five cells are
		// skipped, and cells 0 to 4 hold category, title link, intro, author and update text.
		if(els.size() > 1) {
			for(Element el : els) {
				if(el.children().size() < 5) {
					continue;
				}
				
				Element c = el.child(1).select("a").first();
				if(c != null) {
					Novel item = new Novel(this);
					item.name = c.text();
					item.url = c.absUrl("href");
					item.category = el.child(0).text().replaceAll("[\\[\\]]", "");
					item.intro = el.child(2).text();
					item.author = el.child(3).text();
					item.update = el.child(4).text();
					r.novels.add(item);
				}
			}
			
			// next page url
			if(r.novels.size() > 1) {
				// The link labelled >> gives the next page and is looked up only when more than
				// one novel was read.
				Element c = doc.select("ul.pagination > li > a:contains(>>)").first();
				if(c != null) {
					r.nextpageurl = c.absUrl("href");
				}
			}
		}
	}
	
	@Override
	protected void parseChapters(Document doc, String reqURL, NetResponse res,
								 String novelname, List<Chapter> chapters, ChaptersLoadResult r) {
		// Each drop-down option is one group of the index, with its value resolved to an absolute
		// URL.
		Elements els = doc.select("select#indexselect > option");
		if(!els.isEmpty()) {
			for(Element el : els) {
				Chapter chapter = new Chapter();
				chapter.name = el.text();
				chapter.url = el.absUrl("value");
				chapter.isGroup = true;
				chapters.add(chapter);
			}
		}
	}
	
	@Override
	protected void parseChildChapters(Document doc, String reqURL, NetResponse res
			, List<Chapter> chapters, ChaptersLoadResult r) {
		// Only the last list inside div.section-box is read, and its links become the chapters of
		// this group.
		Element b = doc.select("div.section-box > ul").last();
		if(b != null) {
			Elements els = b.select("li > a");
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
	}
	
	@Override
	protected boolean hasChildChaptersImp() {
		return true;
	}
	
	@Override
	protected void cacheContent(String url, String chapter_url, NetResponse res
			, boolean cache_imgs, boolean download, boolean checkFloors
			, ContentCacheFile cacheFile, String folder, ContentLoadResult r) throws IOException {
		
		Document doc = Jsoup.parse(res.body(), res.actualReqURL());
		Element b = doc.select("div#content").first();
		if(b == null) {
			r.unexpected = true;
			
		} else {
			// strip unwanted html tags
			cleanHtml(b, false);
			
			// images || download || replace image tag
			handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);
			
			// CR and LF characters are removed from the cleaned HTML.
			Matcher m = Pattern.compile("[\r\n]").matcher("");
			m.reset(b.html()).find();
			String tmp_str = m.replaceAll("");
			
			// 最新章节！
			int idx = tmp_str.indexOf("最新章节！");
			// Everything up to and including the 最新章节！ marker is cut away; a marker at position 0
			// is left in place.
			if(idx > 0) {
				tmp_str = tmp_str.substring(idx + "最新章节！".length());
			}
			
			cacheFile.content = tmp_str;
		}
	}
	
	@Override
	protected void searchNovelsImp(int type, String catId, String search, boolean allsites, SearchNovelsResult r) throws IOException {
		String nsearch = search;
		if(allsites) {
			// Cross-site searches convert the term with LangUtils using the site's big5 flag.
			nsearch = LangUtils.getInstance(getContext()).convert(search, web_encoding_big5());
		}

		// The term is posted as searchkey with a Submit field to /search/, and any unsuccessful
		// response is reported as an error with its message and code.
		String nurl = SCHEME + "://" + HOST + "/search/";
		NetResponse res = getNetResponse(
				new MyRequest.Builder().url(nurl)
					.post(new KeyValue("searchkey", nsearch), 
							new KeyValue("Submit", "搜索"))
					.referer(SCHEME + "://" + HOST + "/")
					.build()
				);
		if(!res.isSuccessful()) {
			r.err = true;
			r.errmsg = res.message() + " (" + res.code() + ")";
			
		} else {
			processSearchResults(res, r);
		}
	}

	@Override
	protected void processSearchResults(NetResponse res, SearchNovelsResult r) {
		String body = res.body();
		
		// <script>alert('没有名字叫 皆大欢喜 的书籍，或相关信息。');</script> 
		if(body.startsWith("<script>alert")) {
			// A body that starts with an alert script means no results. The text quoted inside
			// alert(...) becomes the error message, and if none is found errmsg is left unset.
			r.err = true;
			Pattern p = Pattern.compile("alert\\(['\"]([^'\"]+)['\"]\\)");
			Matcher m = p.matcher(body);
			if(m.find()) {
				r.errmsg = m.group(1);
			}
			
		} else {
			Document doc = Jsoup.parse(res.body(), res.actualReqURL());
			// Results use the same row layout and paging rules as parseNovelList.
			Elements els = doc.select("ul.txt-list > li");
			if(els.size() > 1) {
				for(Element el : els) {
					if(el.children().size() < 5) {
						continue;
					}
					
					Element c = el.child(1).select("a").first();
					if(c != null) {
						Novel item = new Novel(this);
						item.name = c.text();
						item.url = c.absUrl("href");
						item.category = el.child(0).text().replaceAll("[\\[\\]]", "");
						item.intro = el.child(2).text();
						item.author = el.child(3).text();
						item.update = el.child(4).text();
						r.novels.add(item);
					}
				}
				
				// next page url
				if(r.novels.size() > 1) {
					Element c = doc.select("ul.pagination > li > a:contains(>>)").first();
					if(c != null) {
						r.nextpageurl = c.absUrl("href");
					}
				}
			}
		}

	}

}

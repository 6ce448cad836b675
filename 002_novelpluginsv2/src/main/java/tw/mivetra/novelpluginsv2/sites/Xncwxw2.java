/*
 * Adapts one novel website to the AbsBasicSite base. It maps several book URL shapes onto one
 * canonical index page and derives cover and intro URLs from the numeric book id in that page's
 * path. It scrapes novel lists, chapter lists, chapter text and search results with jsoup
 * selectors, and each parse method fills the result object it is given. getNovelIdImp, getCoverUrl
 * and getIntroUrlImp expect a canonical URL as built by getNovelURLImp, because they read the id
 * by its fixed path position. Search posts a form, and the reply is read either as a result table
 * or as a single-book page.
 */
package tw.mivetra.novelpluginsv2.sites;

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

public class Xncwxw2 extends AbsBasicSite {

	private static final String SCHEME="https";
	private static final String HOST="www.xncwxw2.com";
	private static final String M_HOST="m.xncwxw2.com";
	
	public Xncwxw2(Context ctxt, NetClient client) {
		super(ctxt, client);
	}

	@Override
	protected String getNovelHostImp() {
		return HOST;
	}

	@Override
	protected String getNovelSiteNameImp() {
		return "新暖才文學網";
	}

	@Override
	public String getEncoding() {
		return "gbk";
	}

	@Override
	public String getNovelIdImp(String novelurl) {
		// Reads the fifth path segment. For .../files/article/html/14/14350/index.html the
		// segments are files, article, html, 14, 14350, index.html, so the id is 14350. A URL with
		// fewer segments throws IndexOutOfBoundsException.
		return Uri.parse(novelurl).getPathSegments().get(4);
	}
	
	@Override
	protected String getTestURL() {
		return updateToNewURL("https://www.xncwxw2.com/files/article/html/14/14350/index.html", SCHEME, HOST);
	}
	
	@Override
	protected String useragentImp() {
		return desktop_useragent();
	}
	
	@Override
	protected void getNovelNameImp(Document doc, NetResponse res, boolean getChapters, GetNovelNameResult gnnr) {
		Element e = doc.select("div > h1").first();
		if(e != null)  gnnr.name = e.text(); 
	}

	@Override
	public String getNovelURLImp(String novelurl) {
		String rc = null;
		Uri uri = Uri.parse(novelurl);
		List<String> paths = uri.getPathSegments();
		
		if(paths.size() >= 1) {
			String p0 = paths.get(0);
			// Canonical form: it needs at least six segments, with segment 3 as the group and
			// segment 4 as the id. Both must be digits only, or null is returned. With fewer
			// segments rc stays null.
			if(p0.equalsIgnoreCase("files")) {
				if(paths.size() >= 6) {
					String pid = paths.get(4);
					String pid1 = paths.get(3);
					if(!ToolUtil.isDigitsOnly(pid) ||
							!ToolUtil.isDigitsOnly(pid1)) return null;
					rc = String.format("https://www.xncwxw2.com/files/article/html/%s/%s/index.html", 
							pid1, pid);
				}
			}
			else {
				// Other forms take the id from the "id" query parameter, or else from a
				// digits_digits pair in the first segment. For example, "14_14350" gives the group
				// 14 and the id 14350.
				String id1 = null;
				String id0 = uri.getQueryParameter("id");
				if(id0 == null) {
					// find() rather than matches(), so the pair may sit anywhere inside the
					// segment.
					Pattern p = Pattern.compile("(\\d+)_(\\d+)");
					Matcher m = p.matcher(p0);
					if(m.find()) {
						id1 = m.group(1);
						id0 = m.group(2);
					}
				}
				
				if(id0 == null) return null;
				// Only the query-parameter case reaches here without a group, so the group is
				// derived from the id.
				if(id1 == null) id1 = ToolUtil.getImgId(id0);
				
				rc = String.format("https://www.xncwxw2.com/files/article/html/%s/%s/index.html", 
						id1, id0);
			}
		}
		
		return rc;
	}

	@Override
	public String getCoverUrl(String novelurl, boolean list) {
		// The id appears twice in the image path. For id 14350 the file name is 14350s.jpg under
		// .../image/<group>/14350/.
		String aid = getNovelIdImp(novelurl);
		String aid1 = ToolUtil.getImgId(aid);
		String url = String.format("https://www.xncwxw2.com/files/article/image/%s/%s/%ss.jpg", aid1, aid, aid);
		return url;
	}

	@Override
	protected String getIntroUrlImp(String novelurl) {
		String aid = getNovelIdImp(novelurl);
		String aid1 = ToolUtil.getImgId(aid);
		// The intro page lives on the mobile host as /<group>_<id>/, the same pair form that
		// getNovelURLImp accepts.
		String url = String.format("https://m.xncwxw2.com/%s_%s/", aid1, aid);
		return url;
	}

	@Override
	protected void parseNovelList(String reqURL, Document doc, NetResponse res, NovelListLoadResult r) {
		Elements els = doc.select("div#newscontent > div.l > ul > li");
		
		if(els.isEmpty()) return;
		
		for(Element el : els) {
			// A row needs at least three children: a cell holding the title link, then intro, then
			// author.
			if(el.children().size() < 3) continue;
			
			Element c = el.child(0).select("a").first();
			if(c == null) continue;
			
			Novel item = new Novel(this);
			item.name = c.text();
			item.url = c.absUrl("href");
			item.intro = el.child(1).text();
			item.author = el.child(2).text();
			r.novels.add(item);
		}
		
		// pagination
		if(r.novels.size() > 1) {
			Element c = doc.select("div.pagelink > a.next").first();
			if(c != null) {
				r.nextpageurl = c.absUrl("href");
			}
		}
	}

	@Override
	protected void parseChapters(Document doc, String reqURL, NetResponse res, String novelname, List<Chapter> chapters, ChaptersLoadResult r) {
		// Each link becomes one chapter in page order, with its href resolved to an absolute URL.
		Elements els = doc.select("ul._chapter > li > a");
		if(els.isEmpty()) return;
		
		for(Element el : els) {
			Chapter chapter = new Chapter();
			chapter.name = el.text();
			chapter.url = el.absUrl("href");
			chapters.add(chapter);
		}
	}

	@Override
	protected void cacheContent(String novelurl, String chapterurl, NetResponse res, boolean cache_imgs, boolean download_imgs,
			boolean check_update, ContentCacheFile cacheFile, String on_floor, ContentLoadResult r) throws IOException {
		// The response URL is the base URI, so relative links and image sources resolve against
		// the page actually fetched.
		Document doc = Jsoup.parse(res.body(), res.actualReqURL());
		Element b = doc.select("div#content").first();
		// A page without the content div is flagged as unexpected, and nothing is stored in
		// cacheFile.
		if(b == null) {
			r.unexpected = true;
			return;
		}
		
		cleanHtml(b, false);
		handleImages(b, chapterurl, cache_imgs, download_imgs, on_floor, cacheFile, true);
		
		String c = b.html();
		// Removes every carriage return and line feed from the serialized HTML.
		Pattern p = Pattern.compile("\r|\n");
		Matcher m = p.matcher("");
		m.reset(c).find();
		c = m.replaceAll("");
		// These replacements run on serialized HTML, so the first pattern matches the
		// entity-escaped text, not raw markup.
		c = c.replace(";&lt;=\"=\"/js/\"&gt;&lt;/&gt;", "");
		c = c.replace("最新章节请访问https://m.xncwxw2.com", "");
		cacheFile.content = c;
	}

	@Override
	protected void searchNovelsImp(int type, String catId, String search, boolean useSC, SearchNovelsResult r) throws IOException {
		String name = search;
		// Converts the query's script with LangUtils, passing web_encoding_big5() as the
		// conversion flag.
		if(useSC) {
			LangUtils lu = LangUtils.getInstance(getContext());
			name = lu.convert(name, web_encoding_big5());
		}
		
		String reqURL = "https://www.xncwxw2.com/modules/article/search.php";
		
		// Search type 2 searches by author; any other value searches by book title.
		MyRequest req = new MyRequest.Builder().url(reqURL)
				.post(new KeyValue("searchkey", name), new KeyValue("searchtype", type == 2 ? "author":"articlename") )
				.referer("https://www.xncwxw2.com/").build();
		NetResponse res = getNetResponse(req);
		// On an HTTP failure the reply body is not parsed; the message and status code go into
		// errmsg.
		if(!res.isSuccessful()) {
			r.err = true;
			r.errmsg = res.message() + " (" + res.code() + ")";
		}
		else {
			processSearchResults(res, r);
		}
	}

	@Override
	protected void processSearchResults(NetResponse res, SearchNovelsResult r) {
		Document doc = Jsoup.parse(res.body(), res.actualReqURL());
		
		Elements els = doc.select("table.grid > tbody > tr#nr");
		// With no table rows, the reply is treated as a single-book page. If it lacks the item div
		// or its title link, r is left unchanged.
		if(els.isEmpty()) {
			Element b = doc.select("div.item").first(); // single result
			if(b == null) return;
			
			Novel item = new Novel(this);
			Element c = b.select("dt > a").first();
			if(c == null) return;
			
			item.name = c.text();
			item.url = c.absUrl("href");
			
			c = b.select("dt > span").first();
			if(c != null) item.author = c.text();
			
			c = b.select("img").first();
			if(c != null) item.cover = c.absUrl("src");
			
			c = b.select("dd").first();
			if(c != null) item.intro = c.text();
			
			r.novels.add(item);
			
			return;
		}
		
		for(Element el : els) {
			// A table row needs at least six cells. Cells 0, 1, 2 and 4 supply title link, intro,
			// author and update, and cells 3 and 5 are ignored.
			if(el.children().size() < 6) continue;
			
			Element c = el.child(0).select("a").first();
			if(c == null) continue;
			
			Novel item = new Novel(this);
			item.name = c.text();
			item.url = c.absUrl("href");
			item.intro = el.child(1).text();
			item.author = el.child(2).text();
			item.update = el.child(4).text();
			r.novels.add(item);
		}
		
		// pagination
		if(r.novels.size() > 1) {
			Element c = doc.select("div.pagelink > a.next").first();
			if(c != null) {
				r.nextpageurl = c.absUrl("href");
			}
		}
	}

	@Override
	protected boolean hasSearchTypeImp() {
		// Returning true offers the search-type choice that searchNovelsImp maps to author or
		// title.
		return true;
	}

}

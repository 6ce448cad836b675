/*
 * Adapts another novel website to AbsBasicSite, with a backup host. getHost picks the primary or
 * backup host through useBackupSiteImp, and chapter and content URLs are rewritten onto whichever
 * is active. Book URLs are normalized to /read/<digits>/ on the primary host, and the intro page
 * goes to the mobile form of the active host. Jsoup selectors turn pages into novels, chapters and
 * chapter HTML with line breaks stripped. Search is reported as unsupported, its hooks are empty,
 * and no cover URL is built.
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

import tw.mivetra.novelpluginsv2.dao.Chapter;
import tw.mivetra.novelpluginsv2.dao.ChaptersLoadResult;
import tw.mivetra.novelpluginsv2.dao.ContentCacheFile;
import tw.mivetra.novelpluginsv2.dao.ContentLoadResult;
import tw.mivetra.novelpluginsv2.dao.GetNovelNameResult;
import tw.mivetra.novelpluginsv2.dao.Novel;
import tw.mivetra.novelpluginsv2.dao.NovelListLoadResult;
import tw.mivetra.novelpluginsv2.dao.SearchNovelsResult;
import tw.mivetra.novelpluginsv2.net.NetClient;
import tw.mivetra.novelpluginsv2.net.NetResponse;

public class Bxwxorg extends AbsBasicSite {

	private static final String HOST = "www.bxwxorg.com";
	/**
	 * Alternate host that getHost returns when useBackupSiteImp is true.
	 */
	private static final String BAK_HOST = "www.bxwx66.com";
	private static final String M_HOST = "m.bxwxorg.com";
	private static final String SCHEME = "https";

	public Bxwxorg(Context ctxt, NetClient client) {
		super(ctxt, client);
	}

	@Override
	protected String getNovelHostImp() {
		return HOST;
	}

	@Override
	protected String getNovelSiteNameImp() {
		return "筆下文學";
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
		return updateToNewURL("https://www.bxwxorg.com/read/100383/", SCHEME, HOST);
	}

	@Override
	protected String useragentImp() {
		return desktop_useragent();
	}

	@Override
	protected void getNovelNameImp(Document doc, NetResponse res, boolean getChapters, GetNovelNameResult gnnr) {
		Element e = doc.select("div > h1").first();
		if (e != null) {
			gnnr.name = e.text();
		}

	}

	@Override
	public String getNovelURLImp(String novelurl) {
		Uri uri = Uri.parse(novelurl);
		List<String> paths = uri.getPathSegments();
		if (paths.size() >= 2 && paths.get(0).equalsIgnoreCase("read")) {
			Pattern p = Pattern.compile("\\d+");
			Matcher m = p.matcher(paths.get(1));
			if (m.find()) {
				return new StringBuilder().append("https://").append(HOST).append("/read/").append(m.group())
						.append("/").toString();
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
		// Mobile host is the active host with www replaced by m, so primary and backup each map to
		// their own mobile form.
		String host = getHost().replace("www", "m");
		return updateToNewURL(novelurl, SCHEME, host);
	}

	@Override
	protected void parseNovelList(String reqURL, Document doc, NetResponse res, NovelListLoadResult r) {
		Elements els = doc.select("div.sitebox > dl");
		if (!els.isEmpty()) {
			Element c;
			for (Element el : els) {
				// Rows need at least five children: child 0 holds the cover, 1 the title link and
				// update time, 2 the author and 3 the intro.
				if (el.children().size() < 5) {
					continue;
				}
				c = el.child(1).select("a").first();
				if (c != null) {
					Novel item = new Novel(this);
					item.name = c.text();
					item.url = c.absUrl("href");
					c = el.child(1).select("span.uptime").first();
					if (c != null) {
						item.update = c.text();
					}
					c = el.child(0).select("img").first();
					if (c != null) {
						item.cover = c.absUrl("src");
					}
					c = el.child(2).select("span").first();
					if (c != null) {
						item.author = c.text();
					}

					item.intro = el.child(3).text();
					r.novels.add(item);
				}
			}

			// A next-page link, one whose text contains 下一, is looked for only when more than one
			// novel was read.
			if (r.novels.size() > 1) {
				c = doc.select("div > a:contains(下一)").first();
				if (c != null) {
					r.nextpageurl = c.absUrl("href");
				}
			}
		}
	}

	@Override
	protected String getChaptersUrlImp(String url) {
		// Rewritten onto the active host so chapter-list requests follow the backup setting.
		return updateToNewURL(url, SCHEME, getHost());
	}

	@Override
	protected void parseChapters(Document doc, String reqURL, NetResponse res, String novelname, List<Chapter> chapters,
			ChaptersLoadResult r) {

		Element b = doc.select("div#list > dl").first();
		if (b == null) {
			// A missing chapter list counts as unexpected only when no novel name can be read
			// either.
			r.unexpected = getNovelName(doc, res) == null;
		} else {
			Elements els = b.children();
			// Entries are kept only after a dt heading containing 缓存技术. Each dt re-decides skip,
			// and because skip starts true, everything before such a heading is dropped.
			boolean skip = true;
			for (Element el : els) {
				if (el.outerHtml().startsWith("<dt")) {
					skip = el.text().contains("缓存技术");
				}

				if (skip) {
					continue;
				}

				Chapter chapter = new Chapter();

				// Name is the element's full text; dt headings are added without a URL, while dd
				// entries with no link are skipped.
				chapter.name = el.text();
				Element c = el.select("a").first();
				if (el.outerHtml().startsWith("<dd")) {
					if (c == null) {
						continue;
					}
					chapter.url = c.absUrl("href");
				}
				chapters.add(chapter);
			}
		}
	}

	@Override
	protected String getContentUrlImp(String url, boolean get_content) {
		// Content requests use the active host, like chapter lists.
		return updateToNewURL(url, SCHEME, getHost());
	}

	@Override
	protected void cacheContent(String url, String chapter_url, NetResponse res, boolean cache_imgs, boolean download,
			boolean checkFloors, ContentCacheFile cacheFile, String folder, ContentLoadResult r) throws IOException {
		Document doc = Jsoup.parse(res.body(), res.actualReqURL());
		Element b = doc.select("div#content").first();

		if (b == null) {
			r.unexpected = true;
		} else {

			Element p1 = b.select("p").first();
			// Only the first paragraph is removed, and only when its text contains 百度里搜索.
			if (p1 != null && p1.text().contains("百度里搜索")) {
				b.select("p").first().remove();
			}

			// Every element with a style attribute is removed before cleanHtml.
			b.select("*[style]").remove();
			cleanHtml(b, false);

			handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);

			Matcher m = Pattern.compile("\r|\n").matcher("");
			m.reset(b.html()).find();
			String tmp_str = m.replaceAll("");
			cacheFile.content = tmp_str;

		}
	}

	@Override
	protected void searchNovelsImp(int type, String catId, String search, boolean allsites, SearchNovelsResult r)
			throws IOException {
	}

	@Override
	protected void processSearchResults(NetResponse res, SearchNovelsResult r) {
	}

	@Override
	protected boolean isSearchSupportedImp() {
		return false;
	}

	@Override
	protected boolean hasBackupSiteImp() {
		return true;
	}

	private String getHost() {
		// Shared by the chapter, content and intro URL builders, so switching the backup flag
		// moves all three together.
		return useBackupSiteImp() ? BAK_HOST : HOST;
	}

}

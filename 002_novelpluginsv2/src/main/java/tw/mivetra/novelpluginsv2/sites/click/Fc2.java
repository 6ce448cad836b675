/*
 * Adapts blogs under .blog.fc2.com to the ClickSite flow, with each blog entry treated as a
 * one-page novel. Entry URLs are normalized to the blog-entry-N.html form. The title is read from
 * one of several theme layouts and suffixed with part of the host. A locked entry is only flagged
 * through gnnr.locked, and unLocked can post its secret form with a passphrase. Content extraction
 * tries a fixed list of body selectors in order, strips theme chrome, adds any postscript and a
 * separate "more" section, and writes newline-free HTML into the cache file.
 */
package tw.mivetra.novelpluginsv2.sites.click;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import tw.mivetra.novelpluginsv2.dao.Chapter;
import tw.mivetra.novelpluginsv2.dao.ChaptersLoadResult;
import tw.mivetra.novelpluginsv2.dao.ContentCacheFile;
import tw.mivetra.novelpluginsv2.dao.ContentLoadResult;
import tw.mivetra.novelpluginsv2.dao.GetNovelNameResult;
import tw.mivetra.novelpluginsv2.net.KeyValue;
import tw.mivetra.novelpluginsv2.net.MyRequest;
import tw.mivetra.novelpluginsv2.net.NetClient;
import tw.mivetra.novelpluginsv2.net.NetResponse;

public class Fc2 extends ClickSite {

	final SharedPreferences mFCPrefs;

	public Fc2(Context ctxt, NetClient client) {
		super(ctxt, client);

		// getNovelHostImp starts with a dot, so substring(1) names the preferences file
		// "blog.fc2.com".
		mFCPrefs = ctxt.getSharedPreferences(getNovelHostImp().substring(1), Context.MODE_PRIVATE);
	}

	@Override
	protected boolean web_encoding_big5() {
		return true;
	}

	@Override
	protected String getNovelHostImp() {
		return ".blog.fc2.com";
	}

	@Override
	protected String getNovelSiteNameImp() {
		return "FC2";
	}

	/**
	 * Without a passphrase, or when the page lacks div#blog_secret > form or any of its id, mode
	 * and ticket inputs, the original response comes back unchanged. Otherwise the three hidden
	 * values and the passphrase are posted to the same URL, with the given cookies and that URL as
	 * referer, and the reply replaces res.
	 */
	@Override
	protected NetResponse unLocked(Document doc, NetResponse res, String passphrase, Map<String, String> cookies)
			throws IOException {
		if (passphrase != null) {
			Element form = doc.select("div#blog_secret > form").first();
			if (form != null) {
				Element id = form.select("input[name=id]").first();
				Element mode = form.select("input[name=mode]").first();
				Element ticket = form.select("input[name=ticket]").first();

				// post the form fields back together with the passphrase
				if (id != null && mode != null && ticket != null) {
					MyRequest req = new MyRequest.Builder().url(res.actualReqURL())
							.referer(res.actualReqURL())
							.cookies(cookies)
							.post(new KeyValue("id", id.attr("value")),
									new KeyValue("mode", mode.attr("value")),
									new KeyValue("ticket", ticket.attr("value")),
									new KeyValue("pass", passphrase))
							.charset(getNovelNameEncoding())
							.build();
					res = getNetResponse(req);
				}
			}
		}
		return res;
	}

	/**
	 * A page showing div#blog_secret or an ?entrypass link is only flagged locked and gets no
	 * name. Otherwise the first title selector that matches wins, and the name is the title text,
	 * an underscore, and the host with the regex match removed.
	 */
	@Override
	protected void getNovelNameImp(Document doc, NetResponse res, boolean getChapters, GetNovelNameResult gnnr) {
		Element e;
		int hasBy = 0;
		e = doc.select("div#blog_secret").first();
		if (e == null) e = doc.select("a[href*=?entrypass]").first();
		if (e != null) {
			gnnr.locked = true;
		} else {

			e = doc.select("div > h2").first();
			if (e == null) e = doc.select("div.entry_title > h1").first();
			if (e == null) e = doc.select("article > header > h2").first();
			if (e == null) {
				e = doc.select("article > header > h1").first();
				// Only the article > header > h1 layout sets hasBy, so only that layout has its
				// author part trimmed.
				if (e != null) {
					hasBy = 1;
				}
			}
			if (e == null) {
				e = doc.select("*[class=entry-title]").first();
			}
			if (e != null) {
				Uri uri = Uri.parse(res.actualReqURL());
				// The pattern needs at least one word character right after "fc2". For
				// "abc.blog.fc2blog.us" it removes "blog.fc2blog.us" and leaves "abc.", while
				// "abc.blog.fc2.com" has no match and the host stays whole.
				Pattern p = Pattern.compile("blog\\d*\\.fc2\\w+\\.\\w+");
				Matcher m = p.matcher(uri.getHost());
				m.find();
				String host = m.replaceAll("");
				String name = e.text();
				if (hasBy == 1) {
					// keep only the part before "BY"
					m = Pattern.compile("(.+)BY.+").matcher(name);
					// The greedy group splits at the last "BY": "A BY B BY C" gives "A BY B". A
					// title without "BY" is kept as it is.
					if (m.find()) {
						name = m.group(1).trim();
					}
				}
				gnnr.name = name + "_" + host;
			}
		}
	}

	/**
	 * The fragment is not part of the last path segment, so ".../blog-entry-1.html#sequel"
	 * normalizes to ".../blog-entry-1.html". Any URL matching neither form returns null.
	 */
	@Override
	public String getNovelURLImp(String novelurl) {
		Uri uri = Uri.parse(novelurl);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		String lastpath = uri.getLastPathSegment();

		// http://xxx.blog.fc2.com/blog-entry-1.html#sequel
		// http://xxx.blog.fc2.com/blog-entry-1.html
		// http://xxx.blog.fc2.com/?no=1

		Matcher m;
		Pattern p;
		// A root URL such as "?no=5" has no path segment and is rebuilt as "/blog-entry-5.html" on
		// the same scheme and host. Without the parameter it falls through to null.
		if (lastpath == null) {
			String no = uri.getQueryParameter("no");
			if (no != null) {
				return scheme + "://" + host + "/blog-entry-" + no + ".html";
			}
		} else {
			p = Pattern.compile("blog-entry-\\d+\\.html");
			m = p.matcher(lastpath);
			if (m.find()) {
				return scheme + "://" + host + "/" + m.group();
			}
		}
		return null;
	}

	/**
	 * No chapter page is requested here, and createJsoupDocForParseChapters returns false, so
	 * parseChapters builds the list from reqURL alone.
	 */
	@Override
	protected NetResponse getChaptersResp(String url, String useragent) throws IOException {
		return new NetResponse(null);
	}

	@Override
	protected boolean createJsoupDocForParseChapters(String url) {
		return false;
	}

	@Override
	protected void parseChapters(Document doc, String reqURL, NetResponse res,
								 String novelname, List<Chapter> chapters,
								 ChaptersLoadResult r) {
		// The whole entry is a single chapter that points at the requested URL.
		Chapter chapter = new Chapter();
		chapter.name = "第 1 頁";
		chapter.url = reqURL;
		chapters.add(chapter);
	}

	/**
	 * Each fallback selector runs only while b is still null, so the first layout found decides
	 * which cleanup applies. content and the later more flag mark layouts whose div blocks become
	 * p. includeMore and skip record that the "more" part already sits inside the chosen body, so
	 * it is not added a second time.
	 */
	@Override
	protected void cacheContent(String url, String chapter_url, NetResponse res,
			boolean cache_imgs, boolean download, boolean checkFloors,
			ContentCacheFile cacheFile, String folder, ContentLoadResult r) throws IOException {
		boolean skip = false;
		boolean includeMore = false;
		Document doc = Jsoup.parse(res.body(), res.actualReqURL());

		// 2 means div blocks are turned into paragraphs
		int content = 0;
		Element b = doc.select("div.entry_body").first();
		if (b != null) {
			// div.aabody wrappers are unwrapped so their children stay in the body.
			b.select("div.aabody").unwrap();
			// A div#more inside div.entry_body is already part of b, so includeMore turns off the
			// separate "more" lookup further down.
			Element c = b.select("div#more").first();
			if (c == null) {
				includeMore = false;
			} else {
				includeMore = true;
			}
		}

		if (b == null) {
			b = doc.select("article > div.entry").first();
		}

		if (b == null) {
			b = doc.select("div.body").first();
		}

		if (b == null) {
			b = doc.select("div#inner-contents").first();
		}

		if (b == null) {
			b = doc.select("div.inner-contents").first();
		}

		if (b == null) {
			b = doc.select("div.article_body").first();
			if (b != null) {
				content = 2;
			}
		}

		if (b == null) {
			b = doc.select("article.blogpost").first();
			if (b != null) {
				// When article#more sits inside this article, skip stops the later article#more
				// lookup from adding it again.
				if (b.select("article#more").first() == null) {
					skip = false;
				} else {
					skip = true;
				}

				b.select("div.fc2_footer").remove();
				b.select("footer").remove();
				b.select("div[class^=fc2]").remove();
			}
		}

		if (b == null) {
			b = doc.select("div.mainmore").first();
		}

		if (b == null) {
			b = doc.select("div.contents").first();
			if (b != null) {
				// div.contents is used only when no other layout matched. It goes through
				// cacheContentV1, which has no postscript or "more" handling.
				cacheContentV1(url, chapter_url, b, cache_imgs, download, checkFloors, cacheFile, folder, r);
			} else {
				// unexpected
				r.unexpected = true;
			}

		} else {
			// The postscript is selected before it is removed from b, so c keeps its content and
			// is added after the body instead of inside it.
			Element c = b.select("div#postscript").first();

			b.select("div.entry-tag").remove();
			b.select("div#postscript").remove();
			Pattern p = Pattern.compile("\r|\n");
			Matcher m = p.matcher("");
			b.select("input").remove();
			b.select("hr").remove();
			b.select("header").remove();
			b.select("span").unwrap();
			b.select("i").unwrap();
			b.select("p.entry_date").remove();
			b.select("h2").remove();
			b.select("span[lang=EN-US]").remove();
			cleanHtml(b, true);
			handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);
			// The matcher is reset onto each HTML string, and replaceAll strips every CR and LF
			// from it.
			m.reset(b.html()).find();
			String tmp_str = m.replaceAll("");

			// This is a plain string replacement, so every "div" in the serialized HTML becomes
			// "p", tag names included.
			if (content == 2)
				tmp_str = tmp_str.replaceAll("div", "p");

			cacheFile.content = tmp_str;

			if (c != null) {
				// append the postscript
				c.select("span").unwrap();
				b.select("span[lang=EN-US]").remove();
				cleanHtml(c, true);
				handleImages(c, chapter_url, cache_imgs, download, folder, cacheFile, true);
				m.reset(c.html()).find();
				tmp_str = m.replaceAll("");
				cacheFile.content = cacheFile.content + "<br/>" + tmp_str;
			}

			// handle the content after <div id="more">
			if (!includeMore) {
				// The "more" section is looked up across the whole document. Only the bare
				// div#more case sets more to 2.
				int more = 0;
				b = doc.select("div.entry_more").first();
				if (b == null) {
					b = doc.select("div.more > span").first();
				}

				if (b == null) {
					b = doc.select("div#more > span").first();
				}

				if (b == null) {
					b = doc.select("div#more").first();
					if (b != null) {
						more = 2;
					}
				}

				if (b == null && !skip) {
					b = doc.select("article#more").first();
				}

				if (b != null) {
					b.select("div.fc2_footer").remove();
					b.select("footer").remove();
					cleanHtml(b, true);
					handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);
					m.reset(b.html()).find();
					tmp_str = m.replaceAll("");

					if (more == 2)
						tmp_str = tmp_str.replaceAll("div", "p");

					// The "more" section is joined to the body with two line breaks, while the
					// postscript gets one.
					cacheFile.content = cacheFile.content + "<br/><br/>" + tmp_str;
				}
			}
		}
	}

	/**
	 * Used for the div.contents layout. Spans inside div#topentry-more are unwrapped, every link
	 * is removed, and the cleaned, newline-free HTML replaces cacheFile.content.
	 */
	private void cacheContentV1(String url, String chapter_url, Element b,
			boolean cache_imgs, boolean download, boolean checkFloors,
			ContentCacheFile cacheFile, String folder, ContentLoadResult r) throws IOException {
		Matcher m = Pattern.compile("\r|\n").matcher("");
		b.select("div#topentry-more > span").unwrap();
		b.select("a").remove();
		cleanHtml(b, true);
		handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);
		m.reset(b.html()).find();
		String tmp_str = m.replaceAll("");
		cacheFile.content = tmp_str;
	}

	@Override
	protected boolean contentSupportFakePagesImp() {
		return true;
	}

	@Override
	public String getNovelIdImp(String url) {
		// http://xxx.blog.fc2.com/blog-entry-1.html
		Uri uri = Uri.parse(url);
		// "xxx.blog.fc2.com/blog-entry-1.html" gives "xxx_blog-entry-1.html": the host without the
		// suffix, an underscore, and the last path segment.
		String host = uri.getHost().replace(getNovelHostImp(), "");
		String aid = uri.getLastPathSegment();
		return host + "_" + aid;
	}

	@Override
	public String getEncoding() {
		return "utf8";
	}

	@Override protected String useragentImp() {
		return desktop_useragent();
	}

	@Override
	protected boolean hasCookie() {
		return true;
	}

}

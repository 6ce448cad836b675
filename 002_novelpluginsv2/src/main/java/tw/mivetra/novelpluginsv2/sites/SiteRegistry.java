package tw.mivetra.novelpluginsv2.sites;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.google.gson.Gson;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tw.mivetra.novelpluginsv2.dao.ChaptersLoadResult;
import tw.mivetra.novelpluginsv2.dao.ContentLoadResult;
import tw.mivetra.novelpluginsv2.dao.GetNovelNameResult;
import tw.mivetra.novelpluginsv2.dao.NovelListLoadResult;
import tw.mivetra.novelpluginsv2.dao.SearchNovelsResult;
import tw.mivetra.novelpluginsv2.net.NetClient;
import tw.mivetra.novelpluginsv2.sites.click.Fc2;
import tw.mivetra.novelpluginsv2.sites.click.Feiwen123;
import tw.mivetra.novelpluginsv2.sites.click.Hetubook;
import tw.mivetra.novelpluginsv2.sites.click.Linovelib;
import tw.mivetra.novelpluginsv2.sites.click.Lofter;
import tw.mivetra.novelpluginsv2.sites.click.Longwangchuanshuo;
import tw.mivetra.novelpluginsv2.sites.mobile.A8Novel;
import tw.mivetra.novelpluginsv2.sites.mobile.Ftxs;
import tw.mivetra.novelpluginsv2.sites.mobile.KayegeInfo;
import tw.mivetra.novelpluginsv2.sites.mobile.Wanbentxt;
import tw.mivetra.novelpluginsv2.sites.offline.Kujiang;
import tw.mivetra.novelpluginsv2.sites.paged.A52shukuinfo;
import tw.mivetra.novelpluginsv2.sites.paged.A75zw;
import tw.mivetra.novelpluginsv2.sites.paged.Mht;
import tw.mivetra.novelpluginsv2.sites.paged.Nbiquku;
import tw.mivetra.novelpluginsv2.sites.paged.Oldtimes;
import tw.mivetra.novelpluginsv2.sites.paged.Twfanti;

/**
 * The plug-in's entry class: the registry of its sites. The app's PluginsHelper loads the jar in a
 * class loader of its own, creates this class by reflection and calls its public methods by name
 * and parameter count (no two public methods share both); every argument and result is a
 * primitive, String, String[], Map&lt;String,String&gt; or a JSON string (Gson), so none of the
 * plug-in's own types crosses to the app.
 *
 * <h3>Creating</h3>
 * {@code new SiteRegistry(Context)} (the app's version code read from its PackageInfo) or
 * {@code new SiteRegistry(Context, int appVersionCode)}. Requests go to the sites, or to the
 * stand-in site server when the system property easyreader.server is set (see NetClient).
 *
 * <h3>Hosts</h3>
 * A site's key ("host") is its getNovelHostImp(), the value the app keeps in its data (e.g.
 * "www.xbiquge.la", ".blog.fc2.com"). Every {@code host} argument takes a key, any host name of
 * the site (old or new domain, mobile host, a blog under a suffix key) or a full URL. An unknown
 * host gives false, null, an empty map or an error JSON (err true, errmsg "unsupported site: ...").
 * <ul>
 * <li>{@code String[] getHosts()}; {@code boolean isSupported(hostOrUrl)};
 *     {@code String getNovelHost(url)} (the key, or null); {@code String getNovelSiteName(host, boolean)} (or null).</li>
 * </ul>
 *
 * <h3>URLs</h3>
 * {@code getNovelId(host, novelUrl)}, {@code getNovelUrl(url)} (canonical novel URL, or null),
 * {@code getIntroUrl(host, novelUrl)}, {@code getChaptersUrl(host, novelUrl)},
 * {@code getNovelListUrl(host, url, int sortIdx)}, {@code getContentURL(host, url)} and
 * {@code getContentUrl(host, url)} (the chapter URL kept and shown), {@code getRealContentUrl(host, url)} (fetched),
 * {@code int getContentURLPageIdx(host, url)}, {@code getContentURLFromPageIdx(host, url, int pageIdx)} (-1: as given),
 * {@code getContentURLWithoutPageIdx(host, url)}, {@code getChildChaptersUrl(host, chapterUrl)},
 * {@code getCoverUrl(host, novelUrl, boolean list)}, {@code getAltCover(host, novelUrl, coverUrl)},
 * {@code getDownloadTxtUrl(url, boolean)} (always null), {@code getMobileLoginURL(host)}, {@code getTestURL(host)}.
 *
 * <h3>User agents</h3>
 * {@code getUserAgent(host)}, {@code getContentFromHtmlUserAgent(host)}, {@code getLoginUserAgent(host)},
 * {@code getVerifyUserAgent(host)}, {@code void setVerifyUserAgent(host, ua)} (after the user passed a
 * browser check, that agent is used for all the site's requests).
 *
 * <h3>Capabilities</h3> ({@code boolean ...(String host)} unless shown)
 * {@code hasIntro}, {@code canDownload(host)} / {@code canDownload(host, novelUrl)}, {@code isSearchSupported},
 * {@code canSearchBoth}, {@code hasSearchType}, {@code hasChildChapters}, {@code hasBackupSite},
 * {@code useBackupSite(host)} / {@code void useBackupSite(host, boolean)}, {@code hasExtractHtmlMethod},
 * {@code usingHtmlExtract}, {@code supportHtmlExtract}, {@code checkValidExtractHtml(host, html)},
 * {@code contentHasPages(host, url)}, {@code contentSupportFakePages}, {@code contentHasFakePages(host)} /
 * {@code void contentHasFakePages(host, boolean)}, {@code isForumSite}, {@code hasAuthorOnly},
 * {@code isHttp1_1Only}, {@code hasSafeQuestion} (these four: false for every site here), {@code hasLogin},
 * {@code isLoggedIn}, {@code isOnlyWebLogin}, {@code checkLoggedInBeforeSearch}, {@code needLoginToUse},
 * {@code isWebBig5} (the site writes Traditional Chinese).
 *
 * <h3>Cookies and login</h3>
 * {@code Map<String,String> getCookies(host)}, {@code void setCookie(host, "k=v; k2=v2")},
 * {@code void clearCookies(host)}, {@code void clearAllCookies()}, {@code void logout(host)},
 * {@code String checkLoggedIn(host)}: JSON {err, errmsg, loggedIn}.
 *
 * <h3>Loading</h3> (JSON strings; network and HTTP errors come as err/errmsg, e.g. "Not Found (404)",
 * never as exceptions)
 * <ul>
 * <li>{@code getNovelName(novelUrl)} / {@code getNovelName(novelUrl, passphrase)}:
 *     {name, err, errmsg, locked, verify, needLogin}.</li>
 * <li>{@code getNovelList(host, url, int sortIdx)}: {err, errmsg, verify, nextpageurl, novels[]}; a novel is
 *     {host, name, url, author, intro, cover, category, update, authoronly}.</li>
 * <li>{@code searchNovelsByTitle(host, catId, keyword, boolean allSites)} (allSites: the keyword is first
 *     converted to the site's script), {@code searchNovelsByAuthors(host, catId, keyword)},
 *     {@code searchNovels(host, int type, catId, keyword, allSites)} (type 1 title, 2 author) and
 *     {@code loadMoreSearchResult(host, nextUrl)}: {err, errmsg, unexpected, verify, nextpageurl, novels[]}.</li>
 * <li>{@code getChapters(host, novelName, novelUrl, chaptersFilePath, int cachedCount)} (0: none) writes the
 *     header file at chaptersFilePath and the list in the data file beside it (chapter names in the app's
 *     script); {@code getChildChapters(host, novelUrl, chapterUrl, filePath, int cachedCount)} writes the list
 *     at filePath: {err, errmsg, unexpected, verify, forbidden, hasupdate, chaptersCount}.</li>
 * <li>{@code getContent(host, novelUrl, chapterUrl, cacheFilePath, boolean cacheImgs, boolean download)},
 *     {@code getContentAndCheckIfUpdate(..., int floorCount)} and {@code getContentFromHtml(host, novelUrl,
 *     chapterUrl, html, cacheFilePath, cacheImgs, download)} write the content cache file (content converted
 *     to the app's script, i.e. its reading display setting; images beside it):
 *     {err, errmsg, unexpected, forbidden, verify, hasupdate, vip, chapterMaxPageIdx}; no cachefile key:
 *     the app reads the file.</li>
 * <li>{@code test(host)}: getNovelName of the site's test page; {@code void testClick(host)}.</li>
 * </ul>
 *
 * <h3>Text to speech</h3>
 * {@code String[] getTTSLines(url, html)}, {@code getEPubTTSLines(url, html)}, {@code getTxtTTSLines(url, text)},
 * {@code String convertToTTSBody(url, html)} (one paragraph a line).
 *
 * <h3>The plug-in itself</h3>
 * {@code String getVersion()} (the jar manifest's Implementation-Version), {@code String minAppVer()} (null), {@code int minAppVerCode()} (0),
 * {@code boolean preferredAdmob()}.
 */
public class SiteRegistry {

	/** The version the build gives the jar (its project version), when the manifest has none. */
	private static final String VERSION = "1.0";

	private final Gson gson = new Gson();
	private final Context context;
	/** site key -> site */
	private final Map<String, AbsBasicSite> sites = new LinkedHashMap<>();
	/** any host name of a site -> site */
	private final Map<String, AbsBasicSite> hosts = new HashMap<>();
	/** key suffix (".blog.fc2.com") -> site */
	private final Map<String, AbsBasicSite> suffixes = new LinkedHashMap<>();

	public SiteRegistry(Context context) {
		this(context, appVersionCode(context));
	}

	public SiteRegistry(Context context, int appVersionCode) {
		this.context = context;
		NetClient client = new NetClient(context, appVersionCode);
		add(new Bqg9527(context, client), "m.bqg9527.com");
		add(new Bxwxorg(context, client), "www.bxwx66.com", "m.bxwxorg.com");
		add(new Cherry123(context, client), "m.cherry123.com");
		add(new Htxsw(context, client));
		add(new Jashuwu(context, client), "m.jashuwu.com");
		add(new MasiroNew(context, client));
		add(new Shouda8(context, client), "www.shouda88.com", "m.shouda88.com");
		add(new Shu111(context, client), "m.shu111.com");
		add(new X81zw(context, client), "www.x81zw.co", "m.x81zw.co");
		add(new Xbiquge(context, client), "www.xxbiquge.net", "m.xxbiquge.net");
		add(new Xbiqugecc(context, client), "www.xbiquge.so", "m.xbiquge.so");
		add(new Xbiqugela(context, client), "m.xbiquge.la");
		add(new Xncwxw2(context, client), "m.xncwxw2.com");
		add(new Xslou(context, client), "m.xslou.com");
		add(new Xswang(context, client), "m.xswang.com");
		add(new Fc2(context, client));
		add(new Feiwen123(context, client));
		add(new Hetubook(context, client), "m.hetubook.com");
		add(new Linovelib(context, client), "w.linovelib.com");
		add(new Lofter(context, client));
		add(new Longwangchuanshuo(context, client));
		add(new A8Novel(context, client), "8book.com", "m.8book.com");
		add(new Ftxs(context, client), "ftxs.org");
		add(new KayegeInfo(context, client), "m.kayege.info");
		add(new Wanbentxt(context, client), "m.wanben.org", "www.wanben.org");
		add(new Kujiang(context, client), "m.kujiang.com");
		// www.23qb.com: the paged class (the older one in this package is not registered)
		add(new tw.mivetra.novelpluginsv2.sites.paged.A23qb(context, client), "www.23qb.net");
		add(new A52shukuinfo(context, client), "www.52shuku123.com");
		add(new A75zw(context, client), "www.qiwuzhongwen.com", "m.qiwuzhongwen.com");
		add(new Mht(context, client), "www.mht99.com", "m.mht99.com");
		add(new Nbiquku(context, client));
		add(new Oldtimes(context, client), "www.lanrenyuhai.com");
		add(new Twfanti(context, client), "m.twfanti.com");
		add(new A80Txt(context, client), "m.80txt.com", "so.80txt.com");
		add(new Zhsxs(context, client), "m.zhsxs.com", "tw.zhsxs.com");
		add(new Zhulang(context, client, false), "book.zhulang.com", "m.zhulang.com");
		add(new Zhulang(context, client, true), "book.xxs8.com");
	}

	private static int appVersionCode(Context context) {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pi.versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	private void add(AbsBasicSite site, String... aliases) {
		String key = site.getNovelHost();
		sites.put(key, site);
		if (key.startsWith(".")) {
			suffixes.put(key, site);
		} else {
			hosts.put(key, site);
		}
		for (String a : aliases) {
			hosts.put(a, site);
		}
	}

	/** The site of a key, host name or URL, or null. */
	private AbsBasicSite site(String hostOrUrl) {
		if (hostOrUrl == null) {
			return null;
		}
		AbsBasicSite s = sites.get(hostOrUrl);
		if (s != null) {
			return s;
		}
		String h = hostOrUrl;
		if (hostOrUrl.contains("://")) {
			h = Uri.parse(hostOrUrl).getHost();
			if (h == null) {
				return null;
			}
		}
		h = h.toLowerCase();
		s = hosts.get(h);
		if (s != null) {
			return s;
		}
		for (Map.Entry<String, AbsBasicSite> e : suffixes.entrySet()) {
			if (h.endsWith(e.getKey()) || h.equals(e.getKey().substring(1))) {
				return e.getValue();
			}
		}
		return null;
	}

	private static <T> T withErr(T r, String host) {
		if (r instanceof NovelListLoadResult) {
			((NovelListLoadResult) r).err = true;
			((NovelListLoadResult) r).errmsg = "unsupported site: " + host;
		} else if (r instanceof SearchNovelsResult) {
			((SearchNovelsResult) r).err = true;
			((SearchNovelsResult) r).errmsg = "unsupported site: " + host;
		} else if (r instanceof ChaptersLoadResult) {
			((ChaptersLoadResult) r).err = true;
			((ChaptersLoadResult) r).errmsg = "unsupported site: " + host;
		} else if (r instanceof ContentLoadResult) {
			((ContentLoadResult) r).err = true;
			((ContentLoadResult) r).errmsg = "unsupported site: " + host;
		} else if (r instanceof GetNovelNameResult) {
			((GetNovelNameResult) r).err = true;
			((GetNovelNameResult) r).errmsg = "unsupported site: " + host;
		}
		return r;
	}

	// ---------------------------------------------------------------- sites

	public String[] getHosts() {
		return sites.keySet().toArray(new String[0]);
	}

	public boolean isSupported(String hostOrUrl) {
		return site(hostOrUrl) != null;
	}

	public String getNovelHost(String url) {
		AbsBasicSite s = site(url);
		return s == null ? null : s.getNovelHost();
	}

	/** The display name, or null for an unknown host (the app puts its own label in its place). */
	public String getNovelSiteName(String host, boolean nullIfUnknown) {
		AbsBasicSite s = site(host);
		return s == null ? null : s.getNovelSiteName();
	}

	/** The site has an intro page: every site but the click sites that give no intro URL. */
	public boolean hasIntro(String host) {
		AbsBasicSite s = site(host);
		if (s == null) {
			return false;
		}
		if (!(s instanceof tw.mivetra.novelpluginsv2.sites.click.ClickSite)) {
			return true;
		}
		for (Class<?> c = s.getClass(); c != AbsBasicSite.class; c = c.getSuperclass()) {
			try {
				c.getDeclaredMethod("getIntroUrlImp", String.class);
				return true;
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		return false;
	}

	/** No site here is a forum, has an author-only view, needs HTTP/1.1, asks a safety question at login or offers a TXT file. */
	public boolean isForumSite(String host) {
		return false;
	}

	public boolean hasAuthorOnly(String host) {
		return false;
	}

	public boolean isHttp1_1Only(String host) {
		return false;
	}

	public boolean hasSafeQuestion(String host) {
		return false;
	}

	public String getDownloadTxtUrl(String url, boolean page) {
		return null;
	}

	// ---------------------------------------------------------------- URLs

	public String getNovelId(String host, String novelUrl) {
		AbsBasicSite s = site(host);
		return s == null ? null : s.getNovelIdImp(novelUrl);
	}

	public String getNovelUrl(String url) {
		AbsBasicSite s = site(url);
		return s == null ? null : s.getNovelURLImp(url);
	}

	public String getIntroUrl(String host, String novelUrl) {
		AbsBasicSite s = site(host);
		return s == null ? null : s.getIntroUrl(novelUrl);
	}

	/** The list URL of a category page; sortIdx is the site's sort order. */
	public String getNovelListUrl(String host, String url, int sortIdx) {
		return site(host) == null ? null : url;
	}

	public String getChaptersUrl(String host, String novelUrl) {
		AbsBasicSite s = site(host);
		return s == null ? null : s.getChaptersUrl(novelUrl);
	}

	/** The chapter URL the app names its cache file after and opens in a browser. */
	public String getContentURL(String host, String url) {
		return getContentUrl(host, url);
	}

	public String getContentUrl(String host, String url) {
		AbsBasicSite s = site(host);
		return s == null ? null : s.getContentUrl(url, false);
	}

	public String getRealContentUrl(String host, String url) {
		AbsBasicSite s = site(host);
		return s == null ? null : s.getContentUrl(url, true);
	}

	public int getContentURLPageIdx(String host, String url) {
		AbsBasicSite s = site(host);
		// a favourite not read yet has no last chapter url: its first page
		return s == null || url == null ? 1 : s.getContentURLPageIdx(url);
	}

	public String getContentURLFromPageIdx(String host, String url, int pageIdx) {
		AbsBasicSite s = site(host);
		return s == null ? null : s.getContentURLFromPageIdx(url, pageIdx);
	}

	public String getContentURLWithoutPageIdx(String host, String url) {
		AbsBasicSite s = site(host);
		return s == null ? null : s.getContentURLWithoutPageIdx(url);
	}

	public String getChildChaptersUrl(String host, String chapterUrl) {
		AbsBasicSite s = site(host);
		return s == null ? null : s.getChildChaptersUrl(chapterUrl);
	}

	public String getCoverUrl(String host, String novelUrl, boolean list) {
		AbsBasicSite s = site(host);
		return s == null ? null : s.getCoverUrl(novelUrl, list);
	}

	public String getAltCover(String host, String novelUrl, String coverUrl) {
		AbsBasicSite s = site(host);
		return s == null ? null : s.getAltCover(novelUrl, coverUrl);
	}

	public String getUserAgent(String host) {
		AbsBasicSite s = site(host);
		return s == null ? null : s.getUserAgent();
	}

	public String getContentFromHtmlUserAgent(String host) {
		return getUserAgent(host);
	}

	public String getLoginUserAgent(String host) {
		return getUserAgent(host);
	}

	/** The user agent the user passed the browser check with (then used for all requests), else the site's. */
	public String getVerifyUserAgent(String host) {
		return getUserAgent(host);
	}

	public void setVerifyUserAgent(String host, String ua) {
		AbsBasicSite s = site(host);
		if (s != null) {
			s.setVerifyUserAgent(ua);
		}
	}

	public String getMobileLoginURL(String host) {
		AbsBasicSite s = site(host);
		return s == null ? null : s.getLoginURL();
	}

	public String getTestURL(String host) {
		AbsBasicSite s = site(host);
		return s == null ? null : s.getTestURL();
	}

	// ---------------------------------------------------------------- capabilities

	public boolean contentHasPages(String host, String url) {
		AbsBasicSite s = site(host);
		return s != null && s.contentHasPages(url == null ? s.getNovelHost() : Uri.parse(url).getHost());
	}

	public boolean contentSupportFakePages(String host) {
		AbsBasicSite s = site(host);
		return s != null && s.contentSupportFakePages();
	}

	public boolean canDownload(String host) {
		return canDownload(host, null);
	}

	public boolean canDownload(String host, String novelUrl) {
		AbsBasicSite s = site(host);
		return s != null && s.canDownload(novelUrl);
	}

	public boolean contentHasFakePages(String host) {
		AbsBasicSite s = site(host);
		return s != null && s.contentHasFakePages();
	}

	public void contentHasFakePages(String host, boolean on) {
		AbsBasicSite s = site(host);
		if (s != null) {
			s.contentHasFakePages(on);
		}
	}

	public boolean isSearchSupported(String host) {
		AbsBasicSite s = site(host);
		return s != null && s.isSearchSupported();
	}

	public boolean canSearchBoth(String host) {
		AbsBasicSite s = site(host);
		return s != null && s.canSearchBoth();
	}

	public boolean hasSearchType(String host) {
		AbsBasicSite s = site(host);
		return s != null && s.hasSearchType();
	}

	public boolean hasChildChapters(String host) {
		AbsBasicSite s = site(host);
		return s != null && s.hasChildChapters();
	}

	public boolean hasBackupSite(String host) {
		AbsBasicSite s = site(host);
		return s != null && s.hasBackupSite();
	}

	public boolean useBackupSite(String host) {
		AbsBasicSite s = site(host);
		return s != null && s.useBackupSite();
	}

	public void useBackupSite(String host, boolean use) {
		AbsBasicSite s = site(host);
		if (s != null) {
			s.useBackupSite(use);
		}
	}

	public boolean hasExtractHtmlMethod(String host) {
		AbsBasicSite s = site(host);
		return s != null && s.hasExtractHtmlMethod();
	}

	public boolean usingHtmlExtract(String host) {
		AbsBasicSite s = site(host);
		return s != null && s.usingHtmlExtract();
	}

	public boolean supportHtmlExtract(String host) {
		return hasExtractHtmlMethod(host);
	}

	/** The page the app's web view gave holds text to extract. */
	public boolean checkValidExtractHtml(String host, String html) {
		return site(host) != null && html != null && !Jsoup.parse(html).text().trim().isEmpty();
	}

	public boolean hasLogin(String host) {
		AbsBasicSite s = site(host);
		return s != null && s.hasLogin();
	}

	public boolean isLoggedIn(String host) {
		AbsBasicSite s = site(host);
		return s != null && s.isLoggedIn();
	}

	public boolean isOnlyWebLogin(String host) {
		AbsBasicSite s = site(host);
		return s != null && s.isOnlyWebLogin();
	}

	public boolean checkLoggedInBeforeSearch(String host) {
		AbsBasicSite s = site(host);
		return s != null && s.checkLoggedInBeforeSearch();
	}

	public boolean needLoginToUse(String host) {
		AbsBasicSite s = site(host);
		return s != null && s.isNeedLoginToUse();
	}

	public boolean isWebBig5(String host) {
		AbsBasicSite s = site(host);
		return s != null && s.isWebBig5();
	}

	// ---------------------------------------------------------------- cookies and login

	public Map<String, String> getCookies(String host) {
		AbsBasicSite s = site(host);
		return s == null ? new HashMap<String, String>() : s.getSiteCookies();
	}

	public void setCookie(String host, String cookieHeader) {
		AbsBasicSite s = site(host);
		if (s != null) {
			s.setCookie(cookieHeader);
		}
	}

	public void clearCookies(String host) {
		AbsBasicSite s = site(host);
		if (s != null) {
			s.logout();
		}
	}

	public void clearAllCookies() {
		for (AbsBasicSite s : sites.values()) {
			s.logout();
		}
	}

	public void logout(String host) {
		clearCookies(host);
	}

	public String checkLoggedIn(String host) {
		AbsBasicSite s = site(host);
		if (s == null) {
			return "{\"err\":true,\"errmsg\":\"unsupported site: " + host + "\",\"loggedIn\":false}";
		}
		return gson.toJson(s.checkLoggedIn());
	}

	// ---------------------------------------------------------------- loading

	public String getNovelName(String novelUrl) {
		return getNovelName(novelUrl, null);
	}

	public String getNovelName(String novelUrl, String passphrase) {
		AbsBasicSite s = site(novelUrl);
		return gson.toJson(s == null ? withErr(new GetNovelNameResult(), novelUrl) : s.getNovelName(novelUrl, passphrase));
	}

	public String getNovelList(String host, String url, int sortIdx) {
		AbsBasicSite s = site(host);
		return gson.toJson(s == null ? withErr(new NovelListLoadResult(), host) : s.getNovelList(url, sortIdx));
	}

	public String searchNovelsByTitle(String host, String catId, String keyword, boolean allSites) {
		return searchNovels(host, 1, catId, keyword, allSites);
	}

	public String searchNovelsByAuthors(String host, String catId, String keyword) {
		return searchNovels(host, 2, catId, keyword, false);
	}

	public String searchNovels(String host, int type, String catId, String keyword, boolean allSites) {
		AbsBasicSite s = site(host);
		return gson.toJson(s == null ? withErr(new SearchNovelsResult(), host) : s.search(type, catId, keyword, allSites));
	}

	public String loadMoreSearchResult(String host, String nextUrl) {
		AbsBasicSite s = site(host);
		return gson.toJson(s == null ? withErr(new SearchNovelsResult(), host) : s.loadMoreSearch(nextUrl));
	}

	public String getChapters(String host, String novelName, String novelUrl, String chaptersFilePath, int cachedCount) {
		AbsBasicSite s = site(host);
		return gson.toJson(s == null ? withErr(new ChaptersLoadResult(), host)
				: s.getChapters(novelName, novelUrl, chaptersFilePath, cachedCount));
	}

	public String getChildChapters(String host, String novelUrl, String chapterUrl, String filePath, int cachedCount) {
		AbsBasicSite s = site(host);
		return gson.toJson(s == null ? withErr(new ChaptersLoadResult(), host)
				: s.getChildChapters(novelUrl, chapterUrl, filePath, cachedCount));
	}

	public String getContent(String host, String novelUrl, String chapterUrl, String cacheFilePath, boolean cacheImgs,
			boolean download) {
		return getContentAndCheckIfUpdate(host, novelUrl, chapterUrl, cacheFilePath, cacheImgs, download, -1);
	}

	public String getContentAndCheckIfUpdate(String host, String novelUrl, String chapterUrl, String cacheFilePath,
			boolean cacheImgs, boolean download, int floorCount) {
		AbsBasicSite s = site(host);
		return gson.toJson(s == null ? withErr(new ContentLoadResult(), host)
				: s.getContent(novelUrl, chapterUrl, cacheFilePath, cacheImgs, download, floorCount));
	}

	public String getContentFromHtml(String host, String novelUrl, String chapterUrl, String html, String cacheFilePath,
			boolean cacheImgs, boolean download) {
		AbsBasicSite s = site(host);
		return gson.toJson(s == null ? withErr(new ContentLoadResult(), host)
				: s.getContentFromHtml(novelUrl, chapterUrl, html, cacheFilePath, cacheImgs, download));
	}

	public String test(String host) {
		AbsBasicSite s = site(host);
		return gson.toJson(s == null ? withErr(new GetNovelNameResult(), host) : s.test());
	}

	/** Loads the site's test page (the result is only logged by the app's test menu). */
	public void testClick(String host) {
		test(host);
	}

	// ---------------------------------------------------------------- text to speech

	/** The lines of a chapter's HTML that are read aloud (paragraphs and line breaks split them). */
	public String[] getTTSLines(String url, String html) {
		Document d = Jsoup.parseBodyFragment(html == null ? "" : html, url == null ? "" : url);
		d.select("br").after(LINE);
		d.select("p, div, h1, h2, h3, h4, h5, h6, li").after(LINE);
		return lines(d.body().text().replace(LINE.trim(), "\n"));
	}

	public String[] getEPubTTSLines(String url, String html) {
		return getTTSLines(url, html);
	}

	/** The lines of a plain text. */
	public String[] getTxtTTSLines(String url, String text) {
		return lines(text);
	}

	/** The chapter's HTML as one paragraph a TTS line, so the reader can mark the line read. */
	public String convertToTTSBody(String url, String html) {
		StringBuilder sb = new StringBuilder();
		for (String line : getTTSLines(url, html)) {
			sb.append("<p>").append(org.jsoup.nodes.Entities.escape(line)).append("</p>");
		}
		return sb.toString();
	}

	private static final String LINE = " \u2029 ";

	private static String[] lines(String text) {
		List<String> out = new ArrayList<>();
		if (text != null) {
			for (String l : text.split("\\r?\\n")) {
				String t = l.replace('\u00a0', ' ').trim();
				if (!t.isEmpty()) {
					out.add(t);
				}
			}
		}
		return out.toArray(new String[0]);
	}

	// ---------------------------------------------------------------- the plug-in

	/** The jar's own version (Implementation-Version of its manifest; an update stamps the offered one). */
	public String getVersion() {
		String v = SiteRegistry.class.getPackage().getImplementationVersion();
		return v != null ? v : VERSION;
	}

	/** No minimum app version: the sites check the app's version themselves. */
	public String minAppVer() {
		return null;
	}

	public int minAppVerCode() {
		return 0;
	}

	public boolean preferredAdmob() {
		return false;
	}
}

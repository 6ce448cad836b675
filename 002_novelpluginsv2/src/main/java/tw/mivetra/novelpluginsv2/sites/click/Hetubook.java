/*
 * Scrapes novels from hetubook.com. The book index is read on the main host, while intro and
 * chapter pages use the m. host. URLs are normalized to /book/<id>/index.html, and the cover URL
 * is built from the same id. Each child of the dl#dir list becomes a chapter. Chapter HTML goes
 * through cacheContentFromHtml, which reports a read-error page and otherwise strips ins-bearing
 * blocks and marker text before caching.
 */
package tw.mivetra.novelpluginsv2.sites.click;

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

import tw.mivetra.novelpluginsv2.ToolUtil;
import tw.mivetra.novelpluginsv2.dao.Chapter;
import tw.mivetra.novelpluginsv2.dao.ChaptersLoadResult;
import tw.mivetra.novelpluginsv2.dao.ContentCacheFile;
import tw.mivetra.novelpluginsv2.dao.ContentLoadResult;
import tw.mivetra.novelpluginsv2.dao.GetNovelNameResult;
import tw.mivetra.novelpluginsv2.net.NetClient;
import tw.mivetra.novelpluginsv2.net.NetResponse;

public class Hetubook extends ClickSite {

    private static final String SCHEME = "https";
    private static final String HOST = "hetubook.com";
    private static final String M_HOST = "m." + HOST;

    public Hetubook(Context context, NetClient client) {
        super(context, client);
    }

    @Override
    protected boolean web_encoding_big5() {
        return true;
    }

    @Override
    protected String getNovelHostImp() {
        return HOST;
    }

    @Override
    protected String getNovelSiteNameImp() {
        return "和圖書";
    }

    @Override
    public String getEncoding() {
        return "utf8";
    }

    /**
     * "/book/5414/index.html" gives "5414". A URL with fewer than two path segments throws
     * IndexOutOfBoundsException.
     */
    @Override
    public String getNovelIdImp(String url) {
        // https://hetubook.com/book/5414/index.html
        return Uri.parse(url).getPathSegments().get(1);
    }

    @Override
    protected String getTestURL() {
        return updateToNewURL("https://hetubook.com/book/5414/index.html", SCHEME, HOST);
    }

    @Override
    protected String useragentImp() {
        return desktop_useragent();
    }

    @Override
    protected void getNovelNameImp(Document doc, NetResponse res, boolean getChapters, GetNovelNameResult gnnr) {
        Element e = doc.select("div > h2").first();
        if (e != null) {
            gnnr.name = e.text();
        }
    }

    @Override
    public String getNovelURLImp(String novelurl) {
        // https://hetubook.com/book/5414/index.html
        // https://hetubook.com/book/5414/8345647.html#Junp
        Uri uri = Uri.parse(novelurl);
        List<String> paths = uri.getPathSegments();
        // Only /book/<digits>/... is accepted, so a chapter URL such as
        // /book/5414/8345647.html#Junp maps back to /book/5414/index.html. Anything else returns
        // null.
        if (paths.size() >= 2) {
            if (paths.get(0).equalsIgnoreCase("book")) {
                if (ToolUtil.isDigitsOnly(paths.get(1))) {
                    return SCHEME + "://" + HOST + "/book/" + paths.get(1) + "/index.html";
                }
            }
        }
        return null;
    }

    @Override
    public String getCoverUrl(String url, boolean list) {
        // https://hetubook.com/book/cover.pic/cover_5414.jpg
        String aid = getNovelIdImp(url);
        // The cover path is built from the id alone, so "5414" gives
        // /book/cover.pic/cover_5414.jpg on the main host.
        return SCHEME + "://" + HOST + "/book/cover.pic/cover_" + aid + ".jpg";
    }

    @Override
    protected String getIntroUrlImp(String novelurl) {
        // The intro page is read from the m. host, not from the index host used for chapters.
        return updateToNewURL(novelurl, SCHEME, M_HOST);
    }

    @Override
    protected void parseChapters(Document doc, String reqURL, NetResponse res,
                                 String novelname, List<Chapter> chapters,
                                 ChaptersLoadResult r) {

        Element b = doc.select("dl#dir").first();
        // A missing list counts as unexpected only when the page also yields no novel name.
        if (b == null) {
            r.unexpected = getNovelName(doc, res) == null;
        } else {
            Elements els = b.children();
            for (Element el : els) {
                Chapter chapter = new Chapter();
                chapter.name = el.text();
                // Children without a link are still added, with a name and no URL.
                Element c = el.select("a").first();
                if (c != null) {
                    chapter.url = c.absUrl("href");
                }
                chapters.add(chapter);
            }
        }
    }

    @Override
    protected String getContentUrlImp(String url, boolean get_content) {
        // Chapter content is fetched from the m. host.
        return updateHost(url, M_HOST);
    }

    @Override
    protected void cacheContent(String url, String chapter_url, NetResponse res,
                                boolean cache_imgs, boolean download, boolean checkFloors,
                                ContentCacheFile cacheFile, String folder, ContentLoadResult r) throws IOException {
        // The final request URL after any redirect is passed as url, and chapter_url serves as the
        // base for resolving links.
        cacheContentFromHtml(res.actualReqURL(), chapter_url, res.body(),
                cache_imgs, download, cacheFile, folder, r);
    }

    @Override
    protected void cacheContentFromHtml(String url, String chapter_url, String htmlString,
                                        boolean cache_imgs, boolean download,
                                        ContentCacheFile cacheFile, String folder, ContentLoadResult r) {
        Document doc = Jsoup.parse(htmlString, chapter_url);

        // <div id="message">　提示：讀取錯誤，請重新讀取！</div>
        Element e = doc.select("div#message").first();
        // A read-error notice sets err with the notice text, and nothing is cached.
        if (e != null && e.text().contains("讀取錯誤")) {
            r.err = true;
            r.errmsg = e.text();
        } else {
            // Falls back to dd#content when no div#content exists.
            Element b = doc.select("div#content").first();
            if (b == null) {
                b = doc.select("dd#content").first();
            }
            if (b != null) {
                b.select("div.chapter").remove();
                b.select("h2").remove();
                b.select("div[style]").removeAttr("style");
                b.select("p[style]").removeAttr("style");
                // Each p or div that holds an ins element is removed whole, not only the ins
                // itself.
                for (Element ins : b.select("p > ins")) {
                    ins.parent().remove();
                }
                for (Element ins : b.select("div > ins")) {
                    ins.parent().remove();
                }
                cleanHtml(b, true);
                handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);
                // cleanup for content
                Matcher m = Pattern.compile("\r|\n").matcher("");
                // CR and LF are stripped first, so the tag patterns below can match elements that
                // spanned several lines.
                m.reset(b.html()).find();
                // After newlines are stripped, elements whose text is the "和.圖.書" marker, or a
                // short run of letters, dots, slashes, colons and the listed full-width letters,
                // are dropped. Then every "div" tag becomes "p".
                cacheFile.content = m.replaceAll("")
                        .replaceAll("<[^>]+>和.圖.書</[^>]+>", "")
                        .replaceAll("<[^>]+>[/:a-zA-Z\\.•ｂｃｅｈｋｍｏｐｔｕｗ]+</[^>]+>", "")
                        .replaceAll("<(/?)div\\b", "<$1p");
            } else {
                r.unexpected = true;
            }
        }
    }

    @Override
    protected boolean hasExtractHtmlMethodImp() {
        return true;
    }

    @Override
    protected boolean usingHtmlExtractImp() {
        return true;
    }

}

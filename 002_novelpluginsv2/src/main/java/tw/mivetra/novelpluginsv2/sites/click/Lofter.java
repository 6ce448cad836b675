/*
 * Treats a single blog post as a one-chapter novel. No catalog is fetched: parseChapters returns
 * one entry for the requested URL, and cacheContent pulls the post body out of one of three
 * container layouts. The name and id both combine the post's last path segment with the blog
 * subdomain, which is the host with the ".lofter.com" suffix removed.
 */
package tw.mivetra.novelpluginsv2.sites.click;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.List;
import java.util.Set;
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
import tw.mivetra.novelpluginsv2.net.NetClient;
import tw.mivetra.novelpluginsv2.net.NetResponse;

public class Lofter extends ClickSite {

    public Lofter(Context ctxt, NetClient client) {
        super(ctxt, client);
    }

    @Override
    protected boolean web_encoding_big5() {
        return true;
    }

    @Override
    protected String getNovelHostImp() {
        // Leading-dot suffix that is removed from a host to get the blog subdomain: "abc" plus
        // this suffix gives "abc".
        return ".lofter.com";
    }

    @Override
    protected String getNovelSiteNameImp() {
        return "樂乎";
    }

    @Override
    protected void getNovelNameImp(Document doc, NetResponse res, boolean getChapters, GetNovelNameResult gnnr) {
        // The name is the full text of the post container, not a separate title, followed by
        // "_<last path segment>_<subdomain>".
        Element e = doc.select("div.post > div.box").first();
        if ( e == null ) {
            e = doc.select("div.main > div.content").first();
        }
        if ( e == null ) {
            e = doc.select("div > h2").first();
        }

        if ( e != null ) {
            final Uri uri = Uri.parse(res.actualReqURL());
            final String host = uri.getHost().replace(getNovelHostImp(), "");
            final String path = uri.getLastPathSegment();
            gnnr.name = e.text() + "_" + path + "_" + host;
        }
    }

    @Override
    public String getNovelURLImp(String novelurl) {
        final Uri uri = Uri.parse(novelurl);
        final List<String> paths = uri.getPathSegments();
        // Only /post/<something> URLs are accepted, and they are returned unchanged; anything else
        // gives null.
        if ( paths.size() < 2 || !paths.get(0).equalsIgnoreCase("post") ) {
            return null;
        }
        return novelurl;
    }

    @Override
    protected NetResponse getChaptersResp(String url, String useragent) throws IOException {
        // No request is made for the catalog; an empty NetResponse stands in for the response, and
        // no Jsoup document is built for it.
        return new NetResponse(null);
    }

    @Override
    protected boolean createJsoupDocForParseChapters(String url) {
        return false;
    }

    @Override
    protected void parseChapters(Document doc, String reqURL, NetResponse res, String novelname, List<Chapter> chapters, ChaptersLoadResult r) {
        Chapter chapter = new Chapter();
        chapter.name = "第 1 頁";
        // The single chapter points at the requested URL itself and is labelled as page 1.
        chapter.url = reqURL;
        chapters.add(chapter);
        return;
    }

    @Override
    protected void cacheContent(String url, String chapter_url, NetResponse res, boolean cache_imgs, boolean download, boolean checkFloors, ContentCacheFile cacheFile, String folder, ContentLoadResult r) throws IOException {
        Document doc = Jsoup.parse(res.body(), res.actualReqURL());

        Element b = doc.select("div.post > div.box").first();
        if ( b == null ) {
            b = doc.select("div.main > div.content").first();
        }
        if ( b == null ) {
            b = doc.select("div.txtcont").first();
        }

        if ( b == null ) {
            r.unexpected = true;
            return;
        }

        Pattern p = Pattern.compile("\r|\n");
        Matcher m = p.matcher("");

        // unwrap inner divs not sharing the container's last class
        Set<String> classnames = b.classNames();
        // Skipped when the container has no class. Otherwise the last class in the set's iteration
        // order is kept: descendant divs without it are unwrapped, which keeps their children. The
        // container has that class, so it is never unwrapped itself.
        if ( classnames.size() > 0 ) {
            String[] cs = classnames.toArray(new String[classnames.size()]);
            b.select("div:not(." + cs[cs.length - 1] + ")").unwrap();
        }

        cleanHtml(b, true);

        handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);

        m.reset(b.html()).find();
        // CR/LF characters are stripped, and each "<p><br></p>" is collapsed to "<br/>".
        String tmp_str = m.replaceAll("").replaceAll(
                "<p><br></p>", "<br/>"
        );
        cacheFile.content = tmp_str;

        return;
    }


    @Override
    public String getNovelIdImp(String url) {
        final Uri uri = Uri.parse(url);
        final String aid = uri.getLastPathSegment();
        final String host = uri.getHost().replace(getNovelHostImp(), "");
        // The id has the form "<subdomain>_<last path segment>", for example "abc_xyz" for a post
        // whose last segment is "xyz" on the blog "abc".
        return host+"_"+aid;
    }

    @Override
    public String getEncoding() {
        return "utf8";
    }

    @Override
    protected String useragentImp() {
        return desktop_useragent();
    }
}

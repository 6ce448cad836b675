package tw.mivetra.novelpluginsv2.sites.click;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import tw.mivetra.novelpluginsv2.dao.Chapter;
import tw.mivetra.novelpluginsv2.dao.ChaptersLoadResult;
import tw.mivetra.novelpluginsv2.dao.ContentCacheFile;
import tw.mivetra.novelpluginsv2.dao.ContentLoadResult;
import tw.mivetra.novelpluginsv2.dao.GetNovelNameResult;
import tw.mivetra.novelpluginsv2.net.NetClient;
import tw.mivetra.novelpluginsv2.net.NetResponse;

public class Feiwen123 extends ClickSite {

    private static final String SCHEME = "https";
    private static final String HOST = "www.feiwen123.com";

    public Feiwen123(Context context, NetClient client) {
        super(context, client);
    }

    @Override
    protected String getNovelHostImp() {
        return HOST;
    }

    @Override
    protected String getNovelSiteNameImp() {
        return "廢文網";
    }

    @Override
    public String getEncoding() {
        return "utf8";
    }

    @Override
    public String getNovelIdImp(String url) {
        // For a normalized book URL the last path segment is the numeric book id.
        return Uri.parse(url).getLastPathSegment();
    }

    @Override
    protected String getTestURL() {
        return updateToNewURL("https://www.feiwen123.com/book/10321929601095/", SCHEME, HOST);
    }

    @Override
    protected String useragentImp() {
        return desktop_useragent();
    }

    @Override
    protected void getNovelNameImp(Document doc, NetResponse res, boolean getChapters, GetNovelNameResult gnnr) {
        // <div class="CGsectionTwo-right"><p class="title">祸水妖妃</p>
        Element e = doc.select("div > p.title").first();
        if (e != null) {
            gnnr.name = e.text();
        }
    }

    @Override
    public String getNovelURLImp(String novelurl) {
        // https://www.feiwen123.com/book/11309782982523/
        Uri uri = Uri.parse(novelurl);

        List<String> paths = uri.getPathSegments();
        // Only /book/<x>/... URLs are accepted, and the first digit run in the second segment
        // becomes the id, so "/book/123abc/" gives "/book/123/". Anything else returns null.
        if (paths.size() >= 2) {
            if (paths.get(0).equalsIgnoreCase("book")) {
                Pattern p = Pattern.compile("\\d+");
                Matcher m = p.matcher(paths.get(1));
                if (m.find()) {
                    return SCHEME + "://" + HOST + "/book/" + m.group() + "/";
                }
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
        return novelurl;
    }

    @Override
    protected String getChaptersUrlImp(String url) {
        // Relies on the trailing slash that getNovelURLImp always adds, so ".../book/123/" becomes
        // ".../book/123/catalog/".
        return url + "catalog/";
    }

    @Override
    protected void parseChapters(Document doc, String reqURL, NetResponse res,
                                 String novelname, List<Chapter> chapters, ChaptersLoadResult r) {
        // the catalog is split into pages; read the page count
        Element b = doc.select("div.BCsectionTwo-bottom > p.CGsectionTwo-right-bottom-detail").first();
        if (b != null) {
            // Group 1 is the total N in a "第 x / N 页" label. With N = 3 the entries point to
            // catalog/, catalog/2.html and catalog/3.html. If the label is missing or does not
            // match, nothing is added.
            Pattern p = Pattern.compile("第\\s*\\d+\\s*/\\s*(\\d+)\\s*页");
            Matcher m = p.matcher(b.text());
            if (m.find()) {
                // reqURL is a catalog URL with segments book, id, catalog, so index 1 is the book
                // id.
                String aid = Uri.parse(reqURL).getPathSegments().get(1);
                int page = Integer.parseInt(m.group(1));
                for (int i = 1; i <= page; i++) {
                    Chapter chapter = new Chapter();
                    chapter.name = "第 " + i + " 頁";
                    // Each catalog page is a group whose own chapters come from
                    // parseChildChapters.
                    chapter.isGroup = true;
                    if (i == 1) {
                        chapter.url = SCHEME + "://" + HOST + "/book/" + aid + "/catalog/";
                    } else {
                        chapter.url = SCHEME + "://" + HOST + "/book/" + aid + "/catalog/" + i + ".html";
                    }
                    chapters.add(chapter);
                }
            }
        }
    }

    @Override
    protected void parseChildChapters(Document doc, String reqURL, NetResponse res, List<Chapter> chapters, ChaptersLoadResult r) {
        // <li class="BCsectionTwo-top-chapter">
        // <a
        // href="https://www.feiwen123.com/book/13617629081312/20"
        // class="BCsectionTwo-top-chapter-title textOverflow02" target="_blank"
        // title="第19章 贵客天降(1)">第19章 贵客天降(1)</a>
        Elements els = doc.select("li.BCsectionTwo-top-chapter > a");
        if (!els.isEmpty()) {
            for (Element el : els) {
                Chapter chapter = new Chapter();
                chapter.name = el.text();
                chapter.url = el.absUrl("href");
                // Links found on a catalog page are marked as children of that page's group entry.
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
    protected void cacheContent(String url, String chapter_url,
                                NetResponse res, boolean cache_imgs, boolean download, boolean checkFloors,
                                ContentCacheFile cacheFile, String folder, ContentLoadResult r) throws IOException {
        // The pattern finds a .html(d("<ciphertext>", "<seed>")); call, where group 1 is the
        // Base64 ciphertext and group 2 the seed. If the call is missing or decryption fails, only
        // r.unexpected is set.
        Pattern p = Pattern.compile("\\.html\\(d\\(\"([^\"]+)\",\\s*\"([^\"]+)\"\\)\\);");
        Matcher m = p.matcher(res.body());
        if (m.find()) {
            String en = m.group(1);
            // BigInteger hex drops leading zeros. For a 31-digit digest, 32 zeros plus 31 digits
            // make 63 chars, and substring(31) keeps the last 32.
            String smd5 = getMD5(m.group(2));
            // left-pad the hex digest with zeros to 32 chars
            String md5 = ("00000000000000000000000000000000" + smd5).substring(smd5.length());
            // The 32 hex characters split into a 16-char IV and a 16-char key. Each is 16 bytes as
            // ASCII, which selects AES-128.
            String iv = md5.substring(0, 16);
            String key = md5.substring(16);
            String de = desEncrypt(en, key, iv);
            if (de != null) {
                // The decrypted text is parsed as HTML, and only its body element is cleaned and
                // cached.
                Element b = Jsoup.parse(de, res.actualReqURL()).select("body").first();
                cleanHtml(b, false);
                handleImages(b, chapter_url, cache_imgs, download, folder, cacheFile, true);
                p = Pattern.compile("\r|\n");
                m = p.matcher("");
                m.reset(b.html()).find();
                cacheFile.content = m.replaceAll("");
            } else {
                r.unexpected = true;
            }
        } else {
            r.unexpected = true;
        }
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns unsigned lowercase hex
     * without leading zeros. On NoSuchAlgorithmException it returns an empty string.
     */
    private String getMD5(String str) {
        String s = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            s = new BigInteger(1, md.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {

        }
        return s;
    }

    /**
     * Decodes the Base64 data, decrypts it with AES in CBC mode without padding, and reads the
     * output as UTF-8. Any exception, such as bad Base64 or a ciphertext whose length is not a
     * multiple of 16 bytes, yields null.
     */
    private String desEncrypt(String data, String key, String iv) {
        String s = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

            byte[] encrypted1 = Base64.decode(data, Base64.DEFAULT);

            SecretKeySpec keyspec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
            IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes());

            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
            s = new String(cipher.doFinal(encrypted1), StandardCharsets.UTF_8);
        } catch (Exception e) {
        }
        return s;
    }

    @Override
    protected boolean canDownloadImp(String url) {
        return true;
    }

}

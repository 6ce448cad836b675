package stubs.siteserver;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubs.siteserver.Catalogue.esc;

/**
 * Stand-in for the site www.xbiquge.la / m.xbiquge.la (plug-in class sites.Xbiqugela, a plain
 * AbsBasicSite): category lists /wapsort/CAT_PAGE.html, novels /10/1048N/, chapters
 * /10/1048N/C.html, search POST /modules/article/waps.php (searchkey, title or author), covers
 * /files/article/image/10/1048N/1048Ns.jpg.
 */
public class XbiqugeLaSite implements StandInSite {

    private static final String WWW = "https://www.xbiquge.la";
    private static final String M = "https://m.xbiquge.la";
    private static final Pattern LIST = Pattern.compile("/wapsort/(\\d+)_(\\d+)\\.html");
    private static final Pattern NOVEL = Pattern.compile("/10/1048(\\d)/");
    private static final Pattern CHAPTER = Pattern.compile("/10/1048(\\d)/(\\d+)\\.html");
    private static final Pattern COVER = Pattern.compile("/files/article/image/10/1048(\\d)/1048\\1s\\.jpg");

    @Override
    public boolean serves(String host) {
        return host.equals("www.xbiquge.la") || host.equals("m.xbiquge.la");
    }

    static String novelUrl(Catalogue.Novel n) {
        return WWW + "/10/1048" + n.idx + "/";
    }

    @Override
    public String page(String host, String method, String path, Map<String, String> params) {
        Matcher m;
        if (path.equals("/modules/article/waps.php") && method.equals("POST")) {
            return search(params.get("searchkey"));
        }
        if ((m = LIST.matcher(path)).matches()) {
            return list(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        }
        if ((m = NOVEL.matcher(path)).matches()) {
            Catalogue.Novel n = Catalogue.novel(Integer.parseInt(m.group(1)));
            return n == null ? null : novel(n);
        }
        if ((m = CHAPTER.matcher(path)).matches()) {
            Catalogue.Novel n = Catalogue.novel(Integer.parseInt(m.group(1)));
            int c = Integer.parseInt(m.group(2));
            return n == null || c < 1 || c > n.chapterCount() ? null : chapter(n, c);
        }
        return null;
    }

    @Override
    public byte[] file(String host, String path) {
        Matcher m = COVER.matcher(path);
        Catalogue.Novel n = m.matches() ? Catalogue.novel(Integer.parseInt(m.group(1))) : null;
        return n == null ? null : n.cover();
    }

    private String list(int cat, int page) {
        if (cat < 1 || cat > Catalogue.CATEGORIES.length) {
            return null;
        }
        List<Catalogue.Novel> all = Catalogue.inCategory(cat);
        StringBuilder sb = new StringBuilder("<html><body><div class=\"cover\">");
        for (Catalogue.Novel n : Catalogue.page(all, page)) {
            sb.append("<p class=\"line\">[").append(esc(Catalogue.CATEGORIES[n.category - 1])).append("]<a href=\"")
                    .append(novelUrl(n)).append("\">").append(esc(n.name)).append("</a>/").append(esc(n.author)).append("</p>");
        }
        sb.append("</div><div class=\"page\">");
        if (Catalogue.hasPage(all, page + 1)) {
            sb.append("<a href=\"").append(M).append("/wapsort/").append(cat).append('_').append(page + 1).append(".html\">下页</a>");
        }
        return sb.append("</div></body></html>").toString();
    }

    private String search(String key) {
        StringBuilder sb = new StringBuilder("<html><body><div class=\"read_book\">");
        for (Catalogue.Novel n : Catalogue.search(key, true, true)) {
            sb.append("<div class=\"block\"><div class=\"block_img\"><a href=\"").append(novelUrl(n))
                    .append("\"><img src=\"/files/article/image/10/1048").append(n.idx).append("/1048").append(n.idx)
                    .append("s.jpg\"></a></div><h2><a href=\"").append(novelUrl(n)).append("\">").append(esc(n.name))
                    .append("</a></h2><p>分类：").append(esc(Catalogue.CATEGORIES[n.category - 1]))
                    .append("</p><p>作者：").append(esc(n.author)).append("</p><p>最新章节：")
                    .append(esc(n.chapterName(n.chapterCount()))).append("</p></div>");
        }
        return sb.append("</div></body></html>").toString();
    }

    private String novel(Catalogue.Novel n) {
        StringBuilder sb = new StringBuilder("<html><body><div class=\"box_con\"><div id=\"info\"><h1>")
                .append(esc(n.name)).append("</h1><p>作者：").append(esc(n.author)).append("</p></div></div>")
                .append("<div class=\"box_con\"><div id=\"list\"><dl><dt>《").append(esc(n.name)).append("》正文</dt>");
        for (int c = 1; c <= n.chapterCount(); c++) {
            sb.append("<dd><a href=\"/10/1048").append(n.idx).append('/').append(c).append(".html\">")
                    .append(esc(n.chapterName(c))).append("</a></dd>");
        }
        return sb.append("</dl></div></div></body></html>").toString();
    }

    private String chapter(Catalogue.Novel n, int c) {
        StringBuilder sb = new StringBuilder("<html><body><div class=\"bookname\"><h1>").append(esc(n.chapterName(c)))
                .append("</h1></div><div id=\"content\">");
        for (String p : n.paragraphs(c)) {
            sb.append("&nbsp;&nbsp;&nbsp;&nbsp;").append(esc(p)).append("<br/><br/>");
        }
        sb.append("<p>本站广告</p>");
        return sb.append("</div></body></html>").toString();
    }
}

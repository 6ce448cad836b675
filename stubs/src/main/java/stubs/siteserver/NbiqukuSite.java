package stubs.siteserver;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubs.siteserver.Catalogue.esc;

/**
 * Stand-in for the site www.nbiquku.com (plug-in class sites.paged.Nbiquku, a PagedSite):
 * category lists /fenlei/CAT_PAGE/, search /ar.php?keyWord=K&amp;page=P (title or author), novels
 * /49311N/, chapters /49311N/C.html in two pages (C_2.html).
 */
public class NbiqukuSite implements StandInSite {

    private static final Pattern LIST = Pattern.compile("/fenlei/(\\d+)_(\\d+)/");
    private static final Pattern NOVEL = Pattern.compile("/49311(\\d)/");
    private static final Pattern CHAPTER = Pattern.compile("/49311(\\d)/(\\d+)(_2)?\\.html");

    @Override
    public boolean serves(String host) {
        return host.equals("www.nbiquku.com");
    }

    @Override
    public String page(String host, String method, String path, Map<String, String> params) {
        Matcher m;
        if (path.equals("/ar.php")) {
            String p = params.get("page");
            return search(params.get("keyWord"), p == null ? 1 : Integer.parseInt(p));
        }
        if ((m = LIST.matcher(path)).matches()) {
            int cat = Integer.parseInt(m.group(1));
            if (cat < 1 || cat > Catalogue.CATEGORIES.length) {
                return null;
            }
            int page = Integer.parseInt(m.group(2));
            List<Catalogue.Novel> all = Catalogue.inCategory(cat);
            String next = Catalogue.hasPage(all, page + 1) ? "/fenlei/" + cat + "_" + (page + 1) + "/" : null;
            return "<html><body>" + rows(Catalogue.page(all, page), false) + pagination(next) + "</body></html>";
        }
        if ((m = NOVEL.matcher(path)).matches()) {
            Catalogue.Novel n = Catalogue.novel(Integer.parseInt(m.group(1)));
            return n == null ? null : novel(n);
        }
        if ((m = CHAPTER.matcher(path)).matches()) {
            Catalogue.Novel n = Catalogue.novel(Integer.parseInt(m.group(1)));
            int c = Integer.parseInt(m.group(2));
            return n == null || c < 1 || c > n.chapterCount() ? null : chapter(n, c, m.group(3) != null);
        }
        return null;
    }

    private static String url(Catalogue.Novel n) {
        return "/49311" + n.idx + "/";
    }

    private String rows(List<Catalogue.Novel> novels, boolean header) {
        StringBuilder sb = new StringBuilder("<ul class=\"txt-list\">");
        if (header) {
            sb.append("<li><span class=\"s1\">类别</span><span class=\"s2\">书名</span><span class=\"s3\">最新章节</span>")
                    .append("<span class=\"s4\">作者</span><span class=\"s5\">更新</span></li>");
        }
        for (Catalogue.Novel n : novels) {
            sb.append("<li><span class=\"s1\">[").append(esc(Catalogue.CATEGORIES[n.category - 1]))
                    .append("]</span><span class=\"s2\"><a href=\"").append(url(n)).append("\">").append(esc(n.name))
                    .append("</a></span><span class=\"s3\">").append(esc(n.chapterName(n.chapterCount())))
                    .append("</span><span class=\"s4\">").append(esc(n.author))
                    .append("</span><span class=\"s5\">2024-0").append(n.idx).append("-01</span></li>");
        }
        return sb.append("</ul>").toString();
    }

    private static String pagination(String next) {
        return "<ul class=\"pagination\">" + (next == null ? "" : "<li><a href=\"" + next + "\">下一页</a></li>") + "</ul>";
    }

    private String search(String key, int page) {
        List<Catalogue.Novel> all = Catalogue.search(key, true, true);
        String next = null;
        if (Catalogue.hasPage(all, page + 1)) {
            next = "/ar.php?keyWord=" + java.net.URLEncoder.encode(key, java.nio.charset.StandardCharsets.UTF_8) + "&page=" + (page + 1);
        }
        return "<html><body>" + rows(Catalogue.page(all, page), true) + pagination(next) + "</body></html>";
    }

    private String novel(Catalogue.Novel n) {
        StringBuilder sb = new StringBuilder("<html><body><div class=\"top\"><h1>").append(esc(n.name))
                .append("</h1><p>作者：").append(esc(n.author)).append("</p></div>");
        // the latest chapters first, then the full list (the one the plug-in reads)
        sb.append("<div class=\"section-box\"><ul class=\"section-list\"><li class=\"book-item\"><a href=\"")
                .append(url(n)).append(n.chapterCount()).append(".html\">").append(esc(n.chapterName(n.chapterCount())))
                .append("</a></li></ul></div><div class=\"section-box\"><ul class=\"section-list\">");
        for (int c = 1; c <= n.chapterCount(); c++) {
            sb.append("<li class=\"book-item\"><a href=\"").append(url(n)).append(c).append(".html\">")
                    .append(esc(n.chapterName(c))).append("</a></li>");
        }
        return sb.append("</ul></div></body></html>").toString();
    }

    private String chapter(Catalogue.Novel n, int c, boolean second) {
        String[] ps = n.paragraphs(c);
        StringBuilder sb = new StringBuilder("<html><body><h1>").append(esc(n.chapterName(c))).append("</h1><div class=\"content\">");
        for (int i = second ? 2 : 0; i < (second ? ps.length : 2); i++) {
            sb.append("<p>").append(esc(ps[i])).append("</p>");
        }
        sb.append("<div class=\"posterror\">章节报错</div></div><div class=\"section-opt\">");
        if (second) {
            sb.append("<a href=\"").append(url(n)).append(c).append(".html\">上一页</a>");
        } else {
            sb.append("<a href=\"").append(url(n)).append(c).append("_2.html\">下一页</a>");
        }
        return sb.append("</div></body></html>").toString();
    }
}

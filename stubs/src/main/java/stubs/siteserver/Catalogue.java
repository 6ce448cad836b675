package stubs.siteserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the content of the novel sites: a small catalogue of made-up novels (Simplified
 * Chinese), each with a few chapters, that every stand-in site serves in its own page structure.
 */
public final class Catalogue {

    /** Novels on one page of a category list or of search results. */
    public static final int PAGE_SIZE = 2;

    public static final String[] CATEGORIES = {"玄幻", "都市"};

    public static final class Novel {
        public final int idx;
        public final String name;
        public final String author;
        public final int category;
        public final String intro;

        Novel(int idx, String name, String author, int category) {
            this.idx = idx;
            this.name = name;
            this.author = author;
            this.category = category;
            this.intro = name + "的简介：" + author + "写的" + CATEGORIES[category - 1] + "小说。";
        }

        public int chapterCount() {
            return 4;
        }

        public String chapterName(int c) {
            return "第" + "一二三四五六七八九十".charAt(c - 1) + "章 " + (c == 1 ? "开始" : "后来的事" + c);
        }

        /** The paragraphs of a chapter (Simplified Chinese). */
        public String[] paragraphs(int c) {
            return new String[]{
                    name + " " + chapterName(c) + "。",
                    "这里发现了一本书籍，他的头发很长。",
                    "后来他们说话，一直说到第" + c + "天。",
                    "作者：" + author + "。"
            };
        }
    }

    public static final List<Novel> NOVELS = new ArrayList<>();

    static {
        NOVELS.add(new Novel(1, "青云剑仙", "李白云", 1));
        NOVELS.add(new Novel(2, "山海长歌", "王小明", 1));
        NOVELS.add(new Novel(3, "龙城旧梦", "李白云", 1));
        NOVELS.add(new Novel(4, "都市奇缘", "张晓风", 2));
        NOVELS.add(new Novel(5, "书院春秋", "陈一鸣", 2));
        NOVELS.add(new Novel(6, "海上明月", "赵云飞", 2));
    }

    private Catalogue() {
    }

    public static Novel novel(int idx) {
        return idx >= 1 && idx <= NOVELS.size() ? NOVELS.get(idx - 1) : null;
    }

    public static List<Novel> inCategory(int cat) {
        List<Novel> l = new ArrayList<>();
        for (Novel n : NOVELS) {
            if (n.category == cat) {
                l.add(n);
            }
        }
        return l;
    }

    /** Novels whose title (byTitle) and/or author contains the keyword. */
    public static List<Novel> search(String keyword, boolean byTitle, boolean byAuthor) {
        List<Novel> l = new ArrayList<>();
        String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        if (k.isEmpty()) {
            return l;
        }
        for (Novel n : NOVELS) {
            if ((byTitle && n.name.contains(k)) || (byAuthor && n.author.contains(k))) {
                l.add(n);
            }
        }
        return l;
    }

    /** One page (1-based) of a list, or an empty list past the end. */
    public static <T> List<T> page(List<T> all, int page) {
        int from = (page - 1) * PAGE_SIZE;
        if (page < 1 || from >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
    }

    public static boolean hasPage(List<?> all, int page) {
        return page >= 1 && (page - 1) * PAGE_SIZE < all.size();
    }

    public static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }
}

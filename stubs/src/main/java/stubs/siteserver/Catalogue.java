package stubs.siteserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Stand-in for the content of the novel sites: a small catalogue of made-up novels (Simplified
 * Chinese), each with a few chapters, that every stand-in site serves in its own page structure.
 * A test or run adds a chapter with addChapter (a site update) and undoes it with reset.
 */
public final class Catalogue {

    /**
     * Novels on one page of a category list or of search results: with its footer row, more than
     * the four rows below which the app's lists never ask for the next page.
     */
    public static final int PAGE_SIZE = 4;

    public static final String[] CATEGORIES = {"玄幻", "都市"};

    public static final class Novel {
        public final int idx;
        public final String name;
        public final String author;
        public final int category;
        public final String intro;
        private volatile int chapters = 4;

        Novel(int idx, String name, String author, int category) {
            this.idx = idx;
            this.name = name;
            this.author = author;
            this.category = category;
            this.intro = name + "的简介：" + author + "写的" + CATEGORIES[category - 1] + "小说。";
        }

        public int chapterCount() {
            return chapters;
        }

        public String chapterName(int c) {
            return "第" + (c <= 10 ? String.valueOf("一二三四五六七八九十".charAt(c - 1)) : String.valueOf(c)) + "章 "
                    + (c == 1 ? "开始" : "后来的事" + c);
        }

        /** The whole novel as a plain text (UTF-8): the name, then each chapter's name and paragraphs. */
        public byte[] txt() {
            StringBuilder sb = new StringBuilder(name).append("\r\n作者：").append(author).append("\r\n\r\n");
            for (int c = 1; c <= chapterCount(); c++) {
                sb.append(chapterName(c)).append("\r\n\r\n");
                for (String p : paragraphs(c)) {
                    sb.append("　　").append(p).append("\r\n");
                }
                sb.append("\r\n");
            }
            return sb.toString().getBytes(StandardCharsets.UTF_8);
        }

        /** The cover: a solid block in a colour of its own (JPEG, 120x160). */
        public byte[] cover() {
            BufferedImage img = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.getHSBColor(idx / 7f, 0.5f, 0.8f));
            g.fillRect(0, 0, 120, 160);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "jpg", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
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
        NOVELS.add(new Novel(7, "星河问道", "周若水", 1));
        NOVELS.add(new Novel(8, "碧落黄泉", "吴天行", 1));
    }

    private Catalogue() {
    }

    /** Adds a chapter to the novel (as a site does when the author posts one); returns its number. */
    public static int addChapter(int idx) {
        Novel n = novel(idx);
        return ++n.chapters;
    }

    /** Back to four chapters a novel. */
    public static void reset() {
        for (Novel n : NOVELS) {
            n.chapters = 4;
        }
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

/*
 * Unpacks EPUB archives into per-book folders under the cache's "epub" folder, then reads them
 * from there. It finds a cover image, builds an EPubChapter list from an NCX navMap or an EPUB 3
 * nav element, and resolves chapter paths inside a book's folder. Every lookup rebuilds the same
 * path, cache/epub/<epub file name>. So exportEpub must run before parseToc, getCoverImage or
 * getExtractedFile can find anything, and two books with the same file name share one folder.
 */
package tw.mivetra.easyreader.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import tw.mivetra.chineseutils.LangUtils;
import tw.mivetra.easyreader.dao.EPubChapter;
import tw.mivetra.easyreader.dao.FileObj;

public abstract class EPubUtils {

	private static final int TOP_LEVEL = 0;
	private static final int SUB_LEVEL = 1;

	/**
	 * Deletes the files inside the directory tree; directories themselves are kept.
	 * @param fileOrDirectory
	 */
	private static void deleteRecursively(File fileOrDirectory) {
		if (!fileOrDirectory.exists())
			return;

		File[] files = fileOrDirectory.listFiles();
		if (files != null && files.length > 0) {
			for (File child : files) {
				if (child.isDirectory())
					deleteRecursively(child);
				else
					child.delete();
			}
		}
	}

	/**
	 * Creates the folder when missing. Returns null when there is no cache path or mkdirs fails.
	 */
	public static String getEpubCacheDirectory(Context context) {
		String ret = null;

		String path = IOUtils.getCachePath(context);
		if (path != null) {
			File epub = new File(path, "epub");
			if (epub.exists() || epub.mkdirs()) {
				ret = epub.getAbsolutePath();
			}
		}

		return ret;
	}

	public static File getEpubExtractDirectory(Context c, File epub) {
		File ret = null;
		String path = getEpubCacheDirectory(c);
		if (path != null) {
			ret = new File(path, epub.getName());
		}
		return ret;
	}

	/**
	 * sub is the EPUB path, and only its file name is used. Returns null when rpath resolves
	 * outside that book's folder, for example "../../x", or when the file does not exist.
	 */
	public static File getExtractedFile(Context c, String sub, String rpath) {
		File ret = null;

		String path = getEpubCacheDirectory(c);
		if (path != null) {
			File epub = new File(sub);
			File extract_dir = new File(path, epub.getName());
			ret = new File(extract_dir, rpath);

			if (!isInsideDirectory(extract_dir, ret) || !ret.exists()) {
				ret = null;
			}
		}

		return ret;
	}

	private static boolean isInsideDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			// Appending the separator stops a sibling such as ".../book.epub2" from passing as
			// inside ".../book.epub".
			return target.equals(base) || target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Uses the first '#'. "Text/p01.xhtml#s2" gives "s2", and a path without '#' gives null.
	 */
	public static String getFragment(String path) {
		String ret = null;

		int i = path.indexOf("#");
		if (i >= 0) {
			ret = path.substring(i + 1);
		}
		return ret;
	}

	public static String stripFragment(String path) {
		// Keeps only the text before the first '#'. "Text/p01.xhtml#s2" gives "Text/p01.xhtml",
		// and a path without '#' is returned unchanged.
		String ret = path;
		int i = path.indexOf("#");
		if (i >= 0) {
			ret = path.substring(0, i);
		}
		return ret;
	}

	public static File getCoverImage(Context c, File epub) {
		File ret = null;

		File extract_dir = getEpubExtractDirectory(c, epub);
		if (extract_dir != null) {
			ret = findCoverFile(extract_dir);
		}
		return ret;
	}

	private static boolean isCoverOrContentDirectory(File file) {
		// The filter keeps files whose lower-cased name starts with "cover", and folders named
		// OEBPS or Images in any case. findCoverFile descends only into those folders.
		return (file.isFile() && file
				.getName()
				.toLowerCase(Locale.US)
				.startsWith("cover")) || (file.isDirectory() && (file
				.getName().equalsIgnoreCase("OEBPS") || file.getName()
				.equalsIgnoreCase("Images")));
	}

	/**
	 * Depth-first search that returns the first match in listFiles order. That order is not
	 * defined, so with several cover files the one picked can differ between devices.
	 */
	private static File findCoverFile(File fileOrDirectory) {
		File ret = null;

		File[] files = fileOrDirectory.listFiles(EPubUtils::isCoverOrContentDirectory);

		if (files != null && files.length > 0) {
			for (File child : files) {
				if (child.isFile()) {
					String name = child.getName().toLowerCase(Locale.US);
					if (name.startsWith("cover")) {
						ret = child;
						break;
					}
				} else {
					ret = findCoverFile(child);
					if (ret != null) {
						break;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * EPubファイルを解凍する
	 * @param epub
	 * @param override
	 */
	public static void exportEpub(Context c, File epub, boolean override) throws ZipException {
		String path = getEpubCacheDirectory(c);
		if (path == null) {
			return;
		}

		File extract_dir = new File(path, epub.getName());
		FileObj f = new FileObj(c, epub);

		// On Q and later, a file outside internal storage is first copied to "<name>.bak" in the
		// cache and extracted from there. An existing copy is reused as it is, even if the source
		// file has since changed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !f.isInternal()) {
			File backup = new File(path, epub.getName() + ".bak");
			if (!backup.exists()) {
				f.copyTo(backup);
			}

			epub = backup;
		}

		// Removes old files before extracting again; folders are left in place.
		if (override && extract_dir.exists()) {
			deleteRecursively(extract_dir);
		}

		ZipFile zip = new ZipFile(epub);
		zip.extractAll(extract_dir.getAbsolutePath());
	}

	/**
	 * tocファイルをパースしてChapter一覧を返す
	 * @param c
	 * @param toc
	 * @param epub
	 * @return
	 */
	public static List parseToc(Context c, String toc, File epub) throws IOException, XmlPullParserException {
		List ret = new ArrayList();

		File extract_dir = getEpubExtractDirectory(c, epub);
		if (extract_dir == null || !extract_dir.exists()) {
			return ret;
		}

		File toc_file = findTocFile(toc, extract_dir);
		if (toc_file == null || !toc_file.exists()) {
			return ret;
		}

		// relative is the table-of-contents folder inside the book folder, with a trailing slash.
		// For example, extract dir /c/epub/b.epub and toc /c/epub/b.epub/OEBPS/toc.ncx give
		// "OEBPS/", and a toc at the root gives "". Each chapter path is relative plus the entry's
		// own path.
		String toc_parent = toc_file.getParentFile().getAbsolutePath();
		String relative = toc_parent.substring(extract_dir.getAbsolutePath()
				.length());
		if (relative.startsWith("/")) {
			relative = relative.substring(1);
		}

		if (relative.length() > 0 && !relative.endsWith("/")) {
			relative += "/";
		}

		FileInputStream in = null;
		try {
			in = new FileInputStream(toc_file);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(in, null);
			int eventType = xpp.getEventType();

			String title = null;
			String rpath = null;
			int level = TOP_LEVEL;

			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {
				case XmlPullParser.START_DOCUMENT: {
					break;
				}
				case XmlPullParser.START_TAG: {
					String tag_name = xpp.getName();

					// A pending title and path are emitted both when a navPoint opens and when it
					// closes. In a flat list each entry is emitted at its end tag with level 0. An
					// entry that has children is emitted when its first child opens, with the
					// raised level.
					if (tag_name.equalsIgnoreCase("navPoint")) {
						level++;
						addChapter(c, ret, relative, title, rpath, level);
						title = null;
						rpath = null;
					} else if (tag_name.equalsIgnoreCase("navLabel")) {
						// Skips forward to the first <text> start tag; nextText then reads its
						// content as the title.
						searchTag: do {
							eventType = xpp.next();
							switch (eventType) {
							case XmlPullParser.START_TAG:
								tag_name = xpp.getName();
								if (tag_name.equalsIgnoreCase("text")) {
									break searchTag;
								}
								break;
							}
						} while (eventType != XmlPullParser.END_DOCUMENT);

						title = xpp.nextText();
					} else if (tag_name.equalsIgnoreCase("content")) {
						// Uses the value of the element's first attribute as the chapter path.
						rpath = xpp.getAttributeValue(0);
					} else if (tag_name.equalsIgnoreCase("nav")) {
						// parseNavElement consumes events up to the end of the document, so
						// nothing after the nav element is seen by this loop.
						parseNavElement(c, ret, relative, xpp);
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					String tag_name = xpp.getName();
					if (tag_name.equalsIgnoreCase("navPoint")) {
						level--;
						addChapter(c, ret, relative, title, rpath, level);
						title = null;
						rpath = null;
					} else if (tag_name.equalsIgnoreCase("navMap")) {
						return ret;
					}
					break;
				}
				}
				eventType = xpp.next();
			}
		} finally {
			IOUtils.closeQuietly(in);
		}

		return ret;

		/*
		 * <navMap> <navPoint playOrder="2" id="p01"> <navLabel>
		 * <text>序</text> </navLabel> <content src="Text/p01.xhtml"/> </navPoint>
		 * ... </navMap>
		 */
	}

	private static void parseNavElement(Context c, List list, String relative,
			XmlPullParser xpp) throws IOException, XmlPullParserException {
		// Each <a> records its href, and the last text event before </a> becomes the title. At
		// </a> an entry is added. An href that starts with '#' is skipped, one containing '#'
		// later becomes SUB_LEVEL, and any other becomes TOP_LEVEL. For example, "ch1.xhtml#s2" is
		// added as a sub-level entry.
		int eventType = xpp.next();
		String content = null;
		String title = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG: {
				String tag_name = xpp.getName();
				if (tag_name.equalsIgnoreCase("a")) {
					content = xpp.getAttributeValue(null, "href");
				}
				break;
			}
			case XmlPullParser.TEXT: {
				title = xpp.getText();
				break;
			}
			case XmlPullParser.END_TAG: {
				String tag_name = xpp.getName();
				if (tag_name.equalsIgnoreCase("a")) {
					if (content != null && !content.startsWith("#")) {
						int i = content.indexOf('#');
						if (i >= 0) {
							addChapter(c, list, relative, title, content, SUB_LEVEL);
						} else {
							addChapter(c, list, relative, title, content, TOP_LEVEL);
						}
					}

					title = null;
					content = null;
				}
				break;
			}
			}

			eventType = xpp.next();
		}
	}

	private static void addChapter(Context c, List list, String relative,
			String title, String rpath, int level) {
		// Entries with an empty title or path are dropped, which also absorbs the empty calls made
		// when a navPoint opens.
		if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(rpath)) {
			PrefsHelper ph = PrefsHelper.getInstance(c);
			boolean bg = ph.getLangConvertOption();
			String _title = title.trim();
			String extra = "";
			// Four spaces of indent are added only for entries above TOP_LEVEL whose path has a
			// '#' fragment.
			if (level > TOP_LEVEL) {
				extra = rpath.contains("#") ? 
						"    " : "";
			}
			LangUtils lu = LangUtils.getInstance(c);
			// Converts the trimmed title according to the stored language-convert option.
			_title = lu.convert(_title, bg);
			EPubChapter ch = new EPubChapter();
			ch.name = extra + _title;
			ch.path = relative + rpath;
			ch.rpath = rpath;
			ch.relative = relative;

			list.add(ch);
		}
	}

	/**
	 *
	 * @param name file name to look for
	 * @param fileOrDirectory
	 * @return
	 */
	private static File findTocFile(String name, File fileOrDirectory) {
		File ret = null;

		File[] files = fileOrDirectory.listFiles();

		if (files != null && files.length > 0) {
			for (File child : files) {
				if (child.isDirectory()) {
					if (!(child.getName().equalsIgnoreCase("meta-info") ||
							child.getName().equalsIgnoreCase("css") ||
						child.getName().equalsIgnoreCase("images") ||
							child.getName().equalsIgnoreCase("styles") ||
						child.getName().equalsIgnoreCase("fonts"))) {
						ret = findFileByName(child, name);
						if (ret != null) {
							break;
						}
					}
				} else {
					if (child.getName().equalsIgnoreCase(name)) {
						ret = child;
						break;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Depth-first search that skips folders named meta-info, css, images or styles at every depth
	 * and returns the first file matching the name, ignoring case.
	 */
	private static File findFileByName(File fileOrDirectory, String name) {
		File ret = null;

		File[] files = fileOrDirectory.listFiles();

		if (files != null && files.length > 0) {
			for (File child : files) {
				if (child.isDirectory()) {
					if (!(child.getName().equalsIgnoreCase("meta-info") ||
							child.getName().equalsIgnoreCase("css") ||
							child.getName().equalsIgnoreCase("images") ||
							child.getName().equalsIgnoreCase("styles"))) {
						ret = findFileByName(child, name);
						if (ret != null) {
							break;
						}
					}
				} else {
					if (child.getName().equalsIgnoreCase(name)) {
						ret = child;
						break;
					}
				}
			}
		}

		return ret;
	}

    public static boolean isEpubFile(String path) {
        // Matches the ".epub" extension without regard to case.
        return path.toLowerCase(Locale.US).endsWith(".epub");
    }

    // The names the callers use for the members above.
    public static void unzip(Context c, File epub, boolean override) throws ZipException { exportEpub(c, epub, override); }
    public static List loadChapters(Context c, String toc, File epub) throws IOException, XmlPullParserException { return parseToc(c, toc, epub); }
    public static String normalizePath(String path) { return stripFragment(path); }
    public static String getAnchor(String path) { return getFragment(path); }
    public static boolean isEPubFile(String path) { return isEpubFile(path); }
}

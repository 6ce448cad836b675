package tw.mivetra.easyreader.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.mivetra.easyreader.dao.ChaptersCacheFile;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.log.AppLogger;

public abstract class IOUtils {

    private static final int MAX_FILENAME_LEN = 70;

    private static String getExternalAppDir(Context context) {
        // Fixed path on the primary external volume. If this folder is absent, getCacheRoot and
        // getFilesRoot fall back to the directories the Context reports.
        return "/storage/emulated/0/Android/data/" + context.getPackageName();
    }

    /**
     * @return the "cache" folder under the app's external data dir, or the external cache dir; null if storage is not mounted
     */
    public static String getCacheRoot(Context context) {
        // Only a mounted volume is used. Any other storage state yields null.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File appDir = new File(getExternalAppDir(context));
            if (appDir.exists()) {
                File cacheDir = new File(appDir, "cache");
                // If mkdirs fails, control falls through to the Context directory instead of
                // returning a path that does not exist.
                if (cacheDir.exists() || cacheDir.mkdirs()) {
                    return cacheDir.getAbsolutePath();
                }
            }
            // getExternalCacheDir can return null, for example when the volume is unavailable, so
            // it is checked before use.
            File externalCacheDir = context.getExternalCacheDir();
            if (externalCacheDir != null && (externalCacheDir.exists() || externalCacheDir.mkdirs())) {
                return externalCacheDir.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * @return the "files" folder under the app's external data dir, or the external files dir; null if storage is not mounted
     */
    public static String getFilesRoot(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File appDir = new File(getExternalAppDir(context));
            if (appDir.exists()) {
                File filesDir = new File(appDir, "files");
                if (filesDir.exists() || filesDir.mkdirs()) {
                    return filesDir.getAbsolutePath();
                }
            }
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir != null && (externalFilesDir.exists() || externalFilesDir.mkdirs())) {
                return externalFilesDir.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Creates the novels folder on demand. Returns null when no cache root exists or the folder
     * cannot be created.
     */
    public static File getNovelsDir(Context context) {
        String cacheRoot = getCacheRoot(context);
        if (cacheRoot != null) {
            File dir = new File(cacheRoot, "novels");
            if (dir.exists() || dir.mkdirs()) {
                return dir;
            }
        }

        return null;
    }

    /**
     * Only builds the path. The cover folder itself is not created here.
     */
    public static File getCoverDir(Context context) {
        String cacheRoot = getCacheRoot(context);
        if (cacheRoot != null) {
            return new File(cacheRoot, "cover");
        }

        return null;
    }

    /**
     * get the cover file at /cover/<relativeDir>/<md5 base36 of imagePath>
     *
     * @param myContext
     *            context
     * @param relativeDir
     *            sub folder under the cover dir
     * @param imagePath
     *            image path
     * @param create
     *            whether to create the sub folder if it is missing
     * @return the cover file, or null
     */
    public static File getCoverFile(Context myContext, String relativeDir, String imagePath, boolean create) {
        if (TextUtils.isEmpty(relativeDir) || TextUtils.isEmpty(imagePath)) {
            return null;
        }

        File dir = getCoverDir(myContext);
        if (dir == null) {
            return null;
        }
        dir = new File(dir, relativeDir);
        if (!dir.exists()) {
            if (!create) {
                return null;
            }
            // The result of mkdirs is ignored, so the returned file may sit in a folder that does
            // not exist.
            new FileObj(myContext, dir, true).mkdirs();
        }

        // Hashing turns any image path or URL into a name free of separators, at most 25 base-36
        // characters long.
        imagePath = md5ToBase36(imagePath);
        if (imagePath == null) {
            return null;
        }

        return new File(dir, imagePath);
    }

    /**
     * removes characters not allowed in file names, trims leading and trailing dots and limits the length
     */
    public static String sanitizeFileName(String name) {
        String result = name.replaceAll("[\\\\?*<\">+\\[\\]/!';|]", "").replaceAll("&|\\{|\\}|:", "_");
        while (result.endsWith(".")) {
            result = result.substring(0, result.length() - 1);
        }
        while (result.startsWith(".")) {
            result = result.substring(1);
        }
        // The cut to 70 characters happens after trimming the dots.
        return result.length() > MAX_FILENAME_LEN ? result.substring(0, MAX_FILENAME_LEN) : result;
    }

    /**
     * Naming order: an existing lv0_relativeDir folder always wins. Otherwise
     * lv0_novelId_relativeDir is used when both the name and the novel id are usable. Example:
     * level0 "My Book", id "123", relativeDir "abc" gives "My Book_123_abc". This must stay in
     * step with ensureChapterPath.
     */
    private static File resolveChapterFile(Context context, String root, String relativeDir, String level0, String level1) {
        if (root == null || level0 == null || level1 == null) {
            return null;
        }

        String lv0 = sanitizeFileName(level0);
        boolean hGood = true;

        // nothing usable left after sanitizing, fall back to a hash
        if (lv0.trim().length() == 0) {
            lv0 = md5ToBase36(level1);
            // A hashed prefix never gets the novel id added.
            hGood = false;
        }

        boolean canUseKeyDir = hGood;

        String novelId = PluginsHelper.getInstance(context).getNovelId(relativeDir, level1);
        if (novelId == null || novelId.trim().length() == 0) {
            canUseKeyDir = false;
        }

        // an existing folder named lv0_relativeDir is preferred
        File chaptersFile = new File(root, lv0 + "_" + relativeDir);
        if (chaptersFile.exists()) {
            return chaptersFile;
        }

        return canUseKeyDir ? new File(root, lv0 + "_" + novelId + "_" + relativeDir) : chaptersFile;
    }

    /**
     * get the full path of the chapters folder
     *
     * @param context
     *            context
     * @param root
     *            the root path
     * @param relativeDir
     *            suffix of the folder name
     * @param level0
     *            name used as prefix of the folder name
     * @param level1
     *            used for the novel id and as hash fallback
     * @return absolute path of the chapters folder
     */
    public static String getChapterPath(Context context, String root, String relativeDir, String level0, String level1) {
        File file = resolveChapterFile(context, root, relativeDir, level0, level1);
        return file == null ? null : file.getAbsolutePath();
    }

    /**
     * Get chapter folder name from level0 & level1
     *
     * @param context
     *            context
     * @param root
     *            root
     * @param relativeDir
     *            relative dir
     * @param level0
     *            level
     * @param level1
     *            level
     * @return file name
     */
    public static String getChapterFileName(Context context, String root, String relativeDir, String level0, String level1) {
        File file = resolveChapterFile(context, root, relativeDir, level0, level1);
        return file == null ? null : file.getName();
    }

    /**
     * same as getChapterPath, optionally creating the folder
     *
     * @param context
     *            context
     * @param root
     *            the root path
     * @param relativeDir
     *            suffix of the folder name
     * @param level0
     *            name used as prefix of the folder name
     * @param level1
     *            used for the novel id and as hash fallback
     * @param create
     *            whether to create the folder
     * @return absolute path of the folder, or null if creating it failed
     */
    public static synchronized String ensureChapterPath(Context context, String root, String relativeDir, String level0, String level1, boolean create) {
        if (root == null || level0 == null || level1 == null) {
            return null;
        }

        String lv0 = sanitizeFileName(level0);
        boolean hGood = true;

        // nothing usable left after sanitizing, fall back to a hash
        if (lv0.trim().length() == 0) {
            lv0 = md5ToBase36(level1);
            hGood = false;
        }

        boolean canUseKeyDir = hGood;

        String novelId = PluginsHelper.getInstance(context).getNovelId(relativeDir, level1);
        if (novelId == null || novelId.trim().length() == 0) {
            canUseKeyDir = false;
        }

        // an existing folder named lv0_relativeDir is preferred
        File chaptersFile = new File(root, lv0 + "_" + relativeDir);
        if (chaptersFile.exists()) {
            return chaptersFile.getAbsolutePath();
        }

        if (canUseKeyDir) {
            // lv0_novelId_relativeDir
            chaptersFile = new File(root, lv0 + "_" + novelId + "_" + relativeDir);
        }

        // With create false the path is returned even if the folder does not exist.
        if (!chaptersFile.exists() && create) {
            if (!new FileObj(context, chaptersFile, true).mkdirs()) {
                return null;
            }
        }

        return chaptersFile.getAbsolutePath();
    }

    public static String getArchivesDir(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (downloadsDir != null) {
                File appDir = new File(downloadsDir, "easyreader");
                // The path is returned only when this FileObj reports that the folder exists.
                FileObj fileObj = new FileObj(context, new File(appDir, "archives"), true, true);
                if (fileObj.exists()) {
                    return fileObj.getAbsolutePath();
                }
            }
        }
        return null;
    }

    /**
     * @param key
     *            the text to hash
     * @return the md5 digest of key in base 36, or null
     */
    public static String md5ToBase36(String key) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(key.getBytes());

            byte[] digest = md.digest();
            // The digest is read as a signed number, and abs drops the sign before base-36
            // encoding. Leading zeros vanish, so the length varies and is at most 25 characters.
            BigInteger bigInt = new BigInteger(digest);
            String res = bigInt.abs().toString(Character.MAX_RADIX);
            return "" + res;

        } catch (NoSuchAlgorithmException e) {
        }

        return null;
    }

    /**
     * get the data file at the destFolder to work with
     *
     * @param destFolder
     *            destination folder
     * @param cacheFile
     *            base filename
     * @param idx
     *            index of the collection
     * @return the absolute path of the file
     */
    public static String resolveDataFile(String destFolder, String cacheFile, int idx) {
        File tmp = null;
        if (idx == 0) {
            tmp = new File(cacheFile);
        } else {
            tmp = new File(cacheFile + "." + idx);
        }

        // if the path is absolute
        if (tmp.isAbsolute()) {
            // prefer the same name under dest folder
            File check = new File(destFolder, tmp.getName());
            if (check.exists()) {
                return check.getAbsolutePath();
            }

            // if that's not there, then check if the abs path exists
            if (tmp.exists()) {
                return tmp.getAbsolutePath();
            }
        }

        // finally return the name under dest folder
        return new File(destFolder, tmp.getName()).getAbsolutePath();
    }

    /**
     * @param url
     *            the url
     * @param pathOnly
     *            hash only path and query instead of the whole url
     * @param trailingslash
     *            whether a url without query should end with a slash
     * @return the cache key, or null
     */
    public static String toCacheKey(String url, boolean pathOnly, boolean trailingslash) {
        if (url == null)
            return null;

        Uri uri = Uri.parse(url);
        String query = uri.getQuery();

        if (TextUtils.isEmpty(query)) {
            if (trailingslash) {
                if (!url.endsWith("/")) {
                    url = url + "/";
                }
            } else {
                if (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }

            }

            uri = Uri.parse(url);
        }

        if (pathOnly) {
            String path = uri.getPath();
            if (!TextUtils.isEmpty(query)) {
                path += uri.getQuery();
            }
            path = md5ToBase36(path);

            return path;
        } else {
            return md5ToBase36(url);
        }

    }

    /**
     * Only builds the path and never touches the disk.
     */
    public static String getContentsPath(String novelDir, boolean download) {
        if (novelDir == null) {
            return null;
        }
        File dir = new File(novelDir);
        String name = download ? "dl_contents" : "contents";
        return new File(dir, name).getAbsolutePath();
    }

    /**
     * Unlike getContentsPath, novelDir must not be null here, since File rejects a null path.
     */
    public static synchronized String ensureContentsPath(Context context, String novelDir, boolean download, boolean create) {
        File dir = new File(novelDir);
        String name = download ? "dl_contents" : "contents";
        File contentsDir = new File(dir, name);
        if (!contentsDir.exists() && create && !new FileObj(context, contentsDir, true).mkdirs()) {
            return null;
        }
        return contentsDir.getAbsolutePath();
    }

    /**
     * The whole file at path, for guessing its encoding.
     */
    public static byte[] readBytes(Context context, String path) throws IOException {
        return java.nio.file.Files.readAllBytes(new File(path).toPath());
    }

    /**
     * Only direct children whose names start with "." are removed, in both contents and
     * dl_contents. Each one is deleted whether it is a file or a folder.
     */
    public static void deleteHiddenFilesInContents(Context context, File novelsDeeperPart) {
        if (novelsDeeperPart.isFile() || !novelsDeeperPart.exists()) {
            return;
        }

        FileObj.MyFileFilter filter = new FileObj.MyFileFilter() {

            @Override
            public boolean accept(FileObj obj) {
                return isHiddenFile(obj);
            }
        };

        FileObj contentsFileObj = null, dlcontentsFileObj = null;
        String contents = getContentsPath(novelsDeeperPart.getAbsolutePath(), false);
        String dlcontents = getContentsPath(novelsDeeperPart.getAbsolutePath(), true);

        // contents
        contentsFileObj = new FileObj(context, new File(contents), true);
        if (contentsFileObj.exists()) {
            FileObj[] files = contentsFileObj.listFiles(filter);
            if (files != null && files.length > 0) {
                for (FileObj f : files) {
                    f.deleteFileOrDirectory();
                }
            }
        }

        // dl_contents
        dlcontentsFileObj = new FileObj(context, new File(dlcontents), true);
        if (dlcontentsFileObj.exists()) {
            FileObj[] files = dlcontentsFileObj.listFiles(filter);
            if (files != null && files.length > 0) {
                for (FileObj f : files) {
                    f.deleteFileOrDirectory();
                }
            }
        }
    }

    /**
     * find the path of the hidden file of the file itself
     *
     * @param file
     *            regular file
     * @return the hidden file
     */
    public static File hiddenFileOf(File file) {
        return new File(file.getParentFile(), "." + file.getName());
    }

    /**
     * Only the hidden copies are removed. The file itself is left in place.
     */
    public static void deleteHiddenCopies(Context context, File file, String destRootDir1, String destRootDir2) {
        // remove the hidden copies of the file in both roots
        String chaptersName = file.getName();
        FileObj chaptersPath = new FileObj(context, hiddenFileOf(new File(destRootDir1, chaptersName)));

        if (chaptersPath.exists()) {
            chaptersPath.deleteFileOrDirectory();
        }

        chaptersPath = new FileObj(context, hiddenFileOf(new File(destRootDir2, chaptersName)));

        if (chaptersPath.exists()) {
            chaptersPath.deleteFileOrDirectory();
        }
    }

    /**
     * read the chaptersFile from the chaptersFile
     *
     * @param chaptersFile
     *            the chaptersFile
     * @return ChaptersCacheFile
     * @throws IOException
     */
    public static ChaptersCacheFile readChaptersCacheFile(FileObj chaptersFile) throws IOException {
        BufferedReader reader = null;
        ChaptersCacheFile cf = null;

        try {
            reader = new BufferedReader(chaptersFile.getReader());

            // Only the first line is parsed. An empty file yields null.
            String jsonString = reader.readLine();
            if (jsonString != null) {
                Gson gson = new GsonBuilder().create();

                // This takes the first brace-delimited run with no "}" inside, so text around it
                // is ignored. The stored JSON must therefore be a flat object.
                Pattern pattern = Pattern.compile("(\\{[^\\}]+\\})");
                Matcher matcher = pattern.matcher(jsonString);

                if (matcher.find()) {
                    jsonString = matcher.group(1);
                }

                cf = gson.fromJson(jsonString, ChaptersCacheFile.class);
            }
        } catch (JsonSyntaxException e) {
            // Malformed JSON is reported as null rather than an exception, so callers treat it
            // like a missing file.
            cf = null;
        } catch (IllegalArgumentException e) {
            throw new IOException(e);

        } finally {
            closeReader(reader);

        }

        return cf;
    }

    /**
     * get the chaptersFile
     *
     * @param destrootdir
     *            the parent dir
     * @param url
     *            the url of the chaptersFile
     * @param isnew
     *            true for new chaptersFile
     * @return File
     */
    public static File getChaptersFile(File destrootdir, String url, boolean isnew) {
        // Example names are "chapters_#k" and "chapters_new_#k", where k is the path-only cache
        // key without a trailing slash.
        String name = "_#" + toCacheKey(url, true, false);
        File file = new File(destrootdir, (isnew ? "chapters_new" : "chapters") + name);

        return file;
    }

    /**
     * Expects "prefix|uri". Input without a "|" throws ArrayIndexOutOfBoundsException.
     */
    public static Uri getUriFromPair(String pairUri) {
        String[] parts = pairUri.split("\\|");
        return Uri.parse(parts[1]);
    }

    public static boolean isPairedUri(String pairUri) {
        // split drops trailing empty parts, so "a|" counts as unpaired.
        String[] parts = pairUri.split("\\|");
        return (parts.length == 2);
    }

    /**
     * These close helpers accept null and swallow IOException, so they can be used in finally
     * blocks.
     */
    public static void closeOutputStream(OutputStream os) {
        if (os != null) {
            try {
                os.flush();
            } catch (IOException e) {
            }
            try {
                os.close();

            } catch (IOException e) {
            }
        }

    }

    public static void closeReader(Reader reader) {
        if (reader != null) {
            try {
                reader.close();

            } catch (IOException e) {
            }
        }
    }

    public static void closeWriter(Writer writer) {
        if (writer != null) {
            try {
                writer.close();

            } catch (IOException e) {
            }
        }
    }

    public static void closeInputStream(InputStream is) {
        if (is != null) {
            try {
                is.close();

            } catch (IOException e) {
            }
        }
    }

    /**
     * copy the contents of the ins to outs, closing both
     *
     * @param ostream
     *            output stream
     * @param istream
     *            input stream
     * @throws IOException
     */
    public static void copyStream(OutputStream ostream, InputStream istream) throws IOException {
        OutputStream os = null;
        InputStream is = null;

        try {
            is = new BufferedInputStream(istream);
            os = ostream;

            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);

            }

            os.flush();

        } finally {
            closeInputStream(istream);
            closeOutputStream(ostream);

        }
    }

    public static InputStream openInputStream2(Context context, String pathuri) throws IOException {
        // A paired value is opened through the content resolver. Anything else is treated as a
        // path.
        if (isPairedUri(pathuri)) {
            String[] arr = pathuri.split("\\|");
            return context.getContentResolver().openInputStream(Uri.parse(arr[1]));
        }
        return new FileObj(context, pathuri).getInputStream();
    }

    /**
     * serves a local file: url to the web view on API 29 and above
     *
     * @return the response, or null if not handled
     */
    public static WebResourceResponse loadLocalFile(Context context, String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && url.startsWith("file:")) {
            try {
                String path = URLDecoder.decode("/" + url.replaceAll("file:/+", ""), "utf8");
                FileObj fileObj = new FileObj(context, path);
                if (fileObj.exists() && fileObj.isFile()) {
                    String name = fileObj.getName().toLowerCase(Locale.US);
                    // Unknown extensions are served as JPEG. Names ending in "_" are served as
                    // HTML.
                    String mimeType = "image/jpeg";
                    if (name.endsWith(".png")) {
                        mimeType = "image/png";
                    } else if (name.endsWith(".gif")) {
                        mimeType = "image/gif";
                    } else if (name.endsWith(".ttf")) {
                        mimeType = "application/octet-stream";
                    } else if (name.endsWith("_")) {
                        mimeType = "text/html";
                    }
                    return new WebResourceResponse(mimeType, null, fileObj.getInputStream());
                }
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * copies the content of uri into the "txt" folder, reusing an existing file with the same name and checksum
     *
     * @return the local path, or null
     */
    public static String importTextFile(Context context, Uri uri) throws IOException {
        try {
            String fileName = FileUtils.getFileName(context, uri);
            if (fileName == null) {
                return null;
            }
            String root = PrefsHelper.getInstance(context).getDataDir();
            if (root == null) {
                return null;
            }
            File txtDir = new File(root, "txt");
            FileObj existing = new FileObj(context, new File(txtDir, fileName));
            if (existing.exists()) {
                String existingSum = ToolUtils.getChecksum(existing.getInputStream());
                String newSum = ToolUtils.getChecksum(context.getContentResolver().openInputStream(uri));
                // Checksums are compared ignoring case. When they match, the existing copy is
                // returned and nothing is written.
                if (existingSum != null && existingSum.equalsIgnoreCase(newSum)) {
                    return existing.getAbsolutePath();
                }
            }
            FileObj target = new FileObj(context, FileUtils.getUniqueFile(fileName, txtDir));
            if (target.copyFrom(context.getContentResolver().openInputStream(uri))) {
                return target.getAbsolutePath();
            }
            return null;
        } catch (SecurityException e) {
            throw new IOException(e);
        }
    }

    public static void deleteChaptersFiles(Context context, File chaptersFile) {
        try {
            FileObj chaptersFileObj = new FileObj(context, chaptersFile);
            ChaptersCacheFile c = IOUtils.readChaptersCacheFile(chaptersFileObj);

            // data files are only removed when chapters were recorded
            if (c != null && c.chapters_count > 0) {
                int i = 0;
                while (i < c.datafile_count) {
                    String chaptersName = IOUtils.resolveDataFile(chaptersFile.getParent(), c.base_datafile, i);
                    new FileObj(context, chaptersName).delete();
                    i++;
                }
            }

            chaptersFileObj.delete();

        } catch (IOException e) {
        }
    }

    public static void fixChaptersFiles(Context context, File chaptersFile) {
        try {
            FileObj chaptersFileObj = new FileObj(context, chaptersFile);
            ChaptersCacheFile chaptersCacheFile = readChaptersCacheFile(chaptersFileObj);
            if (chaptersCacheFile != null) {
                FileObj basefileObj = new FileObj(context, new File(chaptersFile.getParentFile(), chaptersCacheFile.base_datafile));
                FileObj[] copies = new FileObj(context, chaptersFile.getParentFile(), true).listFiles(new FileObj.MyFileFilter() {
                    @Override
                    public boolean accept(FileObj file) {
                        return isOtherChaptersFile(chaptersCacheFile, file);
                    }
                });

                if (copies != null && copies.length > 0) {
                    // A replacement is looked for only when the base data file is empty.
                    if (basefileObj.length() == 0) {
                        AppLogger.logWarnRelease("Dummy", "basefile length is zero. looking for replacement.");
                        // sort by name, descending
                        Arrays.sort(copies, (x, y) -> {
                            return compareNamesDescending(x, y);
                        });

                        for (FileObj one : copies) {
                            // the first non-empty copy becomes the base data file
                            if (one.length() > 0) {
                                boolean succ = one.moveTo(basefileObj.getFile());
                                if (succ) {
                                    AppLogger.logWarnRelease("Dummy", "use %s as replacement.", one.getName());
                                    // refill the base data file
                                    basefileObj = new FileObj(context, new File(chaptersFile.getParentFile(), chaptersCacheFile.base_datafile));
                                } else {
                                    AppLogger.logWarnRelease("Dummy", "failed to use %s as replacement.", one.getName());
                                }
                                // Only the first non-empty copy is tried, even if the move fails.
                                break;
                            }

                        }
                    }

                    // Copies are deleted only once the base file has content, so they survive when
                    // no replacement worked.
                    if (basefileObj.length() > 0) {
                        // remove any other copies
                        for (FileObj one : copies) {
                            one.delete();
                        }
                    }

                }
            }

        } catch (IOException e) {
        }
    }

    private static int compareNamesDescending(FileObj x, FileObj y) {
        return y.getName().compareTo(x.getName());
    }

    private static boolean isOtherChaptersFile(ChaptersCacheFile c, FileObj file) {
        String basename = file.getName();
        // The new index "chapters_new" and names starting with "chapters_#" or "chapters_new_#"
        // are excluded, so an index file is never taken as a data copy.
        return (!basename.equals(c.base_datafile)) && basename.startsWith("chapters_") && !basename.startsWith("chapters_#")
                && !basename.startsWith("chapters_new_#") && !basename.equals("chapters_new");
    }

    private static boolean isHiddenFile(FileObj obj) {
        String basename = obj.getName();
        return basename.startsWith(".");
    }

    // The names the callers use.
    public static String getCachePath(Context context) { return getCacheRoot(context); }
    public static String getExternalFilesPath(Context context) { return getFilesRoot(context); }
    /** The name without its extension ("a.txt" gives "a"); a leading dot is kept. */
    public static String getBaseName(File file) {
        String name = file.getName();
        int i = name.lastIndexOf('.');
        return i > 0 ? name.substring(0, i) : name;
    }
    /** Null and an exception from close are ignored. */
    public static void closeQuietly(java.io.Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
        }
    }

    // Paths are kept as file paths or as URI strings (SAF documents).
    public static boolean isUri(String path) { return path != null && path.contains("://"); }
    public static boolean isContentUri(String path) { return path != null && path.startsWith("content://"); }
    public static Uri toUri(String path) { return Uri.parse(path); }
    public static String importTextUri(Context context, Uri uri) throws IOException { return importTextFile(context, uri); }
}

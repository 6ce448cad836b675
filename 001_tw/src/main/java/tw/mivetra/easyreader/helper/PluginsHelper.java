/*
 * Loads a site plug-in from a jar in app storage, exposes it through one cached instance, and
 * manages the plug-in's files and update checks. getInstance builds that instance once, or again
 * after reset: it copies the jar from the assets when the file is absent and constructs the entry
 * class by reflection. Each instance method then goes through call, which finds the registry
 * method by name and argument count and caches it. The static file helpers copy or remove the jar
 * and the site JSON files; a newly written jar has no effect on the loaded registry until reset
 * clears the instance. check fetches the update description from the server that makerUrl names,
 * and isNewer compares a version with the loaded plug-in's through compareVersions.
 */
package tw.mivetra.easyreader.helper;

import android.content.Context;
import android.content.res.AssetManager;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.mivetra.easyreader.R;

/**
 * The app's only door to the site plug-in. The plug-in jar ships in the assets; loadJar copies it
 * into app storage, getInstance opens it with a class loader whose parent is the app's and creates
 * the plug-in's site registry by reflection. Every instance member forwards to the registry method
 * of the same name and parameter count; structured results cross as JSON strings.
 */
public class PluginsHelper {

    /** The plug-in's entry class. */
    private static final String REGISTRY = "tw.mivetra.novelpluginsv2.sites.SiteRegistry";
    /**
     * The same file name is used in the assets and under files/plugins; updateJar first writes JAR
     * + ".tmp" beside the target and then renames it.
     */
    private static final String JAR = "novelpluginsv2.jar";
    /**
     * The assets folder that loadAllJsons lists; each entry is opened as "jsons/<name>".
     */
    private static final String ASSET_JSONS = "jsons";
    /** The maker's plug-in update file, at the maker's server (see makerUrl). */
    private static final String UPDATE_PATH = "/er/plugins_v2.json";
    /** The setting of the maker's server (site list, plug-in and app updates, help pages). */
    public static final String MAKER_SERVER = "easyreader.makerserver";
    /** Its value when unset: the stand-in on 127.0.0.1 that the resources' source lists name. */
    private static final String MAKER_SERVER_DEFAULT = "http://127.0.0.1:8089";

    /**
     * Guarded by the class lock in getInstance and reset. It is null before the first getInstance
     * and again after reset or clearPluginsData.
     */
    private static PluginsHelper instance;

    /**
     * The application context when one exists (see getInstance); it is used for the error and
     * label strings in getVersion and getNovelSiteName.
     */
    private final Context context;
    /**
     * The plug-in object made through its (Context) constructor; every forwarding method invokes
     * on it.
     */
    private final Object registry;
    /**
     * Maps "name/argCount" to a resolved Method, so the getMethods scan runs once per key and
     * instance; reset discards it along with the instance.
     */
    private final Map<String, Method> methods = new HashMap<>();

    /**
     * When err is true, msg holds error text; when it is false, msg holds the value, which is the
     * version text from getVersion or the fetched JSON body from check.
     */
    public static class GetVersionResult {
        public boolean err;
        public String msg;

        GetVersionResult(boolean err, String msg) {
            this.err = err;
            this.msg = msg;
        }
    }

    /**
     * Only getInstance creates instances, and each one is bound to the registry it receives.
     */
    private PluginsHelper(Context context, Object registry) {
        this.context = context;
        this.registry = registry;
    }

    /**
     * The first call opens the registry; later calls return the same object whatever ctx is
     * passed. If openRegistry throws IllegalStateException, instance stays null, so the next call
     * tries again.
     */
    public static synchronized PluginsHelper getInstance(Context ctx) {
        if (instance == null) {
            Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            instance = new PluginsHelper(app, openRegistry(app));
        }
        return instance;
    }

    /** Drops the loaded plug-in; the next getInstance opens the jar and JSON files again. */
    public static synchronized void reset() {
        instance = null;
    }

    /**
     * Copies the jar from the assets only when the file is missing. The parent loader is the
     * app's, so types the plug-in shares with the app, such as Context, resolve to the app's
     * classes.
     */
    private static Object openRegistry(Context ctx) {
        try {
            File jar = getJarFile(ctx);
            // The error text loadJar may return is not checked here; if no jar was written,
            // loadClass below fails and the failure surfaces as "plug-in not loadable".
            if (!jar.isFile()) loadJar(ctx, false);
            ClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, PluginsHelper.class.getClassLoader());
            return loader.loadClass(REGISTRY).getConstructor(Context.class).newInstance(ctx);
        } catch (InvocationTargetException e) {
            // An exception thrown inside the plug-in's constructor is unwrapped to its cause, so
            // the message tells a failing start apart from a missing class or constructor.
            throw new IllegalStateException("plug-in failed to start", e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException("plug-in not loadable", e);
        }
    }

    /** Calls the registry method of this name and parameter count. */
    @SuppressWarnings("unchecked")
    private <T> T call(String name, Object... args) {
        // For example, call("canDownload", host, novelUrl) uses the key "canDownload/2", distinct
        // from "canDownload/1". Overloads with the same name and count are not told apart: the
        // first match getMethods yields is kept.
        String key = name + "/" + args.length;
        Method m = methods.get(key);
        if (m == null) {
            // getMethods returns only public methods, inherited ones included, so non-public
            // plug-in methods are never found.
            for (Method c : registry.getClass().getMethods()) {
                if (c.getName().equals(name) && c.getParameterTypes().length == args.length) {
                    m = c;
                    break;
                }
            }
            // Nothing is cached on a miss, so each later call with the same key scans again and
            // throws again.
            if (m == null) throw new UnsupportedOperationException("plug-in has no " + key);
            methods.put(key, m);
        }
        try {
            // The cast is unchecked: a return of another type fails as ClassCastException where
            // the caller assigns it. In the Boolean and Integer wrappers, a null return fails as
            // NullPointerException on unboxing.
            return (T) m.invoke(registry, args);
        } catch (InvocationTargetException e) {
            // RuntimeExceptions thrown by the plug-in reach the caller as they are; checked
            // exceptions and Errors are wrapped in IllegalStateException.
            Throwable t = e.getCause();
            throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- files

    private static File getJarFile(Context ctx) {
        // The jar lives at files/plugins/<JAR>; getParentFile of this path is the folder that
        // loadJar creates.
        return new File(ctx.getFilesDir(), "plugins/" + JAR);
    }

    /**
     * Copies the plug-in jar from the assets into app storage when absent or on update.
     * @return an error message, or null
     */
    public static String loadJar(Context ctx, boolean update) throws IOException {
        File jar = getJarFile(ctx);
        // With update false and the jar present, it returns null without opening the assets.
        if (jar.isFile() && !update) return null;
        File dir = jar.getParentFile();
        // A folder that cannot be made gives an error string, while failures opening the asset or
        // writing the file propagate as IOException.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return ctx.getString(R.string.msg_fail_to_init_site_db_path);
        }
        try (InputStream in = ctx.getAssets().open(JAR)) {
            return updateJar(ctx, in);
        }
    }

    /** Writes a new plug-in jar; the running one stays until reset(). Returns an error or null. */
    public static String updateJar(Context ctx, InputStream in) throws IOException {
        File jar = getJarFile(ctx);
        // If the rename fails, the temporary file is removed and any jar already at the target is
        // left as it was.
        File tmp = new File(jar.getParentFile(), JAR + ".tmp");
        copy(in, tmp);
        if (!tmp.renameTo(jar)) {
            tmp.delete();
            return ctx.getString(R.string.msg_failed_to_load_site_db, jar.getPath());
        }
        return null;
    }

    public static String getJsonDir(Context ctx) {
        // The setting prefs_plugins_internal defaults to true, which selects app-internal storage.
        return getJsonDir(ctx, PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("prefs_plugins_internal", true));
    }

    /** The folder of the site JSON files, made when absent; null when it can't be. */
    public static String getJsonDir(Context ctx, boolean internal) {
        // Internal storage gives files/jsons; otherwise the app's external files folder "jsons" is
        // used, and getExternalFilesDir returns null when external storage is unavailable.
        File dir = internal ? new File(ctx.getFilesDir(), "jsons") : ctx.getExternalFilesDir("jsons");
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) return null;
        return dir.getAbsolutePath();
    }

    /**
     * Copies the site list and the category files the app ships into dir, each when absent or on
     * update. Returns an error or null.
     */
    public static String loadAllJsons(Context ctx, String dir, boolean update) throws IOException {
        AssetManager assets = ctx.getAssets();
        // A missing assets folder lists as empty, so both a null and an empty list throw
        // FileNotFoundException. dir must already exist, as getJsonDir ensures, or the copy
        // throws.
        String[] names = assets.list(ASSET_JSONS);
        if (names == null || names.length == 0) throw new FileNotFoundException(ASSET_JSONS);
        for (String name : names) {
            File f = new File(dir, name);
            // A file already in place is kept unless update is set, so user-edited or downloaded
            // JSON survives a plain load.
            if (f.isFile() && !update) continue;
            try (InputStream in = assets.open(ASSET_JSONS + "/" + name)) {
                copy(in, f);
            }
        }
        return null;
    }

    /** Writes one JSON file of an update zip. Returns an error or null. */
    public static String updateJson(Context ctx, String entryName, InputStream in) throws IOException {
        String dir = getJsonDir(ctx);
        if (dir == null) return ctx.getString(R.string.msg_fail_to_init_site_db_path);
        // Only the last path component of entryName is kept, so a zip entry "a/b/sites.json" is
        // written as sites.json directly in the JSON folder.
        copy(in, new File(dir, new File(entryName).getName()));
        return null;
    }

    public static void dropJsons(Context ctx, List<String> names) {
        String dir = getJsonDir(ctx);
        // A null list or an unavailable folder does nothing. Each name is reduced to its last
        // component, as in updateJson, and the result of delete is ignored.
        if (dir == null || names == null) return;
        for (String name : names) new File(dir, new File(name).getName()).delete();
    }

    public static void dropAllJsons(Context ctx) {
        String dir = getJsonDir(ctx);
        // Only entries directly in the folder are deleted; a non-empty subfolder stays, because
        // File.delete fails on it.
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files != null) for (File f : files) f.delete();
    }

    /** Removes the copied jar and the JSON files; loadJar and loadAllJsons make them again. */
    public static void clearPluginsData(Context ctx) {
        // The files are removed before reset, so the next getInstance finds no jar and copies it
        // again from the assets; the JSON files return only through loadAllJsons.
        getJarFile(ctx).delete();
        dropAllJsons(ctx);
        reset();
    }

    private static void copy(InputStream in, File to) throws IOException {
        // The target is truncated or created. in is not closed here, because its owner closes it.
        // The loop ends when read returns 0 or -1.
        try (OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
    }

    // ---------------------------------------------------------------- versions

    public static GetVersionResult check(Context ctx) {
        // Asks for the normal update description, without the test query.
        return check(ctx, false);
    }

    /** Fetches the plug-in update description (a PluginsUpdate JSON) from the maker's server. */
    public static GetVersionResult check(Context ctx, boolean test) {
        HttpURLConnection con = null;
        try {
            // Test mode appends "?test=1". Going through makerUrl means the server setting applies
            // here as well. The connect timeout is 15 s and the read timeout 30 s.
            con = (HttpURLConnection) new URL(makerUrl(UPDATE_PATH + (test ? "?test=1" : ""))).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            // Any status other than 200 becomes an error result built from the code and message,
            // for example "404 Not Found".
            if (con.getResponseCode() != 200) {
                return new GetVersionResult(true, con.getResponseCode() + " " + con.getResponseMessage());
            }
            try (InputStream in = con.getInputStream()) {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // The whole body is buffered in memory and decoded as UTF-8.
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                return new GetVersionResult(false, out.toString("UTF-8"));
            }
        } catch (IOException e) {
            // Network failures, including a malformed URL (an IOException), become an error result
            // instead of being thrown.
            return new GetVersionResult(true, e.toString());
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /**
     * The one setting by which the maker's server is reached: the system property
     * easyreader.makerserver ("http://127.0.0.1:PORT", default http://127.0.0.1:8089). A path is
     * resolved against it; a full URL keeps its path and query and takes the server's scheme,
     * host and port. (The novel sites are reached through the plug-in's setting easyreader.server.)
     */
    public static String makerUrl(String pathOrUrl) {
        // The property is read on every call, so a change takes effect on the next request. For
        // example, "/er/plugins_v2.json" yields the server value followed by that path.
        String server = System.getProperty(MAKER_SERVER, MAKER_SERVER_DEFAULT);
        // Only the "://" substring marks a full URL. Other text is appended as is with no slash
        // added, so "er/x" yields the server value directly followed by "er/x".
        if (!pathOrUrl.contains("://")) return server + pathOrUrl;
        try {
            // getFile keeps the path and query and drops the fragment. A full URL with path /a/b
            // and query x=1 yields the server value followed by /a/b?x=1.
            return server + new URL(pathOrUrl).getFile();
        } catch (IOException e) {
            // A full URL that does not parse is returned unchanged instead of being pointed at the
            // server.
            return pathOrUrl;
        }
    }

    public static boolean isNewer(Context ctx, String version) {
        // Test mode is off, so an equal version is not newer.
        return isNewer(ctx, version, false);
    }

    /** Whether version is above the loaded plug-in's; in test mode an equal version counts too. */
    public static boolean isNewer(Context ctx, String version, boolean test) {
        // getInstance may throw IllegalStateException here when the plug-in cannot be loaded.
        if (version == null) return false;
        GetVersionResult cur = getInstance(ctx).getVersion();
        // If the loaded version cannot be read, any non-null version counts as newer.
        if (cur.err) return true;
        // For example, "2.10" against "2.9" compares 2 = 2 and then 10 > 9, giving 1, so it is
        // newer. "1.2" against "1.2.0" gives 0, which is newer only in test mode.
        int cmp = compareVersions(version, cur.msg);
        return cmp > 0 || (test && cmp == 0);
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // A missing part counts as 0, so trailing ".0" parts never change the result.
            long p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }

    private static long parse(String s) {
        // Only the digits of a part are kept: "3b" gives 3, "rc" gives 0 and "1-2" gives 12. A
        // digit run above Long.MAX_VALUE throws NumberFormatException, which isNewer passes on.
        String d = s.replaceAll("\\D", "");
        return d.isEmpty() ? 0 : Long.parseLong(d);
    }

    public GetVersionResult getVersion() {
        try {
            // A non-String return fails the assignment with ClassCastException, and that is caught
            // below like any other runtime failure.
            String v = call("getVersion");
            // A null version is reported as an error naming "version" in the failed-to-load
            // message.
            return v == null ? new GetVersionResult(true, context.getString(R.string.msg_failed_to_load_site_db, "version"))
                    : new GetVersionResult(false, v);
        } catch (RuntimeException e) {
            // A missing method or an exception from the plug-in becomes an error result; nothing
            // is thrown.
            return new GetVersionResult(true, e.toString());
        }
    }

    /** The plug-in version text; err true gives the error text on failure, false an empty text. */
    public String getVersion(boolean err) {
        GetVersionResult r = getVersion();
        // For example, a failed read with err false gives "", and with err true gives the error
        // text.
        return r.err && !err ? "" : r.msg;
    }

    public String minAppVer() { return call("minAppVer"); }
    /**
     * A null from the plug-in throws NullPointerException on unboxing, which is not caught here;
     * the same holds for every Boolean and Integer wrapper below.
     */
    public int minAppVerCode() { return this.<Integer>call("minAppVerCode"); }
    public boolean preferredAdmob() { return this.<Boolean>call("preferredAdmob"); }

    /**
     * Hidden strings (parts of a purchase key) are not decoded by this build: no part yields
     * text, so no usable key exists.
     */
    public String de(String encoded, int n) { return null; }
    /**
     * Returns null for every n without calling the plug-in, like de above.
     */
    public String bro(int n) { return null; }

    // ---------------------------------------------------------------- sites

    public static String getSiteName(Context ctx, String host) {
        // This shortcut gives null for an unknown host, while the one-argument instance method
        // substitutes a label.
        return getInstance(ctx).getNovelSiteName(host, true);
    }

    public boolean isSupported(String hostOrUrl) { return this.<Boolean>call("isSupported", hostOrUrl); }

    public String getNovelSiteName(String host) {
        // Asks with nullIfUnknown true and maps null to the label_unsupported_site string.
        String name = getNovelSiteName(host, true);
        return name != null ? name : context.getString(R.string.label_unsupported_site);
    }

    public String getNovelSiteName(String host, boolean nullIfUnknown) { return call("getNovelSiteName", host, nullIfUnknown); }
    public String getNovelHost(String url) { return call("getNovelHost", url); }
    public String getNovelId(String host, String novelUrl) { return call("getNovelId", host, novelUrl); }
    public String getNovelUrl(String url) { return call("getNovelUrl", url); }
    public String getIntroUrl(String host, String novelUrl) { return call("getIntroUrl", host, novelUrl); }
    public boolean hasIntro(String host) { return this.<Boolean>call("hasIntro", host); }
    public boolean canDownload(String host) { return this.<Boolean>call("canDownload", host); }
    public boolean canDownload(String host, String novelUrl) { return this.<Boolean>call("canDownload", host, novelUrl); }
    public boolean isSearchSupported(String host) { return this.<Boolean>call("isSearchSupported", host); }
    public boolean canSearchBoth(String host) { return this.<Boolean>call("canSearchBoth", host); }
    public boolean hasSearchType(String host) { return this.<Boolean>call("hasSearchType", host); }
    public boolean hasChildChapters(String host) { return this.<Boolean>call("hasChildChapters", host); }
    public String getChildChaptersUrl(String host, String chapterUrl) { return call("getChildChaptersUrl", host, chapterUrl); }
    public String getCoverUrl(String host, String novelUrl, boolean list) { return call("getCoverUrl", host, novelUrl, list); }
    public boolean hasBackupSite(String host) { return this.<Boolean>call("hasBackupSite", host); }
    public boolean useBackupSite(String host) { return this.<Boolean>call("useBackupSite", host); }
    /**
     * The setter dispatches as "useBackupSite/2", separate from the one-argument getter, so the
     * two never share a cache entry; contentHasFakePages works the same way.
     */
    public void useBackupSite(String host, boolean use) { call("useBackupSite", host, use); }
    public boolean hasExtractHtmlMethod(String host) { return this.<Boolean>call("hasExtractHtmlMethod", host); }
    public boolean usingHtmlExtract(String host) { return this.<Boolean>call("usingHtmlExtract", host); }
    public boolean supportHtmlExtract(String host) { return this.<Boolean>call("supportHtmlExtract", host); }
    public boolean checkValidExtractHtml(String host, String html) { return this.<Boolean>call("checkValidExtractHtml", host, html); }
    public boolean isForumSite(String host) { return this.<Boolean>call("isForumSite", host); }
    public boolean hasAuthorOnly(String host) { return this.<Boolean>call("hasAuthorOnly", host); }
    public boolean isHttp1_1Only(String host) { return this.<Boolean>call("isHttp1_1Only", host); }
    public String getUserAgent(String host) { return call("getUserAgent", host); }
    public String getContentFromHtmlUserAgent(String host) { return call("getContentFromHtmlUserAgent", host); }
    public String getLoginUserAgent(String host) { return call("getLoginUserAgent", host); }
    public String getVerifyUserAgent(String host) { return call("getVerifyUserAgent", host); }
    public void setVerifyUserAgent(String host, String ua) { call("setVerifyUserAgent", host, ua); }
    /**
     * The map's type is not checked here; a plug-in that returns another type fails where the
     * caller uses the result.
     */
    public Map<String, String> getCookies(String host) { return call("getCookies", host); }
    public void setCookie(String host, String cookieHeader) { call("setCookie", host, cookieHeader); }
    public void clearCookies(String host) { call("clearCookies", host); }
    public void clearAllCookies() { call("clearAllCookies"); }
    public void testClick(String host) { call("testClick", host); }

    // URLs
    public boolean contentHasPages(String host, String url) { return this.<Boolean>call("contentHasPages", host, url); }
    public boolean contentSupportFakePages(String host) { return this.<Boolean>call("contentSupportFakePages", host); }
    public boolean contentHasFakePages(String host) { return this.<Boolean>call("contentHasFakePages", host); }
    public void contentHasFakePages(String host, boolean on) { call("contentHasFakePages", host, on); }
    /**
     * A null page index from the plug-in throws NullPointerException on unboxing.
     */
    public int getContentURLPageIdx(String host, String url) { return this.<Integer>call("getContentURLPageIdx", host, url); }
    public String getContentURLFromPageIdx(String host, String url, int idx) { return call("getContentURLFromPageIdx", host, url, idx); }
    public String getContentURLWithoutPageIdx(String host, String url) { return call("getContentURLWithoutPageIdx", host, url); }
    public String getContentURL(String host, String url) { return call("getContentURL", host, url); }
    public String getContentUrl(String host, String url) { return call("getContentUrl", host, url); }
    public String getRealContentUrl(String host, String url) { return call("getRealContentUrl", host, url); }
    public String getChaptersUrl(String host, String novelUrl) { return call("getChaptersUrl", host, novelUrl); }
    public String getNovelListUrl(String host, String url, int sortIdx) { return call("getNovelListUrl", host, url, sortIdx); }
    public String getDownloadTxtUrl(String url, boolean b) { return call("getDownloadTxtUrl", url, b); }

    // loading: JSON strings
    public String getNovelName(String novelUrl) { return call("getNovelName", novelUrl); }
    /**
     * The passphrase overload dispatches as "getNovelName/2", apart from the one-argument form.
     */
    public String getNovelName(String novelUrl, String passphrase) { return call("getNovelName", novelUrl, passphrase); }
    public String getNovelList(String host, String url, int sortIdx) { return call("getNovelList", host, url, sortIdx); }
    public String searchNovelsByTitle(String host, String catId, String kw, boolean all) { return call("searchNovelsByTitle", host, catId, kw, all); }
    /**
     * The plug-in is always called with four arguments; here catId is null.
     */
    public String searchNovelsByTitle(String host, String kw, boolean all) { return searchNovelsByTitle(host, null, kw, all); }
    public String searchNovelsByAuthors(String host, String catId, String kw) { return call("searchNovelsByAuthors", host, catId, kw); }
    /**
     * As with title search, a null catId is passed, so the dispatch key is always
     * "searchNovelsByAuthors/3".
     */
    public String searchNovelsByAuthors(String host, String kw) { return searchNovelsByAuthors(host, null, kw); }
    public String loadMoreSearchResult(String host, String nextUrl) { return call("loadMoreSearchResult", host, nextUrl); }
    /**
     * cached defaults to 0; the same default applies in getChildChapters below.
     */
    public String getChapters(String host, String name, String novelUrl, String path) { return getChapters(host, name, novelUrl, path, 0); }
    public String getChapters(String host, String name, String novelUrl, String path, int cached) { return call("getChapters", host, name, novelUrl, path, cached); }
    public String getChildChapters(String host, String novelUrl, String chapterUrl, String path) { return getChildChapters(host, novelUrl, chapterUrl, path, 0); }
    public String getChildChapters(String host, String novelUrl, String chapterUrl, String path, int cached) { return call("getChildChapters", host, novelUrl, chapterUrl, path, cached); }
    public String getContent(String host, String novelUrl, String chapterUrl, String path, boolean cacheImgs, boolean download) { return call("getContent", host, novelUrl, chapterUrl, path, cacheImgs, download); }
    /**
     * floors is passed through as a boxed Integer, along with the booleans.
     */
    public String getContentAndCheckIfUpdate(String host, String novelUrl, String chapterUrl, String path, boolean cacheImgs, boolean download, int floors) { return call("getContentAndCheckIfUpdate", host, novelUrl, chapterUrl, path, cacheImgs, download, floors); }
    public String getContentFromHtml(String host, String novelUrl, String chapterUrl, String html, String path, boolean cacheImgs, boolean download) { return call("getContentFromHtml", host, novelUrl, chapterUrl, html, path, cacheImgs, download); }

    // login
    public boolean hasLogin(String host) { return this.<Boolean>call("hasLogin", host); }
    public boolean isLoggedIn(String host) { return this.<Boolean>call("isLoggedIn", host); }
    public boolean isOnlyWebLogin(String host) { return this.<Boolean>call("isOnlyWebLogin", host); }
    public String getMobileLoginURL(String host) { return call("getMobileLoginURL", host); }
    public void logout(String host) { call("logout", host); }
    /**
     * The result is the plug-in's String, passed through unchanged and not interpreted here.
     */
    public String checkLoggedIn(String host) { return call("checkLoggedIn", host); }
    public boolean checkLoggedInBeforeSearch(String host) { return this.<Boolean>call("checkLoggedInBeforeSearch", host); }
    public boolean hasSafeQuestion(String host) { return this.<Boolean>call("hasSafeQuestion", host); }

    // text to speech
    public String[] getTTSLines(String url, String html) { return call("getTTSLines", url, html); }
    /**
     * The array is cast without a check; a null from the plug-in reaches the caller as null.
     */
    public String[] getEPubTTSLines(String url, String html) { return call("getEPubTTSLines", url, html); }
    public String[] getTxtTTSLines(String url, String text) { return call("getTxtTTSLines", url, text); }
    public String convertToTTSBody(String url, String html) { return call("convertToTTSBody", url, html); }
}

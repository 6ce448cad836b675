/*
 * Static helpers for text handling (charset detection, HTML to Spanned, whitespace trimming,
 * number parsing, MD5 of a stream), device state checks for network and audio, launching intents,
 * package lookups, WorkManager queries and AsyncTask execution. Each helper works on its arguments
 * and Android system services; canDownload, getFolderPath and hasAdPass also read settings through
 * PrefsHelper. Most one-line methods near the end are alternative names delegating to a core
 * method earlier in the class, so changing a core method changes every alias that calls it.
 */
package tw.mivetra.easyreader.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.universalchardet.UniversalDetector;

import tw.mivetra.easyreader.NovelApp;

public abstract class ToolUtils {
    /**
     * Feeds the stream to UniversalDetector in 1 KB chunks until the stream ends or the detector
     * has decided. Returns the detected name, or null when nothing was detected. The stream is
     * always closed, and a failure while closing is ignored.
     */
    public static String detectCharset(InputStream in) throws IOException {
        String charsetname = null;

        UniversalDetector detector = new UniversalDetector(null);

        try {
            byte[] buf = new byte[1024];

            int read;
            // The read happens before isDone is checked, so one chunk past the decision may be
            // read and dropped; a read returning 0 also ends the loop.
            while ((read = in.read(buf)) > 0 && !detector.isDone()) {
                detector.handleData(buf, 0, read);
            }

            detector.dataEnd();

            String charset = detector.getDetectedCharset();

            if (charset != null) {
                charsetname = charset;
            }

            detector.reset();

        } finally {
            try {
                in.close();
            }
            catch (IOException e) {}
        }

        return charsetname;
    }

    /**
     * From API 24, FROM_HTML_MODE_LEGACY is passed, which keeps the parsing of the one-argument
     * form used on older versions.
     */
    public static Spanned toSpanned(String text) {
        Spanned s;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            s = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        }
        else {
            s = Html.fromHtml(text);
        }

        return s;
    }

    /**
     * Takes the digits before the first slash that is followed by at least one non-slash
     * character: "name (2/5)" gives 2, and "a/b", with no digits before the slash, gives 1. Digits
     * too long for an int make parseInt throw NumberFormatException.
     */
    public static int parseLeadingNumber(String s) {
        Pattern p = Pattern.compile("(\\d+)/[^/]+");
        Matcher m = p.matcher(s);
        return m.find() ? Integer.parseInt(m.group(1)) : 1;
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * With wifiOnly false, any network that is connected or connecting gives true; with wifiOnly
     * true, only a Wi-Fi network counts. Without a context or ConnectivityManager the answer is
     * !wifiOnly: online assumed unless Wi-Fi is required.
     */
    public static boolean isNetworkConnected(Context context, boolean wifiOnly) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {
                boolean ok = false;
                boolean bad = false;

                Network[] networks = connectivityManager.getAllNetworks();

                // The loop stops at the first qualifying network; with no networks at all, ok
                // stays false.
                for (Network n : networks) {
                    try {
                        NetworkInfo ni = connectivityManager.getNetworkInfo(n);
                        if (ni != null) {
                            if (wifiOnly) {
                                if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                                    ok = ni.isConnectedOrConnecting();
                                    if (ok) {
                                        break;
                                    }
                                }
                            }
                            else {
                                ok = ni.isConnectedOrConnecting();
                                if (ok) {
                                    break;
                                }
                            }
                        }
                    }
                    catch (NullPointerException e) {
                        // A NullPointerException from any network makes the result fall back to
                        // !wifiOnly, even if a good network was found. That is true for a plain
                        // check and false when Wi-Fi is required.
                        bad = true;
                    }
                }

                return bad ? !wifiOnly : ok;
            }
            else {
                return !wifiOnly;
            }
        }
        return !wifiOnly;
    }

    public static boolean isHttpUrl(String text) {
        // Lower-cased with Locale.US so locale-specific case rules cannot change the prefix test;
        // a null text throws NullPointerException.
        text = text.toLowerCase(Locale.US);
        return text.startsWith("http://") || text.startsWith("https://");
    }

    public static boolean isImageFile(String url) {
        url = url.toLowerCase(Locale.US);
        // Only the end of the whole string is checked, so an address with a query after the
        // extension does not count as an image.
        return url.endsWith(".png") || url.endsWith(".jpe") || url.endsWith(".jpeg") || url.endsWith(".jpg") || url.endsWith(".bmp") || url.endsWith(".gif");
    }

    public static boolean isMuted(Context context) {
        // Starts as muted, so a missing AudioManager or any exception reports muted. From API 23
        // the music stream's mute state decides; before that, fixed-volume devices count as muted,
        // otherwise a music volume of 0 does.
        boolean muted = true;

        try {
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            if (audioManager != null) {
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    muted = audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
                }
                else if (audioManager.isVolumeFixed()) {
                    muted = true;
                }
                else {
                    int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    muted = vol == 0;
                }
            }
        }
        catch (Exception e) {}

        return muted;
    }

    /**
     * Walks by code point, so characters outside the basic plane are tested whole.
     * Character.isDigit accepts any Unicode decimal digit, not just 0-9. Null gives false and an
     * empty text gives true.
     */
    public static boolean isDigitsOnly(CharSequence s) {
        if (s == null) {
            return false;
        }
        final int len = s.length();
        for (int i = 0; i < len; ) {
            int cp = Character.codePointAt(s, i);
            if (!Character.isDigit(cp)) {
                return false;
            }
            i += Character.charCount(cp);
        }
        return true;
    }

    /**
     * Returns the MD5 of the rest of the stream as 32 lower-case hex digits, or null if MD5 is
     * unavailable or reading fails. The stream is closed once reading has been attempted.
     */
    public static String computeMd5(InputStream is) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e) {
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }

            byte[] md5sum = digest.digest();
            // Signum 1 keeps the 128-bit value non-negative; toString(16) drops leading zeros, so
            // a digest whose first byte is 0x0f gives 31 digits, which %32s pads with a space that
            // becomes '0'.
            BigInteger bigInt = new BigInteger(1, md5sum);
            return String.format("%32s", bigInt.toString(16)).replace(' ', '0');
        }
        catch (IOException e) {
            return null;
        }
        finally {
            try {
                is.close();
            }
            catch (IOException e) {
            }
        }
    }

    /**
     * From API 23, ADJUST_MUTE or ADJUST_UNMUTE is sent with flags 0, so no volume panel is shown;
     * older versions use setStreamMute. Any exception is swallowed.
     */
    public static void adjustVolume(Context context, boolean mute) {
        try {
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    audioManager.adjustStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            mute? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE,
                            0);
                }
                else {
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
                }

            }
        }
        catch (Exception e) {}
    }

    /**
     * False for a null url or when no app handles the VIEW intent, true once the start call
     * returns; Uri.parse does not validate the text. NEW_TASK lets a non-Activity context start
     * it.
     */
    public static boolean openUrl(Context context, String url) {
        if (url == null) {
            return false;
        }

        try {
            final Uri uri = Uri.parse(url);
            final Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(uri);
            startActivity(context, intent);
            return true;
        }
        catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Null, empty, whitespace-only and non-numeric texts all give -1, so a real "-1" cannot be
     * told apart. The text is not trimmed before parsing, so " 5" also gives -1.
     */
    public static int parseIntOrDefault(String text) {
        if (text == null || text.trim().length() == 0) {
            return -1;
        }

        try {
            return Integer.parseInt(text);
        }
        catch (NumberFormatException e) {
            return -1;
        }
    }

    /***
     * 顯示檔案大小
     */
    public static String formatFileSize(long size) {
        // Thresholds are strict: 1024 gives "1024 Bytes", 1536 gives "1.50 KB", and exactly
        // 1048576 gives "1024.00 KB". The two decimals follow the default locale, so the separator
        // may be a comma.
        StringBuilder sb = new StringBuilder();
        Formatter formatter = new Formatter();
        if (size > 1048576) {
            formatter.format("%.2f", (float) size / 1048576);
            sb.append(formatter.toString());
            sb.append(" MB");
        }
        else if (size > 1024) {
            formatter.format("%.2f", (float) size / 1024);
            sb.append(formatter.toString());
            sb.append(" KB");
        }
        else {
            sb.append(size);
            sb.append(" Bytes");
        }

        formatter.close();

        return sb.toString();
    }

    /**
     * 移除真正的空白定義字元
     */
    public static String trimWhitespace(String text) {
        // ch <= ' ' 則它是空白字元
        int len = text.length();

        int st = 0;
        // Besides every char up to U+0020, which already covers tab and the control characters,
        // the ideographic space U+3000 is trimmed from both ends.
        while (st < len && (text.charAt(st) <= ' ' || text.charAt(st) == '\t' || text.charAt(st) == 0x3000)) {
            st++;
        }
        while (st < len && (text.charAt(len - 1) <= ' ' || text.charAt(len - 1) == '\t' || text.charAt(len - 1) == 0x3000)) {
            len--;
        }
        // The same instance is returned when nothing was trimmed; an all-blank text becomes empty,
        // and a null text throws NullPointerException.
        return ((st > 0) || (len < text.length())) ? text.substring(st, len) : text;
    }

    /**
     * Counts work under that unique name still ENQUEUED or BLOCKED, blocking the calling thread
     * for up to 2 seconds; a timeout, interruption or failed query gives 0.
     */
    public static int getPendingWorkCount(Context context, String workName) {
        WorkQuery query = WorkQuery.Builder.fromUniqueWorkNames(Collections.singletonList(workName))
                .addStates(Arrays.asList(WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED))
                .build();

        Future<List<WorkInfo>> future = WorkManager.getInstance(context).getWorkInfos(query);
        try {
            return future.get(2, TimeUnit.SECONDS).size();
        }
        catch (ExecutionException | InterruptedException | TimeoutException e) {
            return 0;
        }
    }

    public static boolean isOnline(Context context) {
        return isNetworkConnected(context, false);
    }

    public static boolean isEqualOrBothNull(String s1, String s2) {
        return (s1 == null && s2 == null) || (s1 != null && s1.equals(s2));
    }

    public static void executeTask(AsyncTask task, Object... params) {
        // Runs on the executor NovelApp supplies rather than AsyncTask's default serial executor.
        task.executeOnExecutor(NovelApp.getExecutor(), params);
    }

    public static void startActivity(Context context, Intent intent) {
        // Logs a fixed debug line first, then does nothing for a null intent;
        // ActivityNotFoundException from the start call reaches the caller.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    // The names the callers use.
    public static boolean isNetworkAvailable(Context context) { return isNetworkConnected(context, false); }
    public static boolean isNetworkAvailable(Context context, boolean wifiOnly) { return isNetworkConnected(context, wifiOnly); }
    public static boolean isWifiConnected(Context context, boolean wifiOnly) { return isNetworkConnected(context, wifiOnly); }
    /** Downloads need a network, and Wi-Fi when the update check is limited to it. */
    public static boolean canDownload(Context context) {
        // The Wi-Fi-only update preference becomes wifiOnly, so when it is set only a connected
        // Wi-Fi network allows downloads.
        return isNetworkConnected(context, PrefsHelper.getInstance(context).is_check_novel_update_on_wifi());
    }

    public static Spanned fromHtml(String text) { return toSpanned(text); }
    public static String escapeHtml(String text) { return text == null ? null : android.text.TextUtils.htmlEncode(text); }
    /**
     * Unlike trimWhitespace, a null text gives an empty string here.
     */
    public static String trim(String text) { return text == null ? "" : trimWhitespace(text); }
    public static String formatLine(String line) { return trimWhitespace(line); }
    /**
     * After trimming, each run of whitespace matched by \s, which by default is ASCII whitespace
     * only, becomes one space.
     */
    public static String normalizeChapterName(String name) { return name == null ? null : trimWhitespace(name).replaceAll("\\s+", " "); }
    public static String getIndent(Context context) { return UiUtils.getIndentString(context); }
    public static String getParagraphIndent(Context context) { return UiUtils.getIndentString(context); }

    /** -1 for a text that is not a number. */
    public static int parseInt(String text) { return parseIntOrDefault(text); }
    public static int toInt(String text) { return parseIntOrDefault(text); }
    /** The page of a chapter named like "name (2/5)", 1 when none. */
    public static int getPageIdx(String chapterName) { return chapterName == null ? 1 : parseLeadingNumber(chapterName); }

    public static String getChecksum(InputStream in) { return computeMd5(in); }
    public static String detectEncoding(byte[] data) throws IOException { return detectCharset(new java.io.ByteArrayInputStream(data)); }

    /**
     * isValidUrl trims before the scheme check but isSyncableUrl does not, so a text with a
     * leading space before the scheme is valid yet not syncable.
     */
    public static boolean isValidUrl(String url) { return url != null && isHttpUrl(url.trim()); }
    /** Links of the web (http/https) are kept in sync; local files and documents are not. */
    public static boolean isSyncableUrl(String url) { return url != null && isHttpUrl(url); }
    /** Names the app keeps for itself in its folders (its caches, the system's thumbnails). */
    public static boolean isIgnoredName(String name) {
        return name != null && (name.equals("cache") || name.equals("cover") || name.equals("tmp") || name.equals(".nomedia"));
    }
    /**
     * Beyond the fixed names, any name starting with a dot is ignored as well.
     */
    public static boolean isIgnoredFile(String name) { return isIgnoredName(name) || (name != null && name.startsWith(".")); }

    /** A sub-folder of the app's download folder, e.g. "bookshelf". */
    public static String getFolderPath(Context context, String name) {
        String root = PrefsHelper.getInstance(context).getDownloadFolder();
        // Null when no download folder is set; the folder is not created here.
        return root == null ? null : new java.io.File(root, name).getAbsolutePath();
    }
    public static String getDirPath(Context context, String name) { return getFolderPath(context, name); }

    public static boolean openInBrowser(Context context, String url) { return openUrl(context, url); }
    public static boolean openBrowser(Context context, String url) { return openUrl(context, url); }
    public static boolean openLink(Context context, String url) { return openUrl(context, url); }
    public static boolean openUri(Context context, String uri) { return openUrl(context, uri); }
    public static boolean isActivityAvailable(Context context, Class<?> activity) {
        return context.getPackageManager().resolveActivity(new Intent(context, activity), 0) != null;
    }

    public static boolean isPackageInstalled(Context context, String packageName) { return getPackageInfo(context, packageName) != null; }
    /**
     * 0 when the package is not found.
     */
    public static int getVersionCode(Context context, String packageName) {
        PackageInfo pi = getPackageInfo(context, packageName);
        return pi == null ? 0 : pi.versionCode;
    }
    public static String getAppVersionName(Context context, String packageName) {
        PackageInfo pi = getPackageInfo(context, packageName);
        return pi == null ? null : pi.versionName;
    }
    /**
     * NameNotFoundException becomes null, which the callers above turn into false, 0 or null.
     */
    private static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The paid pass that removes the ads: only a purchase the billing confirmed sets it. */
    public static boolean hasAdPass(Activity activity) { return PrefsHelper.getInstance(activity).isSubscribe(); }
    public static void manageSubscription(Activity activity, String sku) {
        // Opens the store's subscription page for this sku and this app's package through openUrl,
        // which returns false if no app can show it.
        openUrl(activity, "https://play.google.com/store/account/subscriptions?sku=" + sku + "&package=" + activity.getPackageName());
    }

    public static void execute(AsyncTask task, Object... params) { executeTask(task, params); }
    /**
     * Parallel runs on AsyncTask's shared thread pool; serial runs one task at a time in
     * submission order. The other variants use the NovelApp executor through executeTask.
     */
    public static void executeParallel(AsyncTask task, Object... params) { task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params); }
    public static void executeAsync(AsyncTask task, Object... params) { executeTask(task, params); }
    public static void executeAsyncOnSerial(AsyncTask task, Object... params) { task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params); }
}

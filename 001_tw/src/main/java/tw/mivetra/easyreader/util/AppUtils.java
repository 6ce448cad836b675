/*
 * Static helpers for app-wide chores: reading the package version, choosing the launcher icon from
 * preferences, opening the system settings page, finding the storage folders, and sending share or
 * feedback intents. Most helpers read the PrefsHelper singleton for the current settings. Each
 * activity launch goes through safeStartActivity, which logs the call and ignores a null intent.
 * The one-line methods at the end forward to the main helpers under other names.
 */
package tw.mivetra.easyreader.util;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.LocalNovel;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;

public abstract class AppUtils {

    /**
     * b() to e() return fixed strings. They are used only as inputs to PluginsHelper.de in
     * getPluginKey.
     */
    private static String b() {
        return "-92_-126_9_37_-123_-37_105_35_-10_95_-34_47_-23_1_91_86_-112_84_70_-13_100_-55_-65_106_28_-25_69_78_-86_-31_56_32_101_-48_-12_-91_1_-110_27_96_-87_-110_-3_-87_27_-32_76_40_96_21_101_-33_-103_-56_-102_-115_112_87_-55_-102_-28_9_-19_86_-80_-70_118_4_86_14_-101_119_";
    }

    private static String c() {
        return "-39_-48_42_-99_37_-111_43_104_-34_54_68_7_-35_-84_42_102_-5_-96_68_-56_-55_63_3_-32_-125_84_97_85_5_62_104_-104_-46_-111_107_102_24_17_83_28_7_-3_-47_61_126_115_-85_-103_28_68_-53_31_80_-61_-69_-20_31_61_75_-40_64_111_-99_-56_-29_81_7_-33_-25_-53_-48_16_-27_-62_-94_18_92_119_98_-123_";
    }

    private static String d() {
        return "122_-121_21_62_-48_-95_101_-99_25_44_-34_72_54_34_-81_-86_-109_-19_-38_100_127_-76_55_66_-31_-2_-40_-52_66_46_-82_-74_-28_-110_25_54_-28_-92_99_28_-67_86_-56_34_106_74_-105_91_-53_122_-25_-120_-23_58_96_127_-8_126_-105_-27_28_-75_107_-5_19_123_18_32_-48_72_52_99_";
    }

    private static String e() {
        return "108_-25_8_76_70_18_-15_68_-56_34_23_40_-14_65_-21_-99_31_-39_102_-22_127_90_22_84_";
    }

    public static String getPluginKey(Context c) {
        // Concatenates eight pieces in a fixed order. Results of PluginsHelper.bro(1, 4, 6, 8)
        // alternate with the strings from b(), c(), d() and e(). Each piece passes through de with
        // a second argument that counts down from 8 to 1. Changing any piece, its argument or the
        // order changes the returned key.
        return PluginsHelper.getInstance(c).de(PluginsHelper.getInstance(c).bro(1),8) +
                PluginsHelper.getInstance(c).de(b(),7) +
                PluginsHelper.getInstance(c).de(c(),6) +
                PluginsHelper.getInstance(c).de(PluginsHelper.getInstance(c).bro(4),5) +
                PluginsHelper.getInstance(c).de(d(),4) +
                PluginsHelper.getInstance(c).de(PluginsHelper.getInstance(c).bro(6),3) +
                PluginsHelper.getInstance(c).de(e(),2) +
                PluginsHelper.getInstance(c).de(PluginsHelper.getInstance(c).bro(8),1);
    }

    public static String getVersionName(Context c) {
        // Stays empty when the package lookup throws NameNotFoundException.
        String ver = "";
        PackageInfo info;
        try {
            info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            ver = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return ver;
    }

    public static int getVersionCode(Context c) {
        // Stays -1 when the package lookup fails, so callers can tell failure apart from a real
        // code.
        int ver = -1;
        PackageInfo info;
        try {
            info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            ver = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return ver;
    }

    public static int getCurrentLauncherIconRes(Context c) {
        PrefsHelper ph = PrefsHelper.getInstance(c);
        return getLauncherIconRes(ph.getLauncherIconType());
    }

    /**
     * Maps a stored icon type to a resource: 1 selects the cn icon, 2 rect, 3 rect_cn and 4 old.
     * Any other value, including 0, gets the default icon. From API 26 (O) the drawable set is
     * used, otherwise the mipmap set. For example, type 3 on API 26 gives
     * R.drawable.ic_launcher_rect_cn. The initial value is always overwritten by one of the two
     * switches.
     */
    public static int getLauncherIconRes(int type) {
        int res = R.mipmap.ic_launcher;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            switch (type) {
                default:
                    res = R.drawable.ic_launcher;
                    break;
                case 1:
                    res = R.drawable.ic_launcher_cn;
                    break;
                case 2:
                    res = R.drawable.ic_launcher_rect;
                    break;
                case 3:
                    res = R.drawable.ic_launcher_rect_cn;
                    break;
                case 4:
                    res = R.drawable.ic_launcher_old;
                    break;
            }
        } else {
            switch (type) {
                default:
                    res = R.mipmap.ic_launcher;
                    break;
                case 1:
                    res = R.mipmap.ic_launcher_cn;
                    break;
                case 2:
                    res = R.mipmap.ic_launcher_rect;
                    break;
                case 3:
                    res = R.mipmap.ic_launcher_rect_cn;
                    break;
                case 4:
                    res = R.mipmap.ic_launcher_old;
                    break;
            }
        }

        return res;
    }

    /**
     * open an app detail page
     *
     * @param c
     * @param pkgName
     */
    public static boolean openAppDetailsSettings(Context c, String pkgName) {
        boolean ret = true;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkgName));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, for example the
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            safeStartActivity(c, intent);
        } catch (ActivityNotFoundException e) {
            // false only when no activity can show the page; other exceptions still propagate.
            ret = false;
        }
        return ret;
    }

    public static boolean openOwnAppSettings(Context c) {
        return openAppDetailsSettings(c, c.getPackageName());
    }

    /**
     * From Android Q the folder is "easyreader" inside the app's external files path. Before Q it
     * is "easyreader" at the root of shared external storage, and only while that storage is
     * mounted. Returns null when no path is available, the folder cannot be created, or a plain
     * file already has that name.
     */
    public static String getAppDirectory(Context context) {
        File ext_dir = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String path = IOUtils.getExternalFilesPath(context);
            if (path != null) {
                ext_dir = new File(path, "easyreader");
                if (!ext_dir.exists()) {
                    if (!ext_dir.mkdirs()) {
                        ext_dir = null;
                    }
                }
            }
        } else {
            try {
                String state = Environment.getExternalStorageState();
                if (state.equals(Environment.MEDIA_MOUNTED)) {
                    ext_dir = new File(Environment.getExternalStorageDirectory(), "easyreader");
                }
            } catch (NullPointerException e) {
                ext_dir = null;
            }
        }

        // The pre-Q branch never creates the folder, so it is made here. On Q the folder was
        // already created above, so this step only confirms that it is a directory.
        if (ext_dir != null) {
            if (!ext_dir.exists()) {
                if (ext_dir.mkdirs()) {
                    return ext_dir.getAbsolutePath();
                }
            } else {
                if (ext_dir.isDirectory()) {
                    return ext_dir.getAbsolutePath();
                }
            }
        }

        return null;
    }

    public static boolean isSyncReady(Context context) {
        PrefsHelper ph = PrefsHelper.getInstance(context);
        // Sync counts as ready only when all three preference flags are set.
        return ph.isSyncOn() && ph.isSyncAccountSet() && ph.isSyncAuthorized();
    }

    /**
     * Records the file as a folder entry (dir 1) of the root folder "x", stamped with the current time.
     */
    public static void addLocalNovel(Context context, File file) {
        LocalNovel local = new LocalNovel();
        local.folder = "x";
        local.dir = 1;
        local.path = file.getAbsolutePath();
        local.name = file.getName();
        local.timestamp = TimeUtils.getCurrentTimeMillis();
        MyDatabase.getInstance(context).localNovelDao().insertNovels(local);
    }

    public static boolean isLargeFile(File file) {
        boolean ret = false;
        if (file != null && file.exists()) {
            ret = isOverSizeThreshold(file.length());
        }
        return ret;
    }

    /**
     * The threshold is 100000 bytes. For example, 100000 gives false and 100001 gives true.
     */
    public static boolean isOverSizeThreshold(long size) {
        return size > 100000L;
    }

    /**
     * True only when the file's name is exactly "txt" and its parent path string equals the stored
     * storage directory. The match is textual: storage "/sdcard/easyreader" and f
     * "/sdcard/easyreader/txt" give true, but a trailing slash on either side gives false.
     */
    public static boolean isInTxtDirectory(Context context, File f) {
        boolean ret = false;

        if (f == null) {
            return ret;
        }

        String name = f.getName();
        if (name.equals("txt")) {
            PrefsHelper ph = PrefsHelper.getInstance(context);
            String path = ph.getStorageDir();
            if (path == null) {
                return ret;
            }

            ret = f.getParent().equals(path);
        }

        return ret;
    }

    public static boolean isTxtPath(Context context, String path) {
        if (path == null) {
            return false;
        }

        File f = new File(path);
        return isInTxtDirectory(context, f);
    }

    /**
     * Only builds the "<storageDir>/txt" path; the folder is not created here.
     */
    public static String getTxtDirectory(Context context) {
        PrefsHelper ph = PrefsHelper.getInstance(context);
        String path = ph.getStorageDir();

        File txt = new File(path, "txt");

        return txt.getAbsolutePath();
    }

    public static void sendFeedbackEmail(final Context context, String subject, String body) {
        String[] contacts = new String[]{"feedback@mail.example"};

        // Only the first collected URI is attached, because EXTRA_STREAM takes a single Uri for
        // ACTION_SEND.
        ArrayList<Uri> uris = new ArrayList<>(2);
        final Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_EMAIL, contacts);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        String log = NovelApp.getLogFilePath();
        if (log != null) {
            File f = new File(log);
            if (f.exists()) {
                // attach the log only when it is at most 3 MB
                if (f.length() > 0 && f.length() <= 3145728L) {
                    Uri uri = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        try {
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            uri = FileProvider.getUriForFile(context,
                                    "tw.mivetra.easyreader.fileProvider", f);
                        } catch (Exception e) {
                        }
                    } else {
                        uri = Uri.fromFile(f);
                    }

                    if (uri != null) {
                        uris.add(uri);
                    }
                }
            }
        }

        intent.setAction(Intent.ACTION_SEND);
        if (!uris.isEmpty()) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }

        // The message/rfc822 type keeps the chooser to apps that handle mail.
        intent.setType("message/rfc822");

        try {
            safeStartActivity(context, Intent.createChooser(intent, context.getString(R.string.dialog_title_feedback)));
        } catch (ActivityNotFoundException e) {
            // Only a missing handler shows the toast; other launch errors propagate to the caller.
            UiUtils.showToast(context, R.string.msg_no_email_client);
        }
    }

    /**
     * Builds HTML joined with <br/> and converts it with ToolUtils.fromHtml. The storage line is
     * added only while WRITE_EXTERNAL_STORAGE is missing, so with the permission granted only the
     * app name and general notice remain.
     */
    public static CharSequence getPermissionNotice(Context context) {
        StringBuilder b = new StringBuilder();
        b.append(context.getString(R.string.app_name));
        b.append(context.getString(R.string.msg_permission_need));
        b.append("<br/>");
        if (!PermissionUtils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            b.append("* ");
            b.append(context.getString(R.string.msg_permission_storage));
            b.append("<br/>");
        }
        return ToolUtils.fromHtml(b.toString());
    }

    /**
     * For a file "book.txt" this gives " == book.txt == ".
     */
    public static String formatFileTag(File file) {
        StringBuilder b = new StringBuilder();
        b.append(" == ");
        b.append(file.getName());
        b.append(" == ");
        return b.toString();
    }

    /**
     * The shared text is the title and URL, then a "--" signature block with the app name and
     * fixed links. A null context returns silently. When no app can take the send intent, a toast
     * is shown instead of throwing.
     */
    public static void shareText(Context context, String title, String url) {
        if (context == null) {
            return;
        }

        StringBuilder b = new StringBuilder();
        b.append(title);
        b.append("\n");
        b.append(url);
        b.append("\n\n");
        b.append("--");
        b.append("\n");
        b.append(context.getString(R.string.app_name));
        b.append("\n");
        b.append("Google Play: ");
        b.append("https://link.example/app");
        b.append("\n");
        b.append("\u7c89\u7d72\u5718: ");
        b.append("https://link.example/fans");
        b.append("\n");
        b.append("Twitter: ");
        b.append("@sampleapp");
        b.append("\n\n");

        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.label_good_novel));
        intent.putExtra(Intent.EXTRA_TEXT, b.toString());
        intent.setType("text/plain");
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            safeStartActivity(context, intent);
        } else {
            UiUtils.showToast(context, R.string.msg_no_avail_apps);
        }
    }

    /**
     * Logs the call and starts the activity; a null intent is ignored.
     */
    public static void safeStartActivity(Context context, Intent intent) {
        // The message is logged before the null check, so every call is logged, including ignored
        // ones.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    // The permissions the app asks for at start.
    public static final String REQUIRED_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String[] REQUIRED_PERMISSIONS = {REQUIRED_PERMISSION};
    /**
     * PERMISSIONS and REQUIRED_PERMISSIONS are the same array object, so writing to an element of
     * one changes the other.
     */
    public static final String[] PERMISSIONS = REQUIRED_PERMISSIONS;

    /** The app theme style in use (dark or light), for the colours of notifications. */
    public static int getAppTheme(Context c) {
        return PrefsHelper.getInstance(c).isCurAppThemeDark() ? R.style.AppDarkTheme : R.style.AppLightTheme;
    }

    /** The theme's main colour resource (also a plain placeholder drawable). */
    public static int getThemeRes(Context c) {
        return PrefsHelper.getInstance(c).isCurAppThemeDark() ? R.color.colorPrimaryDark : R.color.colorPrimary;
    }

    /** The settings page of this app; null when no activity shows it. */
    public static Intent getAppSettingsIntent(Context c) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + c.getPackageName()));
        // hasSettingsPage relies on this null result to tell whether any activity can show the
        // page.
        return intent.resolveActivity(c.getPackageManager()) != null ? intent : null;
    }

    public static boolean hasSettingsPage(Context c) {
        return getAppSettingsIntent(c) != null;
    }

    public static String getAppName(Context c) {
        return c.getString(R.string.app_name);
    }

    /** True when path is the download folder itself. */
    public static boolean isDownloadFolder(Context c, String path) {
        String dl = PrefsHelper.getInstance(c).dLFolder();
        // Both paths are made absolute before comparing. A relative path resolves against the
        // process working directory, and ".." segments are not collapsed, so "a/../dl" does not
        // equal "dl".
        return path != null && dl != null && new File(path).getAbsolutePath().equals(new File(dl).getAbsolutePath());
    }

    /** True for a folder inside the app's own storage (its files or external files folders). */
    public static boolean isAppStorageDir(Context c, File dir) {
        String path = dir.getAbsolutePath();
        String ext = IOUtils.getExternalFilesPath(c);
        // Prefix match against the parent of the internal files folder and the parent of the
        // external files folder. Any path under either parent counts, including cache and other
        // sibling folders.
        return path.startsWith(c.getFilesDir().getParent()) || (ext != null && path.startsWith(new File(ext).getParent()));
    }

    /** A folder of the app's storage is shown by its own name. */
    public static String getDisplayName(File dir) {
        return dir.getName();
    }

    // The names the callers use for the members above.
    public static boolean openAppSettings(Context c) { return openOwnAppSettings(c); }
    public static boolean tryOpenAppSettings(Context c) { return openOwnAppSettings(c); }
    public static void shareNovel(Context c, String title, String url) { shareText(c, title, url); }
    public static void shareUrl(Context c, String title, String url) { shareText(c, title, url); }
    public static void share(Context c, String title, String url) { shareText(c, title, url); }
    public static void sendFeedback(Context c, String subject, String body) { sendFeedbackEmail(c, subject, body); }
    public static void sendEmail(Context c, String subject, String body) { sendFeedbackEmail(c, subject, body); }
    public static boolean isLargeFile(long size) { return isOverSizeThreshold(size); }
    public static boolean isLargeSize(long size) { return isOverSizeThreshold(size); }
    public static int getAppIconRes(Context c) { return getCurrentLauncherIconRes(c); }
    public static int getAppIconResId(Context c) { return getCurrentLauncherIconRes(c); }
    public static int getLauncherIconResource(int type) { return getLauncherIconRes(type); }
    /**
     * In these four permission aliases the boolean argument is ignored; all of them return the
     * same notice.
     */
    public static CharSequence getPermissionMessage(Context c, boolean all) { return getPermissionNotice(c); }
    public static CharSequence getStoragePermissionMessage(Context c, boolean all) { return getPermissionNotice(c); }
    public static CharSequence getPermissionMsg(Context c, boolean all) { return getPermissionNotice(c); }
    public static String buildPermissionMessage(Context c, boolean all) { return getPermissionNotice(c).toString(); }
    public static long currentTime() { return TimeUtils.getCurrentTimeMillis(); }
    public static String formatTime(long time) { return TimeUtils.formatCompactDateTime(time); }
    /**
     * The 0–255 value is scaled to a fraction. For example, 255 gives 1.0 and 128 gives about
     * 0.502.
     */
    public static void setBrightness(android.app.Activity a, int brightness) { UiUtils.setScreenBrightness(a, brightness / 255f); }
}

/*
 * Routes an incoming intent to the right screen: EPUB or text files go to a reader, backup files
 * go to the restore screen, and shared web links go to the web parser. A file URI or a content URI
 * that maps to a real path is handled at once. A Google Drive content URI is opened directly by
 * its URI. Any other content URI is handed to DeepUriParser on a background thread, which posts a
 * ParseResult on the bus for onEvent to handle. Every route finishes the activity; the background
 * route finishes only once onEvent runs.
 */
package tw.mivetra.easyreader.ui.novel;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.data.LocalNovel;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.ui.BaseActivity;
import tw.mivetra.easyreader.ui.RestoreActivity;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.EPubUtils;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.ZipUtils;

public class DeepLinkActivity extends BaseActivity {

    /**
     * Carries the outcome of one background parse: either an error text, or a path that may still
     * be null when the URI could not be resolved.
     */
    static class ParseResult {
        String path;
        String error;
        ParseResult(String path, String error) {
            this.path = path;
            this.error = error;
        }
    }

    /**
     * Static, so it keeps no reference to the activity instance beyond the context it is given; it
     * reports back only through the bus.
     */
    private static class DeepUriParser implements Runnable {
        Context context;
        String url;
        DeepUriParser(Context context,String url) {
            this.context = context;
            this.url = url;
        }

        /**
         * Posts exactly one ParseResult per run, whether it succeeds or not, so the waiting
         * activity always gets an answer.
         */
        @Override
        public void run() {
            Uri uri = Uri.parse(url);
            ParseResult result;
            try {
                // resolve the uri to a local path
                String path = IOUtils.resolvePath(context,uri);

                // save the folder of a supported file to db
                if (path != null && (EPubUtils.isEpub(path) || path.toLowerCase(Locale.US).endsWith(".txt"))) {
                    File file = new File(path);
                    File parent = file.getParentFile();
                    LocalNovel novel = new LocalNovel();
                    novel.site = "x";
                    novel.type = 1;
                    // The saved entry is the containing folder, not the file: for
                    // "/sdcard/Books/a.txt" it stores path "/sdcard/Books" and name "Books".
                    novel.path = parent.getAbsolutePath();
                    novel.name = parent.getName();
                    novel.timestamp = TimeUtils.now();
                    MyDatabase.getInstance(context).localNovelDao().insert(novel);
                }
                // The path may be null here with no error; onEvent treats that as an unexpected
                // error.
                result = new ParseResult(path, null);
            } catch (Exception e) {
                // Any failure, from resolving the path or from the insert, becomes an error result
                // holding the exception's text.
                log.error("Err:",e);
                result = new ParseResult(null, e.toString());
            }

            BusHelper.getInstance().post(result);
        }
    }

    /**
     * Shared with the static nested parser, which logs through it.
     */
    protected static final Logger log = LoggerFactory.getLogger(DeepLinkActivity.class.getSimpleName());

    @Override
    protected int getLayoutId() {
        return R.layout.activity_deeplink;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the views created from then on.
        UiUtils.setupTheme(this);
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);

        // Registered before any background parse can start, so the posted ParseResult has a
        // subscriber; onDestroy undoes this.
        BusHelper.getInstance().register(this);

        Intent intent = getIntent();
        Uri uri;
        String action = intent.getAction();
        String type = intent.getType();

        if( Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.toLowerCase().startsWith("text/") || type.toLowerCase().startsWith("application/") ) {
                String str = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (str == null) {
                    uri = intent.getData();

                    if (uri == null) {
                        // take the first uri from the clip data
                        ClipData clipdata = intent.getClipData();
                        if (clipdata != null) {
                            int count = clipdata.getItemCount();
                            // Takes the first item that carries a URI. If none does, uri stays
                            // null and the check below rejects the intent.
                            for (int i = 0; i < count; i++) {
                                uri = clipdata.getItemAt(i).getUri();
                                if (uri != null) {
                                    break;
                                }
                            }
                        }
                    }

                } else {
                    str = str.toLowerCase();
                    if (str.startsWith("http://") || str.startsWith("https://")) {
                        Intent i = new Intent(this, WebNovelParseActivity.class);
                        i.putExtra("tw.mivetra.easyreader.URL", intent.getStringExtra(Intent.EXTRA_TEXT));
                        startActivity(i);
                        finish();
                        return;

                    } else if (str.startsWith("file://")) {
                        uri = Uri.parse(intent.getStringExtra(Intent.EXTRA_TEXT));

                    } else {
                        log.error("failed to parse deeplink: {}", str);
                        UiUtils.showToastText(this, getString(R.string.msg_invalid_url, intent.getStringExtra(Intent.EXTRA_TEXT)));
                        finish();
                        return;
                    }
                }
            } else {
                uri = null;
            }

        } else {
            uri = intent.getData();
        }

        if (uri == null) {
        	log.error("failed to parse deeplink, has null uri");
        	UiUtils.showToast(this, R.string.msg_invalid_file);
        	finish();
            return;
        }
        log.debug("initial deeplink: {}", uri);

        String surl = uri.toString();

        // content uri: use its display name and, if possible, a real file path
        if (FileUtils.isContentUri(surl) ) {
            // A content URI has no usable file name, so the display name decides the backup and
            // file-type checks.
            String txt_name = FileUtils.getDisplayName(this, uri);
            if (txt_name == null) {
                UiUtils.showToast(this, R.string.toast_msg_unexpected_error);
                finish();
                return;
            }

            if (isBackupFile(txt_name)) {
                openRestoreFile(txt_name, uri);
                return ;
            }

            // The result is either a real file path or, when none can be found, still a content
            // URI string.
            String txt_path = FileUtils.getPath(this, uri, false, true);

            // A real path that FileObj reports as having no document is dropped in favour of the
            // original content URI, so it takes the content route below.
            if (!FileUtils.isContentUri(txt_path)) {
                FileObj fo = new FileObj(this, txt_path);
                if (fo.hasNoDocument()) {
                    txt_path = surl;
                }
            }

            if (FileUtils.isContentUri(txt_path)) {
                // A Drive URI is opened as a URI. The size read from it picks the paged reader for
                // large text files, and the record's path is stored as "GoogleDrive|" followed by
                // the URI.
                if (FileUtils.isGoogleDriveUri(uri)) {
                    Intent i;
                    long size = FileUtils.getFileSize(this, uri);
                    if (EPubUtils.isEpub(txt_name)) {
                        i = new Intent(this, EPubActivity.class);
                    } else if (txt_name.endsWith(".txt")) {

                        if ( AppUtils.isLargeSize(size)) {
                            i = new Intent(this, PagedTxtNovelActivity.class);
                        } else {
                            i = new Intent(this, TxtNovelActivity.class);
                        }
                    } else {
                        i = null;
                    }
                    if (i == null) {
                        UiUtils.showToast(this, R.string.msg_invalid_file);
                    } else {
                        LocalNovel novel = new LocalNovel();
                        novel.site = "x";
                        novel.path = "GoogleDrive|" + surl;
                        novel.name = txt_name;
                        novel.timestamp = TimeUtils.now();
                        NovelApp.getExecutor().execute(() -> saveDriveNovel(novel));
                        i.putExtra("tw.mivetra.easyreader.NAME", txt_name);
                        i.putExtra("tw.mivetra.easyreader.EXTRA_PATH", novel.path);
                        i.putExtra("tw.mivetra.easyreader.EXTRA_DEEP_LINK", true);
                        startActivity(i);
                    }
                    finish();

                } else {
                    // resolved in background, the result arrives in onEvent
                    DeepUriParser parser = new DeepUriParser(this, surl);
                    NovelApp.runInBackground(parser);
                }
                return;
            }
            // From here on the resolved real path is handled like any file URI.
            uri = Uri.parse(txt_path);
        }

        // Null for URIs with no path part, such as opaque ones.
        String path = uri.getPath();
        if (path == null) {
            UiUtils.showToast(this, R.string.toast_msg_unexpected_error_no_path);
            finish();
            return;
        }

        File file = new File(path);
        // Strips a leading "/file" segment, so "/file/sdcard/a.txt" becomes "/sdcard/a.txt";
        // replace removes every occurrence, not just the first.
        if (file.getAbsolutePath().startsWith("/file")) {
            file = new File(file.getAbsolutePath().replace("/file", ""));
        }

        if (!file.exists()) {
            UiUtils.showToast(this, R.string.toast_msg_unexpected_error);
            finish();
            return;
        }

        // Backup detection runs before the reader choice, so a zip or .bkp file goes to restore
        // even though it exists as a plain file.
        if (isBackupFile(file.getName())) {
            openRestoreFile(file.getName(), Uri.fromFile(file));
            return ;
        }

        // updateRecent is true because this route has not saved the file yet, whereas the
        // background parser has already saved its folder.
        openLocalFile(file.getAbsolutePath(), true);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no later parse result reaches a destroyed
        // activity.
        BusHelper.getInstance().unregister(this);
        super.onDestroy();
    }

    /**
     * An error wins over a path. A null path without an error shows a generic message. Otherwise
     * the file opens without another database insert.
     */
    @Subscribe
    public void onEvent(ParseResult arg) {
        if (arg.error != null) {
            UiUtils.showToastText(this, arg.error);
            finish();
            return;
        }

        if (arg.path == null) {
            UiUtils.showToast(this, R.string.toast_msg_unexpected_error);
            finish();
            return;
        }

        openLocalFile(arg.path, false);
    }

    /**
     * EPUB is tested before .txt, and a large text file gets the paged reader. Anything else shows
     * an invalid-file toast. The activity finishes in every case. The database insert runs on the
     * app executor and only when updateRecent is set.
     */
    private void openLocalFile(String path, boolean updateRecent) {
        File file = new File(path);
        Intent i = null;
        String lower = path.toLowerCase();
        log.debug("get translated deeplink: {}", lower);
        if (EPubUtils.isEpub(path)) {
            i = new Intent(this, EPubActivity.class);
        } else if (lower.endsWith(".txt")) {
            if (AppUtils.isLargeFile(file)) {
                i = new Intent(this, PagedTxtNovelActivity.class);
            } else {
                i = new Intent(this, TxtNovelActivity.class);
            }
        }

        if (i == null) {
            UiUtils.showToast(this, R.string.msg_invalid_file);

        } else {
            LocalNovel novel = new LocalNovel();
            novel.site = "x";
            novel.path = path;
            novel.name = file.getName();
            novel.timestamp = TimeUtils.now();
            if (updateRecent) {
                NovelApp.getExecutor().execute(() -> saveNovel(novel));
            }
            i.putExtra("tw.mivetra.easyreader.NAME", file.getName());
            i.putExtra("tw.mivetra.easyreader.EXTRA_PATH", file.getAbsolutePath());
            i.putExtra("tw.mivetra.easyreader.EXTRA_DEEP_LINK", true);
            startActivity(i);
        }

        finish();
    }

    private void openRestoreFile(String name, Uri uri) {
        Intent i = new Intent(this, RestoreActivity.class);
        i.putExtra("tw.mivetra.easyreader.NAME", name);
        i.putExtra("tw.mivetra.easyreader.EXTRA_PATH", uri.toString());
        i.putExtra("tw.mivetra.easyreader.EXTRA_DEEP_LINK", true);
        startActivity(i);
        finish();
    }

    /**
     * Lowercased with Locale.US, so "A.BKP" or "X.CFG" also count; zip detection is left to
     * ZipUtils.
     */
    private boolean isBackupFile(String name) {
        name = name.toLowerCase(Locale.US);
        return name.endsWith(".bkp") || name.endsWith(".cfg") || ZipUtils.isZipFile(name);
    }

    /**
     * Runs only from executor tasks, keeping the insert off the UI thread.
     */
    private void saveNovel(LocalNovel novel) {
        MyDatabase.getInstance(this).localNovelDao().insert(novel);
    }

    private void saveDriveNovel(LocalNovel novel) {
        MyDatabase.getInstance(this).localNovelDao().insert(novel);
    }

}

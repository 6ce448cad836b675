/*
 * Decides what an incoming intent points at and routes it: an http or https link goes to the view
 * model's fetch, a backup file name to RestoreActivity, and any other uri to the view model's
 * import. The view model answers through four LiveData streams observed here. A parse result opens
 * the web reader, an imported file path opens a local reader, and login or verification requests
 * open their own screens while this one stays. A recreated activity skips the routing and keeps
 * waiting on the same observers.
 */
package tw.mivetra.easyreader.ui.deeplink;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.Locale;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.ActivityDeeplinkBinding;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.ui.WebContentActivity;
import tw.mivetra.easyreader.ui.login.LoginActivity;
import tw.mivetra.easyreader.ui.novel.EPubActivity;
import tw.mivetra.easyreader.ui.novel.PagedTxtNovelActivity;
import tw.mivetra.easyreader.ui.novel.TxtNovelActivity;
import tw.mivetra.easyreader.ui.novel.WebNovelActivity;
import tw.mivetra.easyreader.ui.share.activity.BaseActivity;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.EPubUtils;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.UiUtils;

/**
 * Entry point for shared or opened links and files. A web link is parsed by the view model and
 * opens the novel; a txt/epub file is imported and opened in its reader; a backup file goes to
 * the restore screen.
 */
public class DeepLinkActivity extends BaseActivity<DeepLinkActVM, ActivityDeeplinkBinding> {

    /**
     * Opens a link as if it had been shared to the app.
     */
    public static Intent newIntent(Context context, String url) {
        // Built to take the ACTION_SEND branch of onCreate, where an http or https text goes
        // straight to the fetch.
        Intent intent = new Intent(context, DeepLinkActivity.class);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        return intent;
    }

    private DeepLinkActVM getViewModel() {
        return obtainViewModel();
    }

    @Override
    protected BaseViewModel createViewModel() {
        return new DeepLinkActVM(getApplication(), PluginsHelper.getInstance(this));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_deeplink;
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();
        DeepLinkActVM vm = getViewModel();
        vm.getParseResult().observe(this, o -> {
            ParseData data = (ParseData) o;
            // The reader opens with true as its last argument, and this screen finishes.
            startActivity(WebNovelActivity.newIntent(this, data.host, data.name, data.url, true));
            finish();
        });
        vm.getFileSelected().observe(this, o -> openLocalFile((String) o));
        // Login and verification do not finish this activity, unlike a parse result.
        vm.getLoginRequested().observe(this, o -> startActivity(LoginActivity.newIntent(this, ((ParseData) o).host)));
        vm.getVerifyRequested().observe(this, o -> {
            ParseData data = (ParseData) o;
            startActivity(WebContentActivity.getStartIntent(this, data.host, data.url));
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ActivityDeeplinkBinding) getBinding()).setViewModel(getViewModel());
        setTitle(getString(R.string.app_name));

        // After recreation the view model still holds the running parse.
        if (savedInstanceState != null) {
            return;
        }

        Intent intent = getIntent();
        String type = intent.getType();
        Uri uri = intent.getData();

        // Only a share with a type reads the extras; other actions keep the intent's data uri as
        // it is.
        if (Intent.ACTION_SEND.equals(intent.getAction()) && type != null) {
            String lower = type.toLowerCase(Locale.US);
            // A share of, say, image/png clears the uri and ends with the invalid-file toast.
            if (!(lower.startsWith("text/") || lower.startsWith("application/"))) {
                uri = null;
            } else {
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (text != null) {
                    String lowerText = text.trim().toLowerCase(Locale.US);
                    if (lowerText.startsWith("http://") || lowerText.startsWith("https://")) {
                        getViewModel().startFetch(text.trim(), null);
                        return;
                    }
                    // Any other text clears the uri, even one carried in the intent data, so a
                    // share of plain words is rejected as invalid.
                    uri = lowerText.startsWith("file://") ? Uri.parse(text.trim()) : null;
                } else if (uri == null) {
                    // take the first uri from the clip data
                    ClipData clip = intent.getClipData();
                    // Stops at the first clip item that has a uri; items with no uri are passed
                    // over.
                    for (int i = 0; clip != null && uri == null && i < clip.getItemCount(); i++) {
                        uri = clip.getItemAt(i).getUri();
                    }
                }
            }
        }

        if (uri == null) {
            UiUtils.showToast(this, R.string.msg_invalid_file);
            finish();
            return;
        }

        String name = FileUtils.isContentUri(uri.toString(), false) ? FileUtils.getDisplayName(this, uri) : uri.getLastPathSegment();
        if (name != null && isBackupFile(name)) {
            Intent i = new Intent(this, RestoreActivity.class);
            i.putExtra("tw.mivetra.easyreader.args.EXTRA_NAME", name);
            i.putExtra("tw.mivetra.easyreader.args.EXTRA_PATH", uri.toString());
            startActivity(i);
            finish();
            return;
        }

        // The import result comes back through getFileSelected, which calls openLocalFile.
        getViewModel().importFile(uri);
    }

    /**
     * Picks a reader by extension and always finishes; null means the import failed (the view
     * model has shown why).
     */
    private void openLocalFile(String path) {
        if (path != null) {
            File file = new File(path);
            Intent i = null;
            // The epub check comes first; a path that is neither epub nor .txt opens nothing.
            if (EPubUtils.isEpubFile(path)) {
                i = EPubActivity.newIntent(this, file.getName(), path, true);
            } else if (path.toLowerCase(Locale.US).endsWith(".txt")) {
                // Large text files go to the paged reader, smaller ones to the plain one.
                i = AppUtils.isLargeFile(file)
                        ? PagedTxtNovelActivity.newIntent(this, file.getName(), path, true)
                        : TxtNovelActivity.newIntent(this, file.getName(), path, true);
            }
            if (i != null) {
                startActivity(i);
            }
        }
        finish();
    }

    /**
     * Matches by name only: .bkp, .cfg or .zip.
     */
    private static boolean isBackupFile(String name) {
        // Lower-casing with a fixed locale makes a name such as BACKUP.ZIP match as well.
        name = name.toLowerCase(Locale.US);
        return name.endsWith(".bkp") || name.endsWith(".cfg") || name.endsWith(".zip");
    }
}

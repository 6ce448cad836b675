/*
 * Shows one backup file and a restore button bound to RestoreActVM, which is built from the name
 * and uri extras. Without a uri the activity finishes at once; the menu button instead opens the
 * backup settings page and closes this screen.
 */
package tw.mivetra.easyreader.ui.deeplink;

import android.content.Intent;
import android.os.Bundle;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.ActivityRestoreBinding;
import tw.mivetra.easyreader.ui.settings.BackupPreferenceFrag;
import tw.mivetra.easyreader.ui.settings.SettingsActivity;
import tw.mivetra.easyreader.ui.share.activity.BaseActivity;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;

/**
 * Opened by {@link DeepLinkActivity} for a backup file, named by EXTRA_NAME, at the uri EXTRA_PATH.
 * The menu button leads to the backup settings.
 */
public class RestoreActivity extends BaseActivity<RestoreActVM, ActivityRestoreBinding> {

    /**
     * The same keys DeepLinkActivity writes when it opens this screen.
     */
    public static final String EXTRA_NAME = "tw.mivetra.easyreader.args.EXTRA_NAME";
    public static final String EXTRA_PATH = "tw.mivetra.easyreader.args.EXTRA_PATH";

    @Override
    protected BaseViewModel createViewModel() {
        Intent intent = getIntent();
        return new RestoreActVM(getApplication(), intent.getStringExtra(EXTRA_NAME), intent.getStringExtra(EXTRA_PATH));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_restore;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing name is not checked here; the view model then treats the file as not an
        // archive.
        if (getIntent().getStringExtra(EXTRA_PATH) == null) {
            // opened without a file: there is nothing to restore
            finish();
            return;
        }
        // The action bar can be absent, so it is checked before the up arrow is shown.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ActivityRestoreBinding binding = (ActivityRestoreBinding) getBinding();
        binding.setViewModel(obtainViewModel());
        binding.buttonMenu.setOnClickListener(v -> {
            Intent intent = SettingsActivity.getStartIntent(this);
            // Opens SettingsActivity on the backup fragment, titled by its string resource.
            intent.putExtra(SettingsActivity.EXTRA_FRAGMENT, BackupPreferenceFrag.class.getName());
            intent.putExtra(SettingsActivity.EXTRA_TITLE, R.string.prefs_backup_and_import_title);
            startActivity(intent);
            finish();
        });
    }
}

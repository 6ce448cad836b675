/*
 * Restores or imports the single file named in the launching intent. onCreate reads the name and
 * path and shows a message. The button checks the storage write permission and starts the work.
 * Names accepted by ZipUtils.isArchive go to ArchiveTaskFragment and all others go to
 * MiscImportTask. Results arrive as event-bus events while the activity is registered, between
 * onCreate and onDestroy, and they update the message and the button state.
 */
package tw.mivetra.easyreader.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import butterknife.Bind;
import butterknife.OnClick;

import com.squareup.otto.Subscribe;

import java.io.File;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.tasks.ArchiveTaskFragment;
import tw.mivetra.easyreader.tasks.MiscImportTask;
import tw.mivetra.easyreader.ui.dialog.PermissionDialog;
import tw.mivetra.easyreader.ui.settings.SettingsActivity;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.PermissionUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.util.ZipUtils;
import tw.mivetra.easyreader.viewmodel.event.PermissionEvent;

public class RestoreActivity extends BaseActivity {

    @Bind(R.id.msg)
    TextView mMsg;

    @Bind(R.id.button)
    View mBtn;

    @Bind(R.id.btn_menu)
    View mBtnMenu;

    /**
     * Both come from the intent in onCreate. On Android 10 and up, startRestore replaces filePath
     * with a document URI string.
     */
    private String filePath = null;
    private String fileName = null;

    /**
     * Registered in a field initializer because a launcher must be registered before the activity
     * starts. The grant result goes to onPermissionResult.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            this::onPermissionResult
    );

    private void onPermissionResult(Boolean result) {
        if (result) {
            startRestore();
        } else if (PermissionUtils.shouldShowRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            UiUtils.showMessage(this, getString(R.string.msg_permission_not_fullfilled));
        } else {
            PermissionDialog.newInstance(AppUtils.getDialogTheme(this, false)).show(getSupportFragmentManager());
        }
    }

    @OnClick({R.id.button, R.id.btn_menu})
    public void onClick(View view) {
        // Any click that is not on the restore button comes from the menu button, which opens the
        // backup settings page and closes this screen.
        if (view.getId() == R.id.button) {
            if (PermissionUtils.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                startRestore();
            } else {
                permissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
            }
        } else {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra(SettingsActivity.EXTRA_FRAGMENT, "tw.mivetra.easyreader.ui.settings.BackupPreferenceFrag");
            intent.putExtra(SettingsActivity.EXTRA_TITLE, R.string.prefs_backup_and_import_title);
            startActivity(intent);
            finish();
        }
    }

    private void startRestore() {
        // From Android 10 on, the stored value is resolved to a file path and then to a FileObj,
        // and that FileObj's document URI replaces filePath, so the tasks receive a URI string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String path = FileUtils.getPath(this, Uri.parse(filePath), false, false);
            // On failure the method returns before the button is disabled, so the user can tap it
            // again.
            if (path == null) {
                UiUtils.showMessageRes(this, R.string.toast_msg_unexpected_error);
                return;
            }
            FileObj parent = new FileObj(this, new File(path));
            // No accessible document: the menu button is revealed so the user can reach the backup
            // settings page.
            if (parent.hasNoDocument()) {
                UiUtils.showMessageRes(this, R.string.toast_msg_no_permission_settings);
                mBtnMenu.setVisibility(View.VISIBLE);
                return;
            }
            filePath = parent.getDocumentFileUri().toString();
        }
        // Disabled before the task starts so repeated taps cannot start a second task. Import
        // results and archive errors enable it again, but a successful unarchive leaves it
        // disabled.
        mBtn.setEnabled(false);
        Bundle args = new Bundle();
        // Archive tasks take the path inside a one-element string array under EXTRA_PARAMS. Import
        // tasks take it as a plain string under EXTRA_PATH.
        if (ZipUtils.isArchive(fileName)) {
            args.putBoolean("tw.mivetra.easyreader.EXTRA_IS_UNARCHIVE", true);
            args.putString("tw.mivetra.easyreader.NAME", fileName);
            args.putStringArray("tw.mivetra.easyreader.EXTRA_PARAMS", new String[]{filePath});
            ArchiveTaskFragment.create(getSupportFragmentManager(), args);
        } else {
            args.putString("tw.mivetra.easyreader.NAME", fileName);
            args.putString("tw.mivetra.easyreader.EXTRA_PATH", filePath);
            MiscImportTask.create(getSupportFragmentManager(), args);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any task can post a result, and paired with the unregister in
        // onDestroy.
        BusHelper.getInstance().register(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        fileName = intent.getStringExtra("tw.mivetra.easyreader.NAME");
        filePath = intent.getStringExtra("tw.mivetra.easyreader.EXTRA_PATH");
        // Uses the same isArchive test as startRestore, so the label matches the task that will
        // run.
        if (ZipUtils.isArchive(fileName)) {
            mMsg.setText(getString(R.string.label_unarchive_file, fileName));
        } else {
            mMsg.setText(getString(R.string.label_restore_file, fileName));
        }
    }

    @Override
    protected void onDestroy() {
        BusHelper.getInstance().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(ArchiveTaskFragment.Result result) {
        // A null errmsg means success, and in that case the message shows the unarchived file.
        if (result.errmsg == null) {
            String msg = getString(R.string.msg_unarchive_done, result.file);
            mMsg.setText(msg);
        } else {
            mBtn.setEnabled(true);
            mMsg.setText(result.errmsg);
        }
    }

    @Subscribe
    public void onBusEvent(MiscImportTask.Result result) {
        // Unlike the archive handler, this one re-enables the button on both outcomes, and on
        // success it also shows the message as a toast.
        mBtn.setEnabled(true);
        if (result.errmsg == null) {
            String msg = getString(R.string.msg_import_done, result.file);
            mMsg.setText(msg);
            UiUtils.showMessage(this, msg);
        } else {
            mMsg.setText(result.errmsg);
        }
    }

    @Subscribe
    public void onBusEvent(PermissionEvent.Result result) {
        if (result.granted) {
            UiUtils.showMessageRes(this, R.string.msg_permission_not_fullfilled);
            return;
        }

        // A false return means the app settings page could not be opened, and the user is told so.
        if (!AppUtils.openAppSettings(this)) {
            UiUtils.showMessageRes(this, R.string.toast_msg_failed_to_open_setting_page);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_restore;
    }

}

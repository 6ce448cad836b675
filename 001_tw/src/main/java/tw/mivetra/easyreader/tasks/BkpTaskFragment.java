/*
 * Runs one backup or restore on the IO executor as soon as the fragment is created, reading the
 * path, the direction and the request code from its arguments. The static run method does the file
 * work and catches any exception into the Result's message. onCreate stamps the request code onto
 * that Result and posts it on the bus from the worker thread. It then switches to the main
 * executor to remove the fragment, and the retained instance keeps the running task from being
 * restarted on a configuration change.
 */
package tw.mivetra.easyreader.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.helper.BackupHelper;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.viewmodel.event.BkpTaskResultEvent;

/**
 * Headless fragment that backs the database up into a new .bkp file in the chosen folder, or
 * restores one (a file path or content URI), through BackupHelper. It posts a
 * BkpTaskResultEvent.Result tagged with the caller's request code; success set means the message is
 * an error to show, as in BkpSettingsTaskFragment.
 */
public class BkpTaskFragment extends Fragment {

    private static final String TAG = BkpTaskFragment.class.getSimpleName();

    /**
     * Returns the fragment already under TAG if present, so a running backup is not started twice.
     */
    public static BkpTaskFragment create(FragmentManager manager, Bundle args) {
        BkpTaskFragment f = (BkpTaskFragment) manager.findFragmentByTag(TAG);
        if (f == null) {
            f = new BkpTaskFragment();
            f.setArguments(args);
            manager.beginTransaction().add(f, TAG).commitAllowingStateLoss();
        }
        return f;
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setRetainInstance(true);
        Bundle args = requireArguments();
        String path = args.getString("tw.mivetra.easyreader.EXTRA_PATH");
        boolean isImport = args.getBoolean("tw.mivetra.easyreader.EXTRA_IS_IMPORT", false);
        int code = args.getInt("tw.mivetra.easyreader.REQUST_CODE");
        // The application context is taken here because the worker lambda may outlive the
        // fragment's attachment to its activity.
        Context ctx = requireContext().getApplicationContext();
        NovelApp.getIoExecutor().execute(() -> {
            BkpTaskResultEvent.Result ret = run(ctx, path, isImport);
            // The request code is set after run returns, so run itself needs no arguments bundle
            // and callers can match the posted Result to their request.
            ret.resultCode = code;
            BusHelper.getInstance().post(ret);
            // Removal is queued on the main executor because fragment transactions belong on the
            // main thread, while this lambda runs on the IO executor.
            NovelApp.mainExecutor().execute(this::remove);
        });
    }

    static BkpTaskResultEvent.Result run(Context ctx, String path, boolean isImport) {
        BkpTaskResultEvent.Result ret = new BkpTaskResultEvent.Result();
        try {
            if (isImport) {
                File f = new File(path);
                if (path.startsWith("content:")) {
                    f = new File(ctx.getCacheDir(), "restore.bkp");
                    try (InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(path))) {
                        Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    ret.message = Uri.parse(path).getLastPathSegment();
                } else {
                    ret.message = f.getName();
                }
                BackupHelper.importFromFile(ctx, f);
            } else {
                // A backup gets a fresh er_<timestamp>.bkp name inside the chosen folder, and that
                // name becomes the message reported to the caller.
                File f = new File(path, "er_" + TimeUtils.fileTimestamp() + ".bkp");
                ret.message = f.getName();
                BackupHelper.exportToFile(ctx, f);
            }
        } catch (Exception e) {
            ret.success = true;
            // On import the exception text goes on its own line after the fixed failure text; on
            // export it fills the failure string's format argument.
            ret.message = isImport ? ctx.getString(R.string.msg_fail_to_import) + "\n" + e
                    : ctx.getString(R.string.msg_fail_to_export, e.toString());
        }
        return ret;
    }

    private void remove() {
        // By the time the main executor runs this, the fragment may already be detached or
        // removed, so it is removed only while still added.
        if (isAdded()) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}

package tw.mivetra.easyreader.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.viewmodel.event.ClearCacheEvent;

/**
 * Headless fragment that deletes cache files off the main thread, with a progress dialog unless
 * SHOW_DIALOG is false, then posts a ClearCacheEvent.Result (resultCode = TYPE, message = the
 * caller's "_done_msg") unless EXTRA_POST_EVENT is false.
 * <ul>
 * <li>TYPE 13008: everything in the bookshelf folder (the readable copies of imported files).</li>
 * <li>TYPE 13009: in each novel folder of the download folder, by OP: 0 covers, 1 temporary
 * chapters (contents), 2 downloaded chapters (dl_contents), 3 the .archive files, 4 empty
 * folders, 5 all of 0-2 with the chapter lists and the empty folders left.</li>
 * <li>no TYPE: the temporary chapters of each of EXTRA_PARAMS, a novel folder or a novel url.</li>
 * </ul>
 */
public class CacheTaskFragmentNew extends Fragment {

    public static final String TYPE = "tw.mivetra.easyreader.EXTRA_TYPE";
    public static final String SHOW_DIALOG = "tw.mivetra.easyreader.EXTRA_DIALOG";
    public static final String OP = "tw.mivetra.easyreader.EXTRA_OP";
    private static final String PARAMS = "tw.mivetra.easyreader.EXTRA_PARAMS";
    private static final String POST_EVENT = "tw.mivetra.easyreader.EXTRA_POST_EVENT";
    private static final String TAG = CacheTaskFragmentNew.class.getSimpleName();

    private ProgressDialog mDialog;
    private boolean mDone;

    /**
     * Returns the fragment already under TAG if present, so a running clear is not started twice.
     */
    public static CacheTaskFragmentNew create(FragmentManager manager, Bundle args) {
        CacheTaskFragmentNew f = (CacheTaskFragmentNew) manager.findFragmentByTag(TAG);
        if (f == null) {
            f = new CacheTaskFragmentNew();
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
        Context ctx = requireContext().getApplicationContext();
        NovelApp.getIoExecutor().execute(() -> {
            run(ctx, args);
            NovelApp.mainExecutor().execute(() -> {
                mDone = true;
                dismissDialog();
                if (args.getBoolean(POST_EVENT, true)) {
                    BusHelper.getInstance().post(new ClearCacheEvent.Result(args.getInt(TYPE, 0), args.getString("_done_msg")));
                }
                remove();
            });
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!mDone && requireArguments().getBoolean(SHOW_DIALOG, true)) {
            mDialog = new ProgressDialog(context);
            mDialog.setCancelable(false);
            mDialog.setIndeterminate(true);
            mDialog.setMessage(context.getString(R.string.msg_clearing_caches));
            mDialog.show();
        }
    }

    @Override
    public void onDetach() {
        dismissDialog();
        super.onDetach();
    }

    static void run(Context ctx, Bundle args) {
        String root = PrefsHelper.getInstance(ctx).getDownloadFolder();
        switch (args.getInt(TYPE, 0)) {
            case 13008: {
                String shelf = ToolUtils.getFolderPath(ctx, "bookshelf");
                File[] files = shelf == null ? null : new File(shelf).listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (!f.getName().startsWith(".")) {
                            delete(f);
                        }
                    }
                }
                break;
            }
            case 13009: {
                int op = args.getInt(OP, -1);
                if (op == 0 || op == 5) {
                    File covers = IOUtils.getCoverDir(ctx);
                    if (covers != null) {
                        delete(covers);
                    }
                }
                if (op == 1 || op == 5) {
                    File novels = IOUtils.getNovelsDir(ctx);
                    if (novels != null) {
                        delete(novels);
                    }
                }
                File[] files = root == null ? null : new File(root).listFiles();
                if (files == null) {
                    break;
                }
                for (File f : files) {
                    String name = f.getName();
                    if (name.startsWith(".") || name.equals("___backup___") || name.equals("txt") || name.equals("bookshelf")) {
                        continue;
                    }
                    if (!f.isDirectory()) {
                        if (op == 3 && name.endsWith(".archive")) {
                            delete(f);
                        }
                        continue;
                    }
                    if (op == 0 || op == 5) delete(new File(f, "cover"));
                    if (op == 1 || op == 5) delete(new File(f, "contents"));
                    if (op == 2 || op == 5) delete(new File(f, "dl_contents"));
                    if (op == 5) {
                        File[] lists = f.listFiles((d, n) -> n.startsWith("chapters"));
                        if (lists != null) {
                            for (File l : lists) delete(l);
                        }
                    }
                    if (op == 4 || op == 5) deleteEmpty(f);
                }
                break;
            }
            default: {
                String[] params = args.getStringArray(PARAMS);
                if (params == null) {
                    break;
                }
                for (String p : params) {
                    File dir = p.startsWith("http") ? novelFolder(ctx, root, p) : new File(p);
                    if (dir != null) {
                        delete(new File(dir, "contents"));
                    }
                }
                break;
            }
        }
    }

    /**
     * The folder of a novel url in the download folder: the one named ..._&lt;novel id&gt;_&lt;host&gt;.
     */
    private static File novelFolder(Context ctx, String root, String url) {
        PluginsHelper ph = PluginsHelper.getInstance(ctx);
        String host = ph.getNovelHost(url);
        String id = host == null ? null : ph.getNovelId(host, url);
        File[] dirs = root == null || id == null ? null : new File(root).listFiles(
                f -> f.isDirectory() && f.getName().endsWith("_" + id + "_" + host));
        return dirs == null || dirs.length == 0 ? null : dirs[0];
    }

    /** Deletes a file or a folder with all it holds. */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /** Deletes the empty folders under f and f itself once it is empty. */
    private static void deleteEmpty(File f) {
        File[] children = f.listFiles();
        if (children == null) {
            return;
        }
        for (File c : children) {
            deleteEmpty(c);
        }
        String[] left = f.list();
        if (left != null && left.length == 0) {
            f.delete();
        }
    }

    private void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = null;
    }

    private void remove() {
        if (isAdded()) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}

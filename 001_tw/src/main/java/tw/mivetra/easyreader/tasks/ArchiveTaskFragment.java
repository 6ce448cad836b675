/*
 * Runs one of three jobs on an AsyncTask held by a retained fragment with no UI, so the work
 * outlives activity recreation: archiving downloaded novel folders, deleting archives, or
 * unpacking an archive. create() builds the fragment with a Bundle, and onCreate reads that
 * Bundle's flags, name and string array to start the Task. onAttach and onDetach show and dismiss
 * a blocking progress dialog on whichever activity is current. When the Task finishes, it clears
 * caches, posts a Result on the bus and takes the fragment back out of its manager. A cancelled
 * Task only closes the dialog and removes the fragment.
 */
package tw.mivetra.easyreader.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.ChaptersCacheFile;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.data.DLNovel;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.service.ClearCacheService;
import tw.mivetra.easyreader.ui.mynovels.UpdateDLandTmpCountRunnable;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.util.ZipUtils;

public class ArchiveTaskFragment extends Fragment {

    private static final String TAG = ArchiveTaskFragment.class.getSimpleName();

    /**
     * The running task, or null once it has finished, been cancelled, or the fragment has been
     * destroyed. onAttach uses a non-null value to decide whether to show the dialog again.
     */
    private Task mTask;

    /**
     * Set in onAttach and cleared in onDetach. While it is null, onPostExecute skips the bus post
     * and cache clearing, and remove() does nothing.
     */
    private Context mContext = null;
    private ProgressDialog mDialog = null;

    /**
     * Mode flags read from the arguments. Unarchiving takes precedence over deleting in both the
     * dialog message and the Task, and with neither flag set the Task archives.
     */
    private boolean mDeleted = false;
    private boolean mUnArchived = false;

    public ArchiveTaskFragment() {

    }

    /**
     * Returns the existing instance when find() yields one, so a second call while a task runs
     * does not start another task. Arguments are attached only to a newly built fragment.
     */
    public static ArchiveTaskFragment create(FragmentManager manager, Bundle args) {
        ArchiveTaskFragment f = find(manager);
        if (f == null) {
            f = new ArchiveTaskFragment();
            if (args != null) {
                f.setArguments(args);
            }
            FragmentTransaction ft = manager.m();
            ft.e(f, TAG);
            ft.h();
        }
        return f;
    }

    private void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = null;
    }

    public static ArchiveTaskFragment find(FragmentManager manager) {
        ArchiveTaskFragment f = (ArchiveTaskFragment) manager.i0(TAG);
        return f;
    }

    /**
     * Skipped when detached, since getParentFragmentManager throws when the fragment is not
     * associated with a manager.
     */
    private void remove() {
        if (mContext != null && isAdded()) {
            FragmentManager fm = getParentFragmentManager();
            ArchiveTaskFragment f = find(fm);
            if (f != null) {
                FragmentTransaction ft = fm.m();
                ft.n(f);
                ft.i();
            }
        }
    }

    /**
     * Message priority is unarchive, then delete, then archive. The dialog cannot be cancelled, so
     * the user waits for the Task to finish.
     */
    private void showProgressDialog() {
        mDialog = new ProgressDialog(getActivity());
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setIndeterminate(true);

        if (mUnArchived) {
            mDialog.setMessage(getString(R.string.msg_unarchiving));
        } else if (mDeleted) {
            mDialog.setMessage(getString(R.string.msg_deleting));
        } else {
            mDialog.setMessage(getString(R.string.msg_archiving));
        }

        mDialog.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // After a configuration change, the retained fragment attaches to the new activity while
        // the Task may still be running, so the dialog is built again for that activity.
        if (mTask != null) {
            showProgressDialog();
        }
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Retaining the instance means onCreate does not run again when the activity is recreated,
        // so the work starts only once.
        setRetainInstance(true);

        Bundle args = getArguments();

        mDeleted = args.getBoolean("tw.mivetra.easyreader.EXTRA_IS_DELETE", false);
        mUnArchived = args.getBoolean("tw.mivetra.easyreader.EXTRA_IS_UNARCHIVE", false);
        String name = args.getString("tw.mivetra.easyreader.NAME");
        String[] params = args.getStringArray("tw.mivetra.easyreader.EXTRA_PARAMS");

        mTask = new Task(mUnArchived, mDeleted, name);
        // Unarchiving uses only params[0]; archive and delete modes walk the whole array.
        ToolUtils.executeTask(mTask, params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTask != null) {
            // cancel(false) lets doInBackground run to its end but routes completion to
            // onCancelled instead of onPostExecute, so no result is posted.
            mTask.cancel(false);
        }
        mTask = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
        // Dismissing here keeps the dialog from outliving the activity window it was shown in.
        dismissDialog();
    }

    /**
     * Payload posted on the bus. The mode flags echo the request, err and errmsg report a failure,
     * and file is filled only when unarchiving.
     */
    public static class Result {
        public boolean unarchived;
        public boolean deleted;
        public boolean err;
        public String file; // the archive file
        public String errmsg; // error message

        private Result(boolean unarchived, boolean deleted) {
            super();
            this.unarchived = unarchived;
            this.deleted = deleted;
            this.err = false;
        }
    }



    /**
     * Inputs are file paths or content URIs. The application context captured in the constructor
     * keeps background work independent of the attached activity.
     */
    private class Task extends AsyncTask<String, Void, Result> {

        boolean unarchive;
        boolean delete;
        String name;
        Context appContext;

        Task(boolean unarchive, boolean delete, String name) {
            super();
            this.appContext = mContext.getApplicationContext();
            this.unarchive = unarchive;
            this.delete = delete;
            this.name = name;
        }

        /**
         * Registers an unpacked novel in the downloads table. The folder name is the archive name
         * with ".archive" removed, e.g. "Foo.archive" gives <download folder>/Foo. That folder's
         * "chapters" JSON supplies name, URL and host, and the plugin helper derives the novel id.
         * A missing file, a parse exception or a null parse result ends the method without
         * touching the database.
         */
        private void saveToDLNovelsDb(File archive) {
            Context context = appContext;
            String dlfolder = PrefsHelper.getInstance(context).dLFolder();
            String name = archive.getName().replace(".archive", "");
            File novelsdir = new File(dlfolder, name);
            Gson gson = new GsonBuilder().create();
            FileObj obj = new FileObj(context, new File(novelsdir.getAbsolutePath(), "chapters"));
            if (!obj.exists()) {
                return;
            }

            boolean err = true;
            BufferedReader reader = null;
            DLNovel novel = new DLNovel();
            novel.path = novelsdir.getAbsolutePath();
            try {
                reader = new BufferedReader(obj.getReader());
                ChaptersCacheFile ca = gson.fromJson(reader, ChaptersCacheFile.class);
                if (ca != null) {
                    novel.name = ca.novelname;
                    novel.url = ca.novelurl;
                    novel.host = ca.host;
                    PluginsHelper h = PluginsHelper.getInstance(context);
                    novel.novelId = h.getNovelId(novel.host, novel.url);
                    err = false;
                }
            } catch (Exception e) {
            } finally {
                IOUtils.closeReader(reader);
            }

            if (err) {
                return;
            }

            // Inserting only when no row has this path keeps repeated unpacking of the same novel
            // from adding duplicate rows. The count refresh runs in either case.
            int ret = MyDatabase.getInstance(context).dlNovelDao().countByPath(novelsdir.getAbsolutePath());
            if (ret == 0) {
                // insert
                MyDatabase.getInstance(context).dlNovelDao().insert(novelsdir.getAbsolutePath(), novel.host, novel.name, novel.url, novel.novelId);
            }
            NovelApp.runInBackground(new UpdateDLandTmpCountRunnable(context, novelsdir.getAbsolutePath()));
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected Result doInBackground(String... params) {
            Context mContext = appContext;
            Result ret = new Result(unarchive, delete);

            if (unarchive) {
                File archive = null;

                // A content URI is first resolved to a filesystem path. If that fails, the task
                // stops with a generic error and leaves file unset.
                if (FileUtils.isContentUri(params[0])) {
                    String absPath = FileUtils.getPath(mContext, Uri.parse(params[0]), false, false);
                    if (absPath == null) {
                        ret.err = true;
                        ret.errmsg = mContext.getString(R.string.msg_unexpected_error2);
                        return ret;
                    }
                    archive = new File(absPath);
                } else {
                    archive = new File(params[0]);
                }

                // A name passed in the arguments wins over the archive's own file name.
                ret.file = name != null ? name : archive.getName();

                String errmsg = ZipUtils.unarchive(mContext, archive);
                ret.errmsg = errmsg;
                // ZipUtils.unarchive returns null on success, so a non-null message doubles as the
                // error flag. The archive is removed and the novel registered only after a
                // successful unpack.
                ret.err = errmsg != null;
                if (!ret.err) {
                    ZipUtils.deleteArchive(mContext, archive);
                    saveToDLNovelsDb(archive);
                }
            } else {
                // Delete mode passes each non-empty path to deleteArchive. The result keeps its
                // defaults, with err false.
                int length = params.length;
                if (delete) {
                    for (int i = 0; i < length; i++) {
                        String novelsdir = params[i];
                        if (!TextUtils.isEmpty(novelsdir)) {
                            ZipUtils.deleteArchive(mContext, new File(novelsdir));
                        }
                    }
                } else {
                    // Archive mode stops at the first folder that fails to archive, returning that
                    // folder's message and leaving later folders untouched.
                    for (String novelsdir : params) {
                        if (!TextUtils.isEmpty(novelsdir)) {
                            FileObj obj = new FileObj(mContext, new File(novelsdir), true);
                            String errmsg = ZipUtils.archive(mContext, obj);
                            ret.errmsg = errmsg;
                            if (errmsg != null) {
                                ret.err = true;
                                return ret;
                            }
                            // If the folder still exists after archiving, it is renamed to its
                            // archived name. When the rename fails, the loop moves on and the
                            // novel's database row is kept.
                            if (obj.exists()) {
                                boolean ok = obj.rename(IOUtils.getArchivedFile(obj.getFile()));
                                if (!ok) {
                                    continue;
                                }
                            }
                            // Reached after a successful rename or when the folder no longer
                            // exists; either way the row for this path is dropped from the
                            // downloads table.
                            MyDatabase.getInstance(mContext).dlNovelDao().deleteByPath(novelsdir);
                        }
                    }
                }
            }
            return ret;
        }

        @Override
        protected void onCancelled(Result ret) {
            mTask = null;
            dismissDialog();
            remove();
        }

        @Override
        protected void onPostExecute(Result ret) {
            // Clearing mTask first means a later onAttach will not show the dialog again. The
            // cache clearing and bus post need an attached context, while remove() is called
            // either way.
            mTask = null;
            dismissDialog();
            if (mContext != null) {
                ClearCacheService.start(mContext, null);
                BusHelper.getInstance().post(ret);
            }
            remove();
        }
    }

}

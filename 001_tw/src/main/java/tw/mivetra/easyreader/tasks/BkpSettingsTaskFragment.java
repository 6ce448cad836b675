/*
 * Exports the app's shared preferences to a JSON .cfg file, or imports such a file back, on an
 * AsyncTask held by a retained fragment with no UI. create() adds the fragment with a path and an
 * import flag, and onCreate starts the Task. onAttach and onDetach keep a blocking progress dialog
 * tied to the current activity. On completion, the Task copies the request code from the arguments
 * onto a BkpTaskResultEvent.Result, posts it on the bus and removes the fragment. On cancellation,
 * it only closes the dialog and removes the fragment.
 */
package tw.mivetra.easyreader.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.SettingKeyValue;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.util.TimeUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.viewmodel.event.BkpTaskResultEvent;

public class BkpSettingsTaskFragment extends Fragment {

    private static final String TAG = BkpSettingsTaskFragment.class.getSimpleName();

    /**
     * Non-null while the Task runs. onAttach uses it to decide whether to show the dialog again
     * after the activity is recreated.
     */
    private Task mTask;

    private Context mContext = null;
    private ProgressDialog mDialog = null;

    private boolean mIsImport = false;

    public BkpSettingsTaskFragment() {

    }

    /**
     * Reuses an instance already registered under TAG, so a second call while a backup runs
     * returns the running fragment instead of starting another task. Arguments are attached only
     * to a new fragment.
     */
    public static BkpSettingsTaskFragment create(FragmentManager manager, Bundle args) {
        BkpSettingsTaskFragment f = find(manager);
        if (f == null) {
            f = new BkpSettingsTaskFragment();
            if (args != null) {
                f.setArguments(args);
            }
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(f, TAG);
            ft.commit();
        }
        return f;
    }

    private void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = null;
    }

    public static BkpSettingsTaskFragment find(FragmentManager manager) {
        return (BkpSettingsTaskFragment) manager.findFragmentByTag(TAG);
    }

    /**
     * Acts only while attached, since getParentFragmentManager throws otherwise.
     * commitAllowingStateLoss lets the removal go through even after the activity has saved its
     * state.
     */
    private void remove() {
        if (mContext != null && isAdded()) {
            FragmentManager fm = getParentFragmentManager();
            BkpSettingsTaskFragment f = find(fm);
            if (f != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(f);
                ft.commitAllowingStateLoss();
            }
        }
    }

    private void showProgressDialog() {
        mDialog = new ProgressDialog(mContext);
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setIndeterminate(true);

        if (mIsImport) {
            mDialog.setMessage(getString(R.string.msg_importing));
        } else {
            mDialog.setMessage(getString(R.string.msg_exporting));
        }

        mDialog.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        if (mTask != null) {
            showProgressDialog();
        }
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Retained across configuration changes, so onCreate, and with it the Task, runs once per
        // backup.
        setRetainInstance(true);

        Bundle args = getArguments();

        // EXTRA_PATH is the source file (a path or content URI) when importing, and the target
        // directory when exporting.
        String name = args.getString("tw.mivetra.easyreader.EXTRA_PATH");
        mIsImport = args.getBoolean("tw.mivetra.easyreader.EXTRA_IS_IMPORT", false);

        mTask = new Task(name, mIsImport);
        ToolUtils.executeTask(mTask);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTask != null) {
            // Cancelling without interruption lets the background work complete but sends it to
            // onCancelled, so no result is posted.
            mTask.cancel(false);
        }
        mTask = null;
    }

    @Override
    public void onDetach() {
        // Clearing the context and dismissing before super.onDetach keeps the dialog from
        // outliving the activity it was built on.
        mContext = null;
        dismissDialog();
        super.onDetach();
    }

    private class Task extends AsyncTask<Void, Void, BkpTaskResultEvent.Result> {

        String file;
        boolean isImport;

        /**
         * A TypeToken is needed because Gson cannot see the element type of a generic List at
         * runtime. With it, the JSON array parses into SettingKeyValue objects.
         */
        private final Type PREFS_KV_TYPE = new TypeToken<List<SettingKeyValue>>() {
        }.getType();

        Task(String file, boolean isImport) {
            super();
            this.file = file;
            this.isImport = isImport;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected BkpTaskResultEvent.Result doInBackground(Void... voids) {
            BkpTaskResultEvent.Result ret = new BkpTaskResultEvent.Result();
            if (isImport) {
                Uri uri = null;
                try {

                    // ret.message first holds the display name. A null name, like a null stream
                    // below, ends the import early with the fail-to-import message.
                    if (FileUtils.isContentUri(file)) {
                        uri = Uri.parse(file);
                        ret.message = FileUtils.getFileName(mContext, uri);
                    } else {
                        File f = new File(file);
                        ret.message = f.getName();
                        uri = Uri.fromFile(f);
                    }

                    if (ret.message == null) {
                        ret.success = true;
                        ret.message = mContext.getString(R.string.msg_fail_to_import);
                        return ret;
                    }

                    InputStream is = null;
                    BufferedReader reader = null;
                    try {
                        is = mContext.getContentResolver().openInputStream(uri);
                        if (is == null) {
                            ret.success = true;
                            ret.message = mContext.getString(R.string.msg_fail_to_import);
                            return ret;
                        }

                        // The whole file is parsed as one JSON array of key/value entries and
                        // handed to PrefsUtils.importSettings. Any exception while opening,
                        // parsing or applying lands in the outer catch, which appends the
                        // exception text to the message.
                        reader = new BufferedReader(new InputStreamReader(is));
                        Gson gson = new GsonBuilder().create();
                        List<SettingKeyValue> settings = (List<SettingKeyValue>) gson.fromJson(reader, PREFS_KV_TYPE);
                        PrefsUtils.importSettings(mContext, settings);

                        return ret;
                    } finally {
                        // Both are closed in finally, so the stream is released on early return
                        // and on exceptions alike.
                        IOUtils.closeInputStream(is);
                        IOUtils.closeReader(reader);
                    }
                } catch (Exception e) {
                    ret.success = true;
                    ret.message = mContext.getString(R.string.msg_fail_to_import) + "\n" + e;
                }
            } else { // export

                List<SettingKeyValue> items = new ArrayList<>();
                try {

                    // The target is er_<timestamp>.cfg inside the given directory, so each export
                    // writes a new file. Its name becomes the result message.
                    FileObj cfg = new FileObj(mContext, new File(file, "er_" + TimeUtils.getTimestamp() + ".cfg"));
                    ret.message = cfg.getName();

                    Map<String, ?> prefs = PreferenceManager.getDefaultSharedPreferences(mContext).getAll();
                    // Keys starting with "version" or "good_", and prefs_iad_count in any letter
                    // case, are left out of the export.
                    for (Map.Entry<String, ?> entry : prefs.entrySet()) {
                        // never export app versions
                        if (entry.getKey().startsWith("version")) {
                            continue;
                        }
                        if (entry.getKey().equalsIgnoreCase("prefs_iad_count")) {
                            continue;
                        }
                        if (entry.getKey().startsWith("good_")) {
                            continue;
                        }
                        items.add(new SettingKeyValue(entry.getKey(), entry.getValue()));
                    }

                    // Keys from the cookie and site stores get the prefixes CookiePrefsFile_ and
                    // SITES_; e.g. cookie key "abc" becomes "CookiePrefsFile_abc". This marks
                    // which store each entry in the one flat list came from.
                    prefs = mContext.getSharedPreferences("CookiePrefsFile", Context.MODE_PRIVATE).getAll();
                    for (String key : prefs.keySet()) {
                        items.add(new SettingKeyValue("CookiePrefsFile_" + key, prefs.get(key)));
                    }

                    prefs = PrefsUtils.getSitesPrefs(mContext).getAll();
                    for (String key : prefs.keySet()) {
                        items.add(new SettingKeyValue("SITES_" + key, prefs.get(key)));
                    }

                    Writer writer = null;
                    try {

                        // A null writer reports the unexpected-error export message. Otherwise the
                        // list is serialized in a single write and flushed before the writer is
                        // closed.
                        writer = cfg.getWriter();
                        if (writer == null) {
                            ret.success = true;
                            ret.message = mContext.getString(R.string.msg_fail_to_export, getString(R.string.msg_fail_to_export_unexpected_error));
                        } else {
                            writer.write(JsonUtils.toJson(items));
                            writer.flush();
                        }
                    } finally {
                        IOUtils.closeWriter(writer);
                    }
                } catch (IOException e) {
                    // IOExceptions from creating or writing the file end up here, with their text
                    // placed in the export failure message.
                    ret.success = true;
                    ret.message = mContext.getString(R.string.msg_fail_to_export, e.toString());
                }
            }

            return ret;
        }

        @Override
        protected void onCancelled(BkpTaskResultEvent.Result result) {
            mTask = null;
            dismissDialog();
            remove();
        }

        @Override
        protected void onPostExecute(BkpTaskResultEvent.Result result) {
            // mTask is cleared first so a later onAttach will not show the dialog again.
            mTask = null;
            dismissDialog();
            Bundle args = getArguments();
            // The request code from the arguments lets subscribers match this event to the request
            // that started it.
            result.resultCode = args.getInt("tw.mivetra.easyreader.REQUST_CODE");
            BusHelper.getInstance().post(result);
            remove();
        }
    }

}

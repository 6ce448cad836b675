/*
 * Runs a settings import or export on a background AsyncTask inside a retained, UI-less fragment,
 * so the work survives activity recreation. create adds the fragment once under TAG, and onCreate
 * reads the path and import flag from its arguments and starts Task at once. Task shows a progress
 * dialog and reads or writes a JSON list of SettingKeyValue entries. Then, on the main thread, it
 * posts a Result on the event bus and removes the fragment. mActivity and mDialog follow attach
 * and detach, so while the task runs the dialog is redrawn on each new activity.
 */
package tw.mivetra.easyreader.tasks;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.SettingKeyValue;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.PrefsUtils;

/**
 * import/export SharedPrefs
 */
public class BpkSettingsTaskFragmentNew extends Fragment {
    /**
     * Shared by find and create, so create reuses a fragment that is already added under it
     * instead of adding a second one.
     */
    private static final String		TAG						= "_BpkSettingsTaskFragmentNew";

    /**
     * Set in onAttach and cleared in onDetach; while it is null, remove() does nothing and the
     * result is not posted.
     */
    private Activity				mActivity				= null;
    /**
     * Non-null only while a task is pending; onAttach checks it to decide whether to show the
     * dialog again.
     */
    private Task					mTask;
    private ProgressDialog			mDialog					= null; 
    private boolean					mIsImport				= false;

    /**
     * keep data in task result
     */
    public static class Result {
        public boolean	isImport;   //export(false) or import (true)
        public String	errmsg; 	//null if success
        public String	file;		//settings file name
    }

    /**
     * Returns the existing fragment if one is added, ignoring args, so a second call during a
     * running task starts no new task. Args must be non-null for a new fragment, because onCreate
     * reads them without a check.
     */
    public static BpkSettingsTaskFragmentNew create(FragmentManager fm, Bundle args) {
        BpkSettingsTaskFragmentNew fragment = find(fm);
        if (fragment == null) {
            fragment = new BpkSettingsTaskFragmentNew();
            if (args != null) {
                fragment.setArguments(args);
            }
            fm.beginTransaction().add(fragment, TAG).commit();
        }
        return fragment;
    }
	

    private void dismissDialog() {
        if (mDialog != null) mDialog.dismiss();
        mDialog = null;
    }
	
    public static BpkSettingsTaskFragmentNew find(FragmentManager fm) {
        return (BpkSettingsTaskFragmentNew) fm.findFragmentByTag(TAG);
    }

    private void remove() {
        if (mActivity == null) return;
        FragmentManager fm = getFragmentManager();
        BpkSettingsTaskFragmentNew fragment = find(fm);
        if (fragment != null) {
            // commitAllowingStateLoss lets the removal go through even if the activity has already
            // saved its state when the task finishes.
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }
	
    private void showProgressDialog() {
        mDialog = new ProgressDialog(mActivity);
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
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// After a configuration change the retained fragment attaches to the new activity; if the
		// task is still running, a fresh dialog is shown there, since onDetach dismissed the old
		// one.
		mActivity = activity;
		if (mTask != null) {
			showProgressDialog();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the fragment and its task across activity recreation, so onCreate, and with it the
		// task start, runs once per fragment instance.
		setRetainInstance(true);
		Bundle args = getArguments();
		// For import this is the .cfg file path; for export it is the folder where a new file is
		// created.
		String path = args.getString("tw.mivetra.easyreader.EXTRA_PATH");
		mIsImport = args.getBoolean("tw.mivetra.easyreader.EXTRA_IS_IMPORT", false);
		mTask = new Task(path, mIsImport);
		mTask.execute();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(false) lets doInBackground finish but sends its result to onCancelled, so no
		// Result is posted.
		if (mTask != null) mTask.cancel(false);
		mTask = null;
	}

	@Override
	public void onDetach() {
		mActivity = null;
		dismissDialog();
		super.onDetach();
	}
	
	/**
	 * import settings from a file or export settings to a new file
	 */
	private class Task extends AsyncTask<Void, Void, Result> {
        /**
         * Gson needs the full generic type through a TypeToken to rebuild a List of
         * SettingKeyValue rather than raw maps.
         */
        private final Type PREFS_KV_TYPE = new TypeToken<List<SettingKeyValue>>() {}.getType();

        String file;
		boolean isImport;
		
		Task(String file, boolean isImport) {
			this.file = file;
			this.isImport = isImport;
		}
		
		@Override
		protected void onCancelled(Result result) {
			mTask = null;
			dismissDialog();
			remove();
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected Result doInBackground(Void... params) {
			Result result = new Result();
			result.isImport = this.isImport;

			if (isImport) {
				try {
					File f = new File(file);
                    result.file = f.getName();
					// Only the file name's extension is checked before parsing; any other name
					// fails without the file being opened.
					if (!f.getName().endsWith(".cfg")) {
						result.errmsg = mActivity.getString(R.string.msg_fail_to_import_invalid_cfg_file);
					} else {
						BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
						try {
							Gson gson = new GsonBuilder().create();
							// Reads the whole file as a JSON array; malformed JSON raises
							// JsonSyntaxException, which the catch below reports with its message
							// appended.
							List<SettingKeyValue> kvs = gson.fromJson(reader, PREFS_KV_TYPE);
							PrefsUtils.importSettings(mActivity, kvs);
						} finally {
							reader.close();
						}
                    }
				} catch (IOException | JsonSyntaxException e) {
					result.errmsg = mActivity.getString(R.string.msg_fail_to_import) + "\n" + e.getMessage();
				}
			} else {
			    List<SettingKeyValue> keyValues = new ArrayList<>();
				try {
                    // Names the file after the current time, as er_<formatted time>.cfg, inside
                    // the chosen folder.
                    String filename = "er_" + AppUtils.formatTime(System.currentTimeMillis()) + ".cfg";
                    File f = new File(file, filename);
                    result.file = f.getName();
                    // prefs kv
                    for (Map.Entry<String, ?> e : PreferenceManager.getDefaultSharedPreferences(mActivity).getAll().entrySet()) {
                        // Keys that start with version or good_, and the prefs_iad_count key in
                        // any letter case, are left out of the export.
                        if (!e.getKey().startsWith("version") &&
                            !e.getKey().equalsIgnoreCase("prefs_iad_count") &&
                            !e.getKey().startsWith("good_")) {
                            keyValues.add(new SettingKeyValue(e.getKey(), e.getValue()));
                        }
                    }
                    // cookies
                    for (Map.Entry<String, ?> e : mActivity.getSharedPreferences("CookiePrefsFile", Context.MODE_PRIVATE).getAll().entrySet()) {
					    // The prefixes keep three stores apart in one flat list, so cookie and
					    // site keys cannot collide with default preference keys.
					    keyValues.add(new SettingKeyValue("CookiePrefsFile_" + e.getKey(), e.getValue()));
                    }
                    // sites
                    for (Map.Entry<String, ?> e : mActivity.getSharedPreferences("tw.mivetra.easyreader.SITES", Context.MODE_PRIVATE).getAll().entrySet()) {
                        keyValues.add(new SettingKeyValue("SITES_" + e.getKey(), e.getValue()));
                    }

                    // to file
					Writer writer = FileUtils.openWriter(mActivity, f);
					// A null writer is reported as an unexpected export error instead of throwing.
					if (writer == null) {
						result.errmsg = mActivity.getString(R.string.msg_fail_to_export, getString(R.string.msg_fail_to_export_unexpected_error));
					} else {
						try {
							writer.write(JsonUtils.toJson(keyValues));
							writer.flush();
						} finally {
							writer.close();
						}
					}
				} catch (IOException e) {
					result.errmsg = mActivity.getString(R.string.msg_fail_to_export, e.getMessage());
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Result result) {
			mTask = null;
			dismissDialog();

			// Posts only while an activity is attached; errmsg stays null on success.
			if (mActivity != null) {
				BusHelper.getInstance().post(result);
			}
			// Removing the fragment lets a later create start a fresh task.
			remove();
		}
	}
}

/*
 * Runs a backup import or export on a background AsyncTask held by a retained, UI-less fragment,
 * and leaves the file work itself to BackupHelper. create adds the fragment once under TAG,
 * onCreate reads the path and import flag and starts Task, and onPostExecute posts a Result on the
 * event bus and removes the fragment. The progress dialog appears in onPreExecute and again on
 * each reattach while mTask is set.
 */
package tw.mivetra.easyreader.tasks;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xmlpull.v1.XmlPullParserException;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.helper.BackupHelper;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.BusHelper;

/**
 * import/export backup file
 */
public class BpkTaskFragmentNew extends Fragment {
    private static final String		TAG						= "_BpkTaskFragmentNew";

    private Activity				mActivity				= null;
    private Task mTask;
    /**
     * Dismissed on detach and recreated on attach while the task runs, so it is tied to the
     * current activity.
     */
    private ProgressDialog			mDialog					= null;
    private boolean					mIsImport				= false;

    /**
     * keep data in task result
     */
    public static class Result {
        public boolean	isImport;   //export(false) or import (true)
        public String	errmsg; 	//null if success
        public String	file;		//backup file name
    }

    /**
     * Reuses an existing fragment and its running task; args apply only to a new fragment and must
     * hold the path and import flag, because onCreate reads them unchecked.
     */
    public static BpkTaskFragmentNew create(FragmentManager fm, Bundle args) {
        BpkTaskFragmentNew fragment = find(fm);
        if (fragment == null) {
            fragment = new BpkTaskFragmentNew();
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

    public static BpkTaskFragmentNew find(FragmentManager fm) {
        return (BpkTaskFragmentNew) fm.findFragmentByTag(TAG);
    }

    /**
     * Does nothing while no activity is attached; commitAllowingStateLoss lets the removal go
     * through after the activity has saved its state.
     */
    private void remove() {
        if (mActivity == null) return;
        FragmentManager fm = getFragmentManager();
        BpkTaskFragmentNew fragment = find(fm);
        if (fragment != null) {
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
		
		mActivity = activity;
		if (mTask != null) {
			showProgressDialog();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retention keeps mTask alive across rotation, so onCreate, and with it the task start,
		// runs once.
		setRetainInstance(true);
		Bundle args = getArguments();
		String path = args.getString("tw.mivetra.easyreader.EXTRA_PATH");
		mIsImport = args.getBoolean("tw.mivetra.easyreader.EXTRA_IS_IMPORT", false);
		mTask = new Task(path, mIsImport);
		mTask.execute();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(false) does not interrupt doInBackground; its result goes to onCancelled, which
		// clears the dialog and removes the fragment without posting.
		if (mTask != null) mTask.cancel(false);
		mTask = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
		dismissDialog();
	}

	/**
	 * import data from a backup file or export data to a new backup file
	 */
	private class Task extends AsyncTask<Void, Void, Result> {

		String file;
		boolean isImport;
		/**
		 * Captured at construction in onCreate, which follows onAttach, so doInBackground keeps
		 * using this activity even after a later detach clears mActivity.
		 */
		Activity activity;
		
		Task(String file, boolean isImport) {
			this.file = file;
			this.isImport = isImport;
			this.activity = mActivity;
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
                    // The path's ending picks the reader: .xml goes to the older-format importer
                    // and .bkp to importFromFile; anything else is reported as invalid without
                    // being read.
                    if (file.endsWith(".xml")) {
                        BackupHelper.importFromOldFile(activity, f);
                    } else if (file.endsWith(".bkp")) {
                        BackupHelper.importFromFile(activity, f);
                    } else {
                        result.errmsg = activity.getString(R.string.msg_fail_to_import_invalid_file);
                    }
				} catch (IOException | XmlPullParserException | JsonSyntaxException e) {
					// I/O and parse errors become errmsg, with the exception message on a new
					// line.
					result.errmsg = activity.getString(R.string.msg_fail_to_import) + "\n" + e.getMessage();
				}
			} else {
				try {
                    // Export writes a new er_<formatted time>.bkp file inside the folder given as
                    // the path.
                    String filename = "er_" + AppUtils.formatTime(System.currentTimeMillis()) + ".bkp";
                    File f = new File(file, filename);
                    result.file = f.getName();
                    BackupHelper.exportToFile(activity, f);
				} catch (IOException |TransformerException | ParserConfigurationException | JsonSyntaxException e) {
					result.errmsg = activity.getString(R.string.msg_fail_to_export, e.getMessage());
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Result result) {
			mTask = null;
			dismissDialog();

			// The result is posted only while an activity is attached; an errmsg of null means
			// success.
			if (mActivity != null) {
				new File(file);
				BusHelper.getInstance().post(result);
			}
			
			
			remove();
		}
	}
}

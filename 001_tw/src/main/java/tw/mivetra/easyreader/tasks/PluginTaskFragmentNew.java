/*
 * Runs one of three plugin jobs in the background from a headless fragment kept across activity
 * recreation: importing a plugin zip from a file path or content URI, resetting plugin data, or
 * checking for an update. The job is chosen by an int argument that also picks the dialog text and
 * how the task is executed. Task turns each outcome into a PluginTaskResultEvent.Result posted on
 * BusHelper while the fragment is attached. As in the older fragment, mTask marks a running job,
 * onAttach and onDetach show and dismiss the dialog, and the fragment removes itself when the job
 * ends or is cancelled.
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

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.ToolUtils;
import tw.mivetra.easyreader.viewmodel.event.PluginTaskResultEvent;

public class PluginTaskFragmentNew extends Fragment {

	private static final String TAG = "PluginTaskFragmentNew";

	public static PluginTaskFragmentNew create(FragmentManager fm, Bundle args) {
		PluginTaskFragmentNew task = find(fm);
		if (task == null) {
			task = new PluginTaskFragmentNew();
			if (args != null) {
				task.setArguments(args);
			}

			FragmentTransaction ft = fm.beginTransaction();
			ft.add(task, PluginTaskFragmentNew.TAG);
			ft.commit();

		}

		return task;

	}

	/**
	 * Values passed under the REQUST_CODE argument; each selects the dialog message, the executor
	 * and the branch in doInBackground.
	 */
	public static final int TASK_TYPE_RESET = 1;
	public static final int TASK_TYPE_IMPORT = 2;
	public static final int TASK_TYPE_CHECK = 3;

	public static PluginTaskFragmentNew find(FragmentManager fm) {
		return (PluginTaskFragmentNew) fm.findFragmentByTag(PluginTaskFragmentNew.TAG);

	}

	private Context mContext = null;
	private ProgressDialog mDialog = null;
	private Task mTask;
	private int mTaskType;

	private void dismissDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		mDialog = null;
	}

	/**
	 * Skipped when detached, because getParentFragmentManager throws then; commitAllowingStateLoss
	 * allows removal after the state is saved.
	 */
	private void remove() {
		if (mContext != null && isAdded()) {
            FragmentManager fm = getParentFragmentManager();
			PluginTaskFragmentNew task = PluginTaskFragmentNew.find(fm);
			if (task != null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(task);
				ft.commitAllowingStateLoss();
			}
		}
	}

	private void showProgressDialog() {
		String msg;
		switch (mTaskType) {
		case TASK_TYPE_IMPORT:
			msg = getString(R.string.msg_plugins_updating);
			break;
		case TASK_TYPE_RESET:
			msg = getString(R.string.msg_plugins_resetting);
			break;
		case TASK_TYPE_CHECK:
			msg = getString(R.string.msg_checking_plugins_update);
			break;
		// An unknown type still shows a dialog, with an empty message.
		default:
			msg = "";
			break;
		}

		mDialog = new ProgressDialog(mContext);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setIndeterminate(true);
		mDialog.setMessage(msg);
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);

		Bundle args = getArguments();
		// A missing type gives -1, which matches no case: the dialog has no text, doInBackground
		// returns null and onPostExecute posts nothing.
		mTaskType = args.getInt("tw.mivetra.easyreader.REQUST_CODE", -1);
		String path = args.getString("tw.mivetra.easyreader.EXTRA_FILE_URL");
		mTask = new Task(mTaskType);
		// The check takes no parameter; import and reset go through executeAsyncOnSerial with the
		// path, which reset does not use.
		if (mTaskType == TASK_TYPE_CHECK) {
			ToolUtils.executeAsync(mTask);
		} else {
			ToolUtils.executeAsyncOnSerial(mTask, path);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTask != null) {
			mTask.cancel(false);
		}
		mTask = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mContext = null;
		dismissDialog();
	}

	private class Task extends AsyncTask<String, Void, Object> {

		int tasktype;
		/**
		 * Taken in the constructor, which runs from onCreate after onAttach has set mContext, so
		 * importFile does not depend on later attach or detach.
		 */
		final Context appContext;

		Task(int type) {
			tasktype = type;
			appContext = mContext.getApplicationContext();
		}

		/**
		 * Works in two passes over the zip, since a ZipInputStream cannot rewind: a scan for the
		 * manual_package marker and its version, then the update itself. Returns null on success,
		 * otherwise the message to show.
		 */
		private String importFile(String path) {
			final Context mContext = appContext;
			String errmsg = null;

			if (TextUtils.isEmpty(path)) {
				return mContext.getString(R.string.msg_fail_to_update_plugins);
			}

			ZipInputStream zis = null;
			InputStream is = null;
			// An entry named "manual_package_foo_120" yields packageName "foo" and versionCode
			// 120.
			Pattern p = Pattern.compile("manual_package_([^_]+)_(\\d+)");
			boolean hasManualPackage = false;
			String packageName = null;
			int versionCode = -1;

			try {

				// check min version
				String filePath = path;
				// The resolved path is only used to test the .zip extension; the data itself is
				// read through the content URI.
				if (FileUtils.isContentUri(path)) {
					filePath = FileUtils.resolveFilePath(mContext, Uri.parse(path));
					if (filePath == null) {
						return mContext.getString(R.string.msg_fail_to_update_plugins);
					}
				}

				// A path without .zip skips the scan, so hasManualPackage stays false and the
				// not-valid-file message is returned.
				if (filePath.toLowerCase().endsWith(".zip")) {
					if (FileUtils.isContentUri(path)) {
						is = mContext.getContentResolver().openInputStream(Uri.parse(path));
					} else {
						FileObj fo = new FileObj(mContext, filePath);
						is = fo.getInputStream();
					}

					zis = new ZipInputStream(is);
					ZipEntry ze;
					while ((ze = zis.getNextEntry()) != null) {
						try {

							// Any name with this prefix counts as the marker; if the pattern does
							// not match, versionCode stays -1 and the version check below passes.
							if (ze.getName().startsWith("manual_package")) {
								Matcher m = p.matcher(ze.getName());
								if (m.find()) {
									packageName = m.group(1);
									versionCode = Integer.parseInt(m.group(2));
								}
								hasManualPackage = true;
							}

						} finally {
							zis.closeEntry();
						}

						// only the first manual_package entry is read
						if (hasManualPackage) {
							break;
						}

					}

					IOUtils.closeQuietly(is);

				}

				if (!hasManualPackage) {
					errmsg = mContext.getString(R.string.msg_fail_to_import_plugins_not_valid_file);
					return errmsg;
				}

				final int ver = AppUtils.getVersionCode(mContext);
				// With marker version 120 and app version 100 the import is refused, naming the
				// package; a marker without a parsed name is not refused.
				if (versionCode > ver) {
					if (packageName != null) {
						errmsg = mContext.getString(R.string.msg_ap_version_too_old, packageName);
						return errmsg;
					}
				}

				// From here on stored data changes: all JSON files are dropped, then entries are
				// written in order until one returns an error message.
				PluginsHelper.dropAllJsons(mContext);

				errmsg = null;

				if (FileUtils.isContentUri(path)) {
					is = mContext.getContentResolver().openInputStream(Uri.parse(path));
				} else {
					FileObj fo = new FileObj(mContext, filePath);
					is = fo.getInputStream();
				}

				zis = new ZipInputStream(is);
				ZipEntry ze;
				while ((ze = zis.getNextEntry()) != null) {
					try {

						if (ze.getName().endsWith(".jar")) {
							errmsg = PluginsHelper.updateJar(mContext, zis);
						} else {
							errmsg = PluginsHelper.updateJson(mContext, ze.getName(), zis);
						}
					} finally {
						zis.closeEntry();
					}

					if (errmsg != null) {
						break;
					}

				}
				IOUtils.closeQuietly(is);
				if (errmsg != null) {
					return errmsg;
				}

				// Rebuilds the helper so the imported plugins take effect.
				PluginsHelper.reset();
				PluginsHelper.getInstance(mContext);

			} catch (IOException e) {
				// Any read or open failure in either pass ends here with the exception text
				// appended.
				errmsg = mContext.getString(R.string.msg_fail_to_update_plugins) + " - " + e.toString();
			} finally {
				IOUtils.closeQuietly(is);
			}

			return errmsg;
		}

		/**
		 * Clears plugin data, reloads the jar, then all JSON files from the JSON directory, and
		 * finally rebuilds the helper; the first step that returns a message stops the sequence
		 * and that message is the result.
		 */
		private String reset() throws IOException {
			final Context context = mContext;
			PluginsHelper.clearPluginsData(context);
			String errmsg = PluginsHelper.loadJar(context, true);
			if (errmsg != null) {
				return errmsg;
			}

			String dir = PluginsHelper.getJsonDir(context);
			// Without a JSON directory nothing can be loaded, so the db-path error is returned.
			if (dir == null) {
				errmsg = context.getString(R.string.msg_fail_to_init_site_db_path);
				return errmsg;
			}

			errmsg = PluginsHelper.loadAllJsons(context, dir, true);
			if (errmsg != null) {
				return errmsg;
			}

			PluginsHelper.reset();
            PluginsHelper.getInstance(context);
			return null;
		}

		@Override
		protected void onCancelled(Object output) {
			mTask = null;
			dismissDialog();
			remove();
		}

		@Override
		protected void onPostExecute(Object output) {
			mTask = null;
			dismissDialog();
			if (mContext != null) {
				// Only posts while attached; the fragment is still removed afterwards.
				switch (tasktype) {
				case TASK_TYPE_IMPORT:
				case TASK_TYPE_RESET:
					// For import and reset a null output means success and any other output is the
					// error text.
					if (output == null) {
						BusHelper.getInstance().post(new PluginTaskResultEvent.Result(tasktype));
					} else {
						BusHelper.getInstance().post(new PluginTaskResultEvent.Result(tasktype, true, output.toString()));
					}
					break;
				case TASK_TYPE_CHECK:
					// A check yields a GetVersionResult whose err and msg are forwarded; other
					// output is an exception's text and is posted as an error.
					if (output instanceof PluginsHelper.GetVersionResult) {
						PluginsHelper.GetVersionResult r = (PluginsHelper.GetVersionResult) output;
						BusHelper.getInstance().post(new PluginTaskResultEvent.Result(tasktype, r.err, r.msg));
					} else {
						BusHelper.getInstance().post(new PluginTaskResultEvent.Result(tasktype, true, output.toString()));
					}
					break;
				default:
					break;
				}

			}
			remove();
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected Object doInBackground(String... params) {

			// Reset and check turn exceptions into their text so onPostExecute reports them as
			// errors; importFile handles its own IOException.
			switch (tasktype) {
			case TASK_TYPE_IMPORT:
				return importFile(params[0]);
			case TASK_TYPE_RESET:
				try {
					return reset();
				} catch (IOException e) {
					return e.toString();
				}
			case TASK_TYPE_CHECK:
				try {
					return PluginsHelper.check(mContext);
				} catch (Exception e) {
					return e.toString();
				}
			default:
				break;
			}

			return null;
		}

	}

}

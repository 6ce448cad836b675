/*
 * Runs a plugin update in the background from a headless fragment that is kept across activity
 * recreation, so the download outlives a rotation. create registers the fragment under a fixed tag
 * only when none exists, and onCreate reads the update URL from the arguments and starts Task.
 * Task fetches an update description, drops the JSON files it lists, downloads a zip, applies each
 * entry, then reloads PluginsHelper. The outcome is posted on BusHelper as a Result while the
 * fragment is attached, and the fragment then removes itself; the progress dialog follows attach
 * and detach while mTask is set.
 */
package tw.mivetra.easyreader.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.JsonUtils;
import tw.mivetra.easyreader.dao.PluginsUpdate;
import tw.mivetra.easyreader.helper.PluginsHelper;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.ToolUtils;

public class PluginTaskFragment extends Fragment {

	/**
	 * Event posted when the update ends; errmsg is null on success, otherwise the text to show.
	 */
	public static class Result {
		public String errmsg;

		private Result(String errmsg) {
			this.errmsg = errmsg;
		}

	}

	private static final String TAG = "_PluginTaskFragment";

	/**
	 * An already registered fragment is returned as is, so its task keeps running, no second
	 * update starts and args are ignored.
	 */
	public static PluginTaskFragment create(FragmentManager fm, Bundle args) {
		PluginTaskFragment task = find(fm);
		if (task == null) {
			task = new PluginTaskFragment();
			if (args != null) {
				task.setArguments(args);
			}

			FragmentTransaction ft = fm.beginTransaction();
			ft.add(task, PluginTaskFragment.TAG);
			ft.commit();

		}

		return task;

	}

	public static PluginTaskFragment find(FragmentManager fm) {
		return (PluginTaskFragment) fm.findFragmentByTag(PluginTaskFragment.TAG);

	}

	private Context mContext = null;
	private ProgressDialog mDialog = null;
	private Task mTask;

	private void dismissDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		mDialog = null;
	}

	/**
	 * Guarded because getParentFragmentManager throws when the fragment is not attached;
	 * commitAllowingStateLoss lets removal happen after the activity has saved its state.
	 */
	private void remove() {
		if (mContext != null && isAdded()) {
            FragmentManager fm = getParentFragmentManager();
			PluginTaskFragment task = PluginTaskFragment.find(fm);
			if (task != null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(task);
				ft.commitAllowingStateLoss();
			}
		}
	}

	private void showProgressDialog() {
		mDialog = new ProgressDialog(getActivity());
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setIndeterminate(true);
		mDialog.setMessage(getString(R.string.msg_plugins_updating));
		mDialog.show();

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mContext = context;
		// A non-null mTask means the update is still running, so the new activity gets its own
		// dialog after recreation.
		if (mTask != null) {
			showProgressDialog();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across recreation, so onCreate runs once and the update is not
		// restarted.
		setRetainInstance(true);

		String pluginsUrl = getArguments().getString("tw.mivetra.easyreader.PLUGINS_UPDATE");
		mTask = new Task();
		ToolUtils.executeAsync(mTask, pluginsUrl);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTask != null) {
			// cancel(false) does not interrupt doInBackground; when it returns, onCancelled runs
			// instead of onPostExecute.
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

	private class Task extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			final Context context = mContext;
			PluginsUpdate pu = JsonUtils.getPluginsUpdate(params[0]);
			HttpURLConnection conn = null;
			InputStream is = null;
			ZipInputStream zis = null;

			try {

				// A missing update description fails before any download starts.
				if (pu != null) {
					if (pu.dropjsons.size() > 0) {
						PluginsHelper.dropJsons(context, pu.dropjsons);
					}
				} else {
					return context.getString(R.string.msg_fail_to_update_plugins);
				}

				URL url = new URL(pu.updatefile);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(90000);
				conn.setReadTimeout(90000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				int res = conn.getResponseCode();
				// Any status other than 200 fails with the code appended, e.g. a 404 gives the
				// message plus " - 404".
				if (res != HttpURLConnection.HTTP_OK) {
					return context.getString(R.string.msg_fail_to_update_plugins) + " - " + res;
				}

				String errmsg = null;
				is = conn.getInputStream();
				zis = new ZipInputStream(is);
				ZipEntry ze;
				// Entries are applied in zip order, .jar entries as a jar and all others as JSON
				// under their entry name; the first error message stops the loop, and entries
				// applied before it stay applied.
				while ((ze = zis.getNextEntry()) != null) {
					try {
						if (ze.getName().endsWith(".jar")) {
							errmsg = PluginsHelper.updateJar(context, zis);
						} else {
							errmsg = PluginsHelper.updateJson(context, ze.getName(), zis);
						}
					} finally {
						// Closing the entry in finally positions the stream for getNextEntry even
						// when a helper throws.
						zis.closeEntry();
					}

					if (errmsg != null) {
						break;
					}

				}

				if (errmsg != null) {
					return errmsg;
				}

				// Discards the cached helper and builds a new one so the updated plugins are
				// loaded.
				PluginsHelper.reset();
				PluginsHelper.getInstance(context);

			} catch (IOException e) {
				return context.getString(R.string.msg_fail_to_update_plugins) + " - " + e.toString();
			} finally {
				IOUtils.closeQuietly(is);
				if (conn != null) {
					conn.disconnect();
				}
			}

			return null;
		}

		@Override
		protected void onCancelled(String s) {
			mTask = null;
			dismissDialog();
			remove();
		}

		@Override
		protected void onPostExecute(String s) {
			mTask = null;
			dismissDialog();
			// mContext is null once detached, so a result that arrives then is not posted.
			if (mContext != null) {
				BusHelper.getInstance().post(new Result(s));
			}
			remove();
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

	}

}

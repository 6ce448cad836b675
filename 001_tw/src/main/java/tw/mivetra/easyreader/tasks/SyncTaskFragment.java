/*
 * Runs one sync, reset or account-connect job inside a headless fragment that keeps its instance
 * across activity recreation, and shows a non-cancelable progress dialog while the job runs.
 * create() adds the fragment under a fixed tag, or returns the one already present. onCreate then
 * starts the job chosen by the arguments: sync and reset go to MySyncService, and the result comes
 * back on the event bus; connect runs the inner Task. When the job ends, the fragment closes the
 * dialog and removes itself. onAttach/onDetach register the bus and re-create or dismiss the
 * dialog for each new activity.
 */
package tw.mivetra.easyreader.tasks;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;

import com.squareup.otto.Subscribe;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.PluginsUpdate;
import tw.mivetra.easyreader.helper.SyncHelper;
import tw.mivetra.easyreader.service.MySyncService;
import tw.mivetra.easyreader.util.BusHelper;

public class SyncTaskFragment extends Fragment {

	private static final String TAG = "SyncTaskFragment";

	/**
	 * Job codes read from the "REQUST_CODE" argument; any other value, including the default -1,
	 * makes onCreate start nothing.
	 */
	public static final int TASK_TYPE_SYNC = 1;
	public static final int TASK_TYPE_RESET = 2;
	public static final int TASK_TYPE_CONNECT = 3;

	/**
	 * Current host activity, set in onAttach and cleared in onDetach; remove() does nothing while
	 * it is null.
	 */
	private Activity activity = null;
	private Task task;
	private int taskType;
	/**
	 * True while a service-driven sync or reset is in progress, so a re-attached activity knows to
	 * show the dialog again.
	 */
	private boolean running = false;
	private ProgressDialog dialog = null;

	/**
	 * Returns the existing tagged fragment if there is one, so a second call neither adds a
	 * duplicate nor replaces the first call's arguments.
	 */
	public static SyncTaskFragment create(FragmentManager fm, Bundle args) {
		SyncTaskFragment f = find(fm);
		if (f == null) {
			f = new SyncTaskFragment();
			if (args != null) {
				f.setArguments(args);
			}
			fm.beginTransaction().add(f, TAG).commit();
		}

		return f;
	}

	private void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = null;
	}

	public static SyncTaskFragment find(FragmentManager fm) {
		return (SyncTaskFragment) fm.findFragmentByTag(TAG);
	}

	/**
	 * Uses commitAllowingStateLoss because the job may finish after the host has saved its state,
	 * where a plain commit would throw.
	 */
	private void remove() {
		if (activity != null) {
			FragmentManager fm = getFragmentManager();
			SyncTaskFragment f = find(fm);
			if (f != null) {
				fm.beginTransaction().remove(f).commitAllowingStateLoss();
			}
		}
	}

	/**
	 * Picks the message from taskType; an unknown type leaves the message empty but still shows
	 * the dialog.
	 */
	private void showProgressDialog() {
		String msg = "";
		switch (taskType) {
		case TASK_TYPE_SYNC:
			msg = getString(R.string.msg_syncing);
			break;
		case TASK_TYPE_RESET:
			msg = getString(R.string.msg_sync_reseting);
			break;
		case TASK_TYPE_CONNECT:
			msg = getString(R.string.msg_sync_connecting);
			break;
		}

		dialog = new ProgressDialog(activity);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setIndeterminate(true);
		dialog.setMessage(msg);
		dialog.show();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.activity = activity;

		// Registered here so that results from the service reach onSyncServiceResult, whichever
		// activity is currently attached.
		BusHelper.getInstance().register(this); // for sync service result

		// On the first attach both are false, so onCreate shows the dialog; after a rotation the
		// retained flags make this branch restore it.
		if (running || this.task != null) {
			showProgressDialog();
		}
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// Retaining the instance means onCreate runs once, so the job is started only once even
		// when the activity is recreated.
		setRetainInstance(true);

		Bundle args = getArguments();
		taskType = args.getInt("tw.mivetra.easyreader.REQUST_CODE", -1);
		switch (taskType) {
		case TASK_TYPE_SYNC:
			// For sync and reset the dialog is shown here directly; for connect it is shown by
			// Task.onPreExecute.
			running = true;
			showProgressDialog();
			MySyncService.startFullSync(activity);
			break;
		case TASK_TYPE_RESET:
			running = true;
			showProgressDialog();
			MySyncService.startResetSync(activity);
			break;
		case TASK_TYPE_CONNECT:
			String account_name = args.getString("tw.mivetra.easyreader.DATA");
			task = new Task(account_name);
			task.execute();
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (task != null) {
			// cancel(false) lets the background work finish, but then onCancelled runs instead of
			// onPostExecute, so no connect result is posted.
			task.cancel(false);
		}

		task = null;
	}

	@Override
	public void onDetach() {
		BusHelper.getInstance().unregister(this);

		dismissDialog();
		activity = null;
		super.onDetach();
	}

	@Subscribe
	public void onSyncServiceResult(SyncHelper.SyncServiceResult result) {
		// Only a finished full-sync result ends the job; progress events, with syncing still true,
		// keep the dialog open.
		if (!result.syncing) {
			if (result.fullsync) {
				running = false;
				dismissDialog();
				remove();
			}
		}
	}

	@SuppressWarnings("unused")
	public static class Result {
		public int tasktype;
		public String errmsg;

		public PluginsCheckResult pcr;

		private Result(int tasktype) {
			this.tasktype = tasktype;
			this.errmsg = null;
		}

		private Result(int tasktype, PluginsCheckResult pcr) {
			this.tasktype = tasktype;
			this.pcr = pcr;
		}

		private Result(int tasktype, String errmsg) {
			this.tasktype = tasktype;
			this.errmsg = errmsg;
		}
	}

	/**
	 * Default values describe a check with no new plugins and no error.
	 */
	public static class PluginsCheckResult {
		public boolean hasnew = false;
		public boolean err = false;
		public String errmsg = null;
		public String msg = null;
		public PluginsUpdate data = null;
	}

	/**
	 * Checks the named account's client and, if the check passes, creates the basic folders. The
	 * combined outcome is posted on the bus as a SyncConnectResult.
	 */
	private class Task extends AsyncTask<Void, Void, SyncHelper.SyncConnectResult> {

		String account;

		Task(String account) {
			this.account = account;
		}

		@Override
		protected SyncHelper.SyncConnectResult doInBackground(Void... params) {
			SyncHelper.SyncConnectResult connect_result = new SyncHelper.SyncConnectResult();
			connect_result.accountName = account;
			SyncHelper helper = SyncHelper.getInstance(activity);
			SyncHelper.SyncClient client = helper.getClient(account);
			SyncHelper.SyncResult result = helper.checkClient(client);
			// On success only the folder step's error state is copied; on failure the connection
			// result and the need-auth flag are copied as well, for callers that must
			// re-authenticate.
			if (result.isOk()) {
				SyncHelper.SyncFolderResult folder_result = helper.createBasicFolders(client, true);
				connect_result.setErrMsg(folder_result.getErrMsg());
				connect_result.setHasErr(folder_result.hasErr());
			} else {
				connect_result.setErrMsg(result.getErrMsg());
				connect_result.setHasErr(true); // result.isOk() == false
				connect_result.setConnectionResult(result.getConnectionResult());
				connect_result.setNeedAuth(result.needAuth());
			}

			return connect_result;
		}

		@Override
		protected void onCancelled(SyncHelper.SyncConnectResult result) {
			task = null;
			dismissDialog();
			remove();
		}

		@Override
		protected void onPostExecute(SyncHelper.SyncConnectResult result) {
			// Cleanup runs before posting, so the dialog is already gone when subscribers react to
			// the result.
			task = null;
			dismissDialog();
			remove();

			BusHelper.getInstance().post(result);
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

	}

}

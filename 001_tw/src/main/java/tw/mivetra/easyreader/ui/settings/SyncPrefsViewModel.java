/*
 * Holds the sync settings logic behind SyncPreferenceFrag. It turns the fragment's calls into
 * one-shot LiveData events for dialogs and messages, request-coded confirm dialogs, and a retained
 * last-sync summary. Results from the external sync activities arrive through
 * handleSyncResultIntent, handleSignOutResult and handleRevokeResult. Broadcast progress arrives
 * through handleSyncCommand, which keeps isSyncing and the stored last sync time current.
 * isSyncing is set by startSync and cleared by a 1007 command or a 9999 error; while it is set, a
 * second manual sync or a reset is refused.
 */
package tw.mivetra.easyreader.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.models.event.OptionDialogEvent;
import tw.mivetra.easyreader.receiver.SyncReceiver;
import tw.mivetra.easyreader.sync.SyncAgent;
import tw.mivetra.easyreader.ui.base.BaseViewModel;
import tw.mivetra.easyreader.util.PrefsUtils;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;
import tw.mivetra.easyreader.viewmodel.event.ConfirmDialogEvent;
import tw.mivetra.easyreader.viewmodel.event.ConfirmResultEvent;
import tw.mivetra.easyreader.viewmodel.event.OptionsResultEvent;
import tw.mivetra.easyreader.viewmodel.event.SyncResultEvent;

public class SyncPrefsViewModel extends BaseViewModel {

	private final SingleLiveEvent<OptionDialogEvent> optionDialogEvent = new SingleLiveEvent<>();
	private final OptionsResultEvent optionsResult = new OptionsResultEvent();
	private final SingleLiveEvent<String> messageEvent = new SingleLiveEvent<>();
	private final SingleLiveEvent<ConfirmDialogEvent> confirmDialogEvent = new SingleLiveEvent<>();
	private final ConfirmResultEvent confirmResult = new ConfirmResultEvent();
	private final SyncResultEvent syncResult = new SyncResultEvent();
	private final SingleLiveEvent<Void> resetDoneEvent = new SingleLiveEvent<>();
	/**
	 * Unlike the one-shot events, the summary is a plain MutableLiveData, so its last value is
	 * delivered again to a new observer, such as a recreated view.
	 */
	private final MutableLiveData<String> lastSyncSummary = new MutableLiveData<>();
	private boolean isSyncing = false;

	public SyncPrefsViewModel(Context context) {
		super(context);
	}

	public void clearSyncNotification() {
		SyncAgent.getInstance(getContext()).clearNotification();
	}

	/**
	 * While a sync is running this posts a wait message instead. Otherwise it asks for
	 * confirmation with request code 13013, which the fragment handles by clearing the sync state.
	 */
	public void confirmResetSync() {
		if (isSyncing) {
			messageEvent.setValue(getString(R.string.toast_msg_syncing_wait));
		} else {
			Bundle data = new Bundle();
			int index = PrefsUtils.getSyncCloud(getContext());
			data.putInt("tw.mivetra.easyreader.sync.sync_cloud", index);
			confirmDialogEvent.setValue(new ConfirmDialogEvent(13013, getString(R.string.msg_sync_reset), data));
		}
	}

	public void setLastSyncSummary(String summary) {
		lastSyncSummary.setValue(summary);
	}

	public LiveData<ConfirmDialogEvent> getConfirmDialogEvent() {
		return confirmDialogEvent;
	}

	public LiveData<OptionDialogEvent> getOptionDialogEvent() {
		return optionDialogEvent;
	}

	public void postMessage(String msg) {
		messageEvent.setValue(msg);
	}

	public LiveData<String> getMessageEvent() {
		return messageEvent;
	}

	/**
	 * While linked, the options are sign out and revoke in that order, matching cases 0 and 1
	 * under code 1008 in the fragment. While unlinked, the clouds from R.array.sync_options are
	 * offered under code 1009, unless no sync items are configured.
	 */
	public void showSyncOptions() {
		if (SyncAgent.getInstance(getContext())
				.isSyncConfigured()) {
			List<String> data = new ArrayList<>();
			data.add(getString(R.string.sync_signout));
			data.add(getString(R.string.sync_revoke));
			optionDialogEvent.setValue(new OptionDialogEvent(data.toArray(new String[0]), 1008));

		} else {
			if (PrefsUtils.isSyncItemsEmpty(getContext())) {
				messageEvent.setValue(getString(R.string.msg_no_sync_config));
			} else {
				String[] items = getStringArray2(R.array.sync_options);
				optionDialogEvent.setValue(new OptionDialogEvent(items, 1009));
			}
		}
	}

	/**
	 * The index is stored under _syncpkg so the fragment can read it back when the install is
	 * confirmed.
	 */
	public void confirmInstallPackage(int index) {
		String[] items = getStringArray2(R.array.sync_options);
		Bundle data = new Bundle();
		data.putInt("_syncpkg", index);
		confirmDialogEvent.setValue(new ConfirmDialogEvent(13012, getString(R.string.confirm_msg_pkg_not_installed, items[index]), data, R.string.btn_install, R.string.btn_cancel));
	}

	public void confirmLeaveApp() {
		ConfirmDialogEvent event = new ConfirmDialogEvent(13021, getString(R.string.confirm_leave_app));
		confirmDialogEvent.setValue(event);
	}

	public ConfirmResultEvent getConfirmResult() {
		return confirmResult;
	}

	public OptionsResultEvent getOptionsResult() {
		return optionsResult;
	}

	public LiveData<String> getLastSyncSummary() {
		return lastSyncSummary;
	}

	public SyncResultEvent getSyncResult() {
		return syncResult;
	}

	/**
	 * An empty account means linking did not complete. A message is shown only when the intent
	 * reports an error, in this order of preference: the intent's own message, then the 8007
	 * permission case, then a generic failure naming the cloud. With an account, it is stored for
	 * the cloud, old state is cleared and a sync is requested before the summary switches to the
	 * syncing label.
	 */
	public void handleSyncResultIntent(Intent intent) {
		String[] items = getStringArray2(R.array.sync_options);

		int cloudIndex = intent.getIntExtra("tw.mivetra.easyreader.sync.sync_cloud", -1);
		String account = intent.getStringExtra("tw.mivetra.easyreader.sync.sync_account");
		int errcode = intent.getIntExtra(".sync_err_code", -1);
		boolean permNever = intent.getBooleanExtra("tw.mivetra.easyreader.sync.sync_permission_never", false);
		boolean hasErr = intent.getBooleanExtra(".sync_has_error", false);
		String errMsg = intent.getStringExtra(".sync_err_msg");
		if (TextUtils.isEmpty(account)) {
			if (hasErr) {
				if (errMsg != null) {
					messageEvent.setValue(errMsg);
				} else if (errcode == 8007) {
					// When the permission was refused for good, the dialog carries the cloud index
					// so the fragment can open that package's app settings.
					if (permNever) {
						Bundle data = new Bundle();
						data.putInt("tw.mivetra.easyreader.sync.sync_cloud", cloudIndex);
						confirmDialogEvent.setValue(new ConfirmDialogEvent(13014, getString(R.string.msg_permission_settings), data));
					} else {
						messageEvent.setValue(getString(R.string.msg_permission_not_fullfilled));
					}
				} else {
					messageEvent.setValue(getString(R.string.msg_failed_to_sync_link, items[cloudIndex]));
				}
			}
			return;
		}
		PrefsUtils.setSyncAccount(getContext(), cloudIndex, account);
		SyncAgent.getInstance(getContext())
				.clearSyncState();
		SyncAgent.getInstance(getContext())
				.requestSyncWithOptions(true, true, false);
		setLastSyncSummary(getString(R.string.label_last_sync_time_syncing));
	}


	/**
	 * A true revoke flag unlinks sync and clears the summary. Otherwise a generic failure naming
	 * the stored cloud is posted, replaced by the intent's error message when one is present.
	 */
	public void handleRevokeResult(Intent intent) {
		final boolean revoked = intent.getBooleanExtra("tw.mivetra.easyreader.sync.sync_revoke", false);
		if (revoked) {
			SyncAgent.getInstance(getContext())
					.unlink();
			lastSyncSummary.setValue("");
		} else {
			String[] sync_options = getStringArray2(R.array.sync_options);
			int index = PrefsUtils.getSyncCloud(getContext());
			String msg = getString(R.string.msg_failed_to_revoke_sync, sync_options[index]);
			boolean hasErr = intent.getBooleanExtra(".sync_has_error", false);
			if (hasErr) {
				String errMsg = intent.getStringExtra(".sync_err_msg");
				if (errMsg != null)
					msg = errMsg;
			}

			messageEvent.setValue(msg);
		}
	}

	/**
	 * Same flow as handleRevokeResult, keyed on the sign-out extra and with its own failure text.
	 */
	public void handleSignOutResult(Intent intent) {
		final boolean signedout = intent.getBooleanExtra("tw.mivetra.easyreader.sync.sync_signedout", false);
		if (signedout) {
			SyncAgent.getInstance(getContext())
					.unlink();
			setLastSyncSummary("");
		} else {
			String[] sync_options = getStringArray2(R.array.sync_options);
			int index = PrefsUtils.getSyncCloud(getContext());
			String msg = getString(R.string.msg_failed_to_signout_sync, sync_options[index]);
			boolean hasErr = intent.getBooleanExtra(".sync_has_error", false);
			if (hasErr) {
				String errMsg = intent.getStringExtra(".sync_err_msg");
				if (errMsg != null) {
					msg = errMsg;
				}
			}

			messageEvent.setValue(msg);
		}
	}

	/**
	 * Ignored while sync is not linked or when the intent has no command. Command 9999 carries an
	 * error result, 1007 carries a running flag and a timestamp, and 1006 triggers the reset-done
	 * dialog.
	 */
	public void handleSyncCommand(SyncResultEvent.Result result) {
		boolean synced = SyncAgent.getInstance(getContext())
				.isSyncConfigured();
		if (!synced) {
			return;
		}

		Intent intent = result.getData();
		final Bundle extra = intent.getBundleExtra("tw.mivetra.easyreader.sync.sync_extra");
		final int cmd = intent.getIntExtra("tw.mivetra.easyreader.sync.sync_cmd", -1);
		if (cmd == -1) {
			return;
		}
		switch (cmd) {
			case 9999: {
				final boolean hasErr = extra.getBoolean(".sync_has_error");
				final String errMsg = extra.getString(".sync_err_msg");
				final int errcode = extra.getInt(".sync_err_code", -1);

				if (!hasErr) {
					clearSyncNotification();
				} else {
					isSyncing = false;
					// A message sent by the sync side wins. Otherwise the error code picks a fixed
					// string, and unknown codes show as unexpected.
					if (TextUtils.isEmpty(errMsg)) {
						switch (errcode) {
							case 8001: {
								lastSyncSummary.setValue(getString(R.string.sync_error_no_signed_in_account));
								break;
							}

							case 8002: {
								lastSyncSummary.setValue(getString(R.string.sync_error_no_content_provider));
								break;
							}

							case 8003: {
								lastSyncSummary.setValue(getString(R.string.sync_error_no_easyreader_folder));
								break;
							}

							case 8004: {
								lastSyncSummary.setValue(getString(R.string.sync_error_sync_rate_limit_exceeded));
								break;
							}

							case 8005: {
								lastSyncSummary.setValue(getString(R.string.sync_error_already_signed_out));
								break;
							}

							case 8006: {
								lastSyncSummary.setValue(getString(R.string.sync_error_revoked));
								break;
							}

							default: {
								lastSyncSummary.setValue(getString(R.string.sync_error_unexpected));
								break;
							}
						}
					} else {
						lastSyncSummary.setValue(errMsg);
					}
				}
				break;
			}

			case 1007: // syncing
				isSyncing = extra.getBoolean("tw.mivetra.easyreader.sync.sync_running", false);
				// With no items selected, the stored time is zeroed and the formatted zero time is
				// shown. Otherwise the timestamp is stored first: for example, running false with
				// timestamp T shows the formatted T, while running true keeps the syncing label.
				if (PrefsUtils.isSyncItemsEmpty(getContext())) {
					lastSyncSummary.setValue(SyncAgent.getInstance(getContext()).formatLastSyncTime(0));
					PrefsUtils.setSyncLastTime(getContext(), 0);
				} else {
					long timestamp = extra.getLong("tw.mivetra.easyreader.sync.sync_timestamp", 0);
					PrefsUtils.setSyncLastTime(getContext(), timestamp);
					if (isSyncing) {
						lastSyncSummary.setValue(getString(R.string.label_last_sync_time_syncing));
					} else {
						lastSyncSummary.setValue(SyncAgent.getInstance(getContext()).formatLastSyncTime(PrefsUtils.getSyncLastTime(getContext())));
					}
				}
				break;

			case 1006:
				resetDoneEvent.call();
				break;
		}
	}

	public LiveData<Void> getResetDoneEvent() {
		return resetDoneEvent;
	}

	/**
	 * Silently ignored while a sync is already running. The flag is set before the request so a
	 * second tap cannot start another sync. Any pending sync notification is cancelled and old
	 * state cleared before requesting.
	 */
	public void startSync() {
		if (isSyncing) {
			return;
		}

		if (PrefsUtils.isSyncItemsEmpty(getContext())) {
			messageEvent.setValue(getString(R.string.msg_no_sync_config));
		} else {
			isSyncing = true;
			SyncReceiver.cancelNotification(getContext());
			SyncAgent.getInstance(getContext()).clearSyncState();
			SyncAgent.getInstance(getContext()).requestSyncWithOptions(true, true, false);
			lastSyncSummary.setValue(getString(R.string.label_last_sync_time_syncing));
		}
	}
}

/*
 * Asks the user to continue, cancel or read more about a permission, and posts a Result on the bus
 * for the choice. Each button handler posts its own Result and marks resultSent, and onDismiss
 * posts a denied result only if no button did so.
 */
package tw.mivetra.easyreader.ui.share.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.share.EventResult;
import tw.mivetra.easyreader.util.BusHelper;

public class PermissionDialog extends BaseDialogFragment {

	/**
	 * Set to true by every button handler before it posts, and read by onDismiss.
	 */
	private boolean resultSent = false;

	/**
	 * Continue posts not denied without info, Cancel posts denied, and Info posts not denied with
	 * showInfo set.
	 */
	private void onContinue(DialogInterface dlg, int which) {
		resultSent = true;
		BusHelper.getInstance().post(new Result(false, false));
	}

	private void onCancel(DialogInterface dlg, int which) {
		resultSent = true;
		BusHelper.getInstance().post(new Result(true, false));
	}

	private void onInfo(DialogInterface dlg, int which) {
		resultSent = true;
		BusHelper.getInstance().post(new Result(false, true));
	}

	/**
	 * @param msg the message to be shown to user on the dialog
	 * @return the dialog
	 */
	public static PermissionDialog newInstance(CharSequence msg) {
		Bundle bundle = new Bundle();
		bundle.putCharSequence("_msg", msg);
		PermissionDialog dlg = new PermissionDialog();
		dlg.setArguments(bundle);
		return dlg;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		CharSequence msg = requireArguments().getCharSequence("_msg");
		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

		builder.setMessage(msg).setPositiveButton(R.string.btn_continue, this::onContinue ).setNegativeButton(R.string.btn_cancel, this::onCancel)
				.setNeutralButton(R.string.btn_info, this::onInfo);

		Dialog dlg = builder.create();
		// Back presses and outside taps cannot close the dialog, so normally a button decides the
		// result.
		dlg.setCanceledOnTouchOutside(false);
		dlg.setCancelable(false);
		return dlg;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// resultSent keeps a second result from being posted after a button was clicked
		if (!resultSent)
			BusHelper.getInstance().post(new Result(true, false));
	}

	/**
	 * Only the denied flag is readable from outside.
	 */
	public static class Result extends EventResult {

		private final boolean denied;
		private final boolean showInfo;

		Result(boolean denied, boolean showInfo) {
			this.denied = denied;
			this.showInfo = showInfo;
		}

		public boolean isDenied() {
			return denied;
		}
	}
}

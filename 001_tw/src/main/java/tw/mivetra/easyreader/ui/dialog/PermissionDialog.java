/*
 * Asks a permission question and posts the answer as a PermissionEvent.Result on the BusHelper
 * bus. The positive button posts false and the negative button posts true. Cancelling without
 * clicking a button also posts true. The answered flag stops a cancel that follows a click from
 * posting a second result. The message and the settings flag arrive through the arguments set by
 * the factory methods.
 */
package tw.mivetra.easyreader.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.viewmodel.event.PermissionEvent;

public class PermissionDialog extends tw.mivetra.easyreader.ui.base.BaseDialog {

	/**
	 * Set by either button handler and read only in onCancel.
	 */
	private boolean answered = false;

	/**
	 * Handles the positive button.
	 */
	private void onDenyClicked(DialogInterface dialog, int which) {
		answered = true;
		BusHelper.getInstance().post(new PermissionEvent.Result(false));
	}

	/**
	 * Handles the cancel button.
	 */
	private void onAllowClicked(DialogInterface dialog, int which) {
		answered = true;
		BusHelper.getInstance().post(new PermissionEvent.Result(true));
	}

	@NonNull
	public static PermissionDialog newInstance(CharSequence msg) {
		return newInstanceWithSettings(msg, false);
	}

	@NonNull
	public static PermissionDialog newInstanceWithSettings(CharSequence msg, boolean settings) {
		Bundle args = new Bundle();
		args.putCharSequence("_msg", msg);
		args.putBoolean("_settings", settings);
		PermissionDialog f = new PermissionDialog();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCancel(@NonNull DialogInterface dialog) {
		// Posts only when no button handler ran first, so one dismissal gives one result.
		if(!answered) {
			BusHelper.getInstance().post(new PermissionEvent.Result(true));
		}
		super.onCancel(dialog);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		Bundle args = getArguments();
		CharSequence msg = args.getCharSequence("_msg");
		boolean settings = args.getBoolean("_settings", false);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(msg);
		// With settings true the positive label is btn_continue, otherwise btn_settings, and
		// either way a click posts false.
		builder.setPositiveButton(settings ? R.string.btn_continue : R.string.btn_settings, (dialog, which) -> onDenyClicked(dialog, which));
		builder.setNegativeButton(R.string.btn_cancel, (dialog, which) -> onAllowClicked(dialog, which));

		Dialog d = builder.create();
		// Neither an outside touch nor the back key cancels the dialog, so the user answers with a
		// button.
		d.setCanceledOnTouchOutside(false);
        d.setCancelable(false);
        return d;
	}

}

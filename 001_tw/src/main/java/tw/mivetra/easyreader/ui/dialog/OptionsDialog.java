/*
 * Shows a list of string options in an AlertDialog and posts the tapped position on the BusHelper
 * bus as an OptionsResultEvent.Result that carries the caller's request code. The options, the
 * checked index and the request code travel in the fragment arguments, so instances must come from
 * the factory methods.
 */
package tw.mivetra.easyreader.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tw.mivetra.easyreader.util.BusHelper;
import tw.mivetra.easyreader.viewmodel.event.OptionsResultEvent;

public class OptionsDialog extends tw.mivetra.easyreader.ui.base.BaseDialog {

	@NonNull
	public static OptionsDialog newInstance(String[] options, int requestCode) {
		// Passes -1 as the initial option, which gives a plain list with no checked row.
		return OptionsDialog.newInstanceWithRequest(options, -1, requestCode);
	}

	@NonNull
	public static OptionsDialog newInstanceWithRequest(final String[] options, final int initOption, final int requestCode) {
		Bundle args = new Bundle();
		args.putInt("_initoption", initOption);
		args.putStringArray("_options", options);
		args.putInt("_requestcode", requestCode);
		OptionsDialog f = new OptionsDialog();
		f.setArguments(args);
		return f;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		final Bundle args = getArguments();
        String[] options = args.getStringArray("_options");
		int initOption = args.getInt("_initoption", -1);
		final int requestCode = args.getInt("_requestcode", -1);

		AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());

        // -1 gives a plain tappable list, and any other value becomes the checked row of a
        // single-choice list.
        if (initOption == -1) {

			builder.setItems(options, (dialog, which) ->
				BusHelper.getInstance().post(new OptionsResultEvent.Result(requestCode, which)));

        } else {

			// A single-choice list stays open after a tap, so the handler dismisses it before
			// posting the result.
			builder.setSingleChoiceItems(options, initOption, (dialog, which) -> {
				dialog.dismiss();
				BusHelper.getInstance().post(new OptionsResultEvent.Result(requestCode, which));
			});
        }

		return builder.create();
	}

}

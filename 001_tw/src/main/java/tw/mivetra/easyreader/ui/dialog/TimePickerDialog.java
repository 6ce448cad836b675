/*
 * Shows a dialog with two number pickers, one limited to 4–10 and one to 16–22, each preset from
 * the values PrefsHelper has stored. Nothing is written until OK is pressed, which reads both
 * pickers and saves them together through setDayNightSwitch; Close only dismisses the dialog.
 */
package tw.mivetra.easyreader.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.DialogTimePickerBinding;
import tw.mivetra.easyreader.util.PrefsHelper;

public class TimePickerDialog extends DialogFragment {

	private DialogTimePickerBinding binding;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity context = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.dialog_time_picker,
				null, false);
		binding.dayPicker.setMinValue(4);
		binding.dayPicker.setMaxValue(10);
		// Wrapping is turned off before setValue, so a stored value outside 4–10 is clamped to the
		// nearest end rather than wrapped. Scrolling also stops at 10 instead of jumping back to
		// 4.
		binding.dayPicker.setWrapSelectorWheel(false);
		binding.dayPicker.setVerticalScrollBarEnabled(false);
		binding.dayPicker.setValue(PrefsHelper.getInstance(getContext()).getDaySwitch());
		binding.nightPicker.setMinValue(16);
		binding.nightPicker.setMaxValue(22);
		binding.nightPicker.setWrapSelectorWheel(false);
		binding.nightPicker.setVerticalScrollBarEnabled(false);
		binding.nightPicker.setValue(PrefsHelper.getInstance(getContext()).getNightSwitch());
		builder.setView(binding.getRoot());
		builder.setPositiveButton(R.string.btn_ok, (dialog, which) -> onOkClicked(dialog, which));
		builder.setNegativeButton(R.string.btn_close, (dialog, which) -> onCancelClicked(dialog, which));
		return builder.create();
	}

	private void saveSelectedTime() {
		int daySelected = binding.dayPicker.getValue();
		int nightSelected = binding.nightPicker.getValue();
		// Both picker values go through a single call, so the pair is always stored together.
		PrefsHelper.getInstance(getContext()).setDayNightSwitch(daySelected, nightSelected);
	}

	private void onOkClicked(DialogInterface dialog, int which) {
		saveSelectedTime();
	}

	private static void onCancelClicked(DialogInterface dialog, int which) {

	}
}

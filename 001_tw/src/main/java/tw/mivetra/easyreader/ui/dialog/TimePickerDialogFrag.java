/*
 * Lets the user choose a day switch hour and a night switch hour, then saves both through
 * PrefsUtils when OK is pressed. onCreateDialog inflates the bound layout into binding, and
 * saveTime later reads the pickers from it. Saving therefore only works after the dialog has been
 * built.
 */
package tw.mivetra.easyreader.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.DialogTimePickerBinding;
import tw.mivetra.easyreader.util.PrefsUtils;

public class TimePickerDialogFrag extends DialogFragment {

    /**
     * Assigned in onCreateDialog and used by saveTime to read both pickers.
     */
    private DialogTimePickerBinding binding;

    private void onPositiveClicked(DialogInterface dialog, int which) {
        saveTime();
    }

    private void saveTime() {
        int from = binding.startPicker.getValue();
        int to = binding.endPicker.getValue();

        // The start picker value is saved as the day switch and the end picker value as the night
        // switch.
        PrefsUtils.setDaySwitchAndNight(getActivity(), from, to);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        FragmentActivity a = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        binding = DataBindingUtil.inflate(LayoutInflater.from(a), R.layout.dialog_time_picker, null, false);
        // Start hours run from 4 to 10 and end hours from 16 to 22. Wrapping is off, so scrolling
        // past 10 does not jump back to 4.
        binding.startPicker.setMinValue(4);
        binding.startPicker.setMaxValue(10);
        binding.startPicker.setValue(PrefsUtils.getDaySwitch(a));
        binding.startPicker.setWrapSelectorWheel(false);
        binding.endPicker.setMinValue(16);
        binding.endPicker.setMaxValue(22);
        binding.endPicker.setValue(PrefsUtils.getNightSwitch(a));
        binding.endPicker.setWrapSelectorWheel(false);
        binding.startPicker.setValue(PrefsUtils.getDaySwitch(getActivity()));
        binding.endPicker.setValue(PrefsUtils.getNightSwitch(getActivity()));
        builder.setView(binding.getRoot());
        builder.setPositiveButton(R.string.btn_ok, (dialog, which) -> onPositiveClicked(dialog, which));
        // The empty handler means Close only dismisses the dialog and leaves the stored hours
        // untouched.
        builder.setNegativeButton(R.string.btn_close, (dialog, which) -> {});
        return builder.create();
    }

}

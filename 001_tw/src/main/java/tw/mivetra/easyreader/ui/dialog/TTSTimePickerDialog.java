/*
 * Lets the user pick hours and minutes for text-to-speech and stores them in preferences as one
 * total of minutes, hours times 60 plus minutes. onCreateDialog loads the saved total into two
 * number pickers. Only the OK button writes it back through saveTime, so Close discards any
 * changes.
 */
package tw.mivetra.easyreader.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.DialogFragment;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.DialogTtsTimePickerBinding;
import tw.mivetra.easyreader.util.PrefsHelper;

public class TTSTimePickerDialog extends DialogFragment {
    /**
     * Kept so saveTime can read the pickers when OK is pressed.
     */
    private DialogTtsTimePickerBinding binding;

    private void saveTime() {
        int hour = binding.hourPicker.getValue();
        int minute = binding.minutePicker.getValue();
        // For example, 2 hours and 15 minutes are stored as 135.
        int time = hour * 60 + minute;
        PrefsHelper.getInstance(requireContext()).setTtsTime(time);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        binding = DialogTtsTimePickerBinding.inflate(LayoutInflater.from(context), null, false);

        binding.hourPicker.setMinValue(0);
        binding.hourPicker.setMaxValue(23);
        // Wrapping is off, so the wheel stops at 0 and 23 instead of cycling round.
        binding.hourPicker.setWrapSelectorWheel(false);
        binding.hourPicker.setVerticalScrollBarEnabled(false);

        binding.minutePicker.setMinValue(0);
        binding.minutePicker.setMaxValue(59);
        binding.minutePicker.setWrapSelectorWheel(false);
        binding.minutePicker.setVerticalScrollBarEnabled(false);

        int time = PrefsHelper.getInstance(getContext()).getTtsTime();
        // Splits the stored total back into the two pickers, so 135 shows as 2 hours and 15
        // minutes.
        int minute = time % 60;
        int hour = time / 60;

        binding.hourPicker.setValue(hour);
        binding.minutePicker.setValue(minute);

        b.setView(binding.getRoot());
        b.setPositiveButton(R.string.btn_ok, this::onPositiveClick);
        b.setNegativeButton(R.string.btn_close, TTSTimePickerDialog::onNegativeClick);

        return b.create();
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
       saveTime();
    }

    private static void onNegativeClick(DialogInterface dialog, int which) {
        // nothing to do
    }

    public static TTSTimePickerDialog newInstance() {
        return new TTSTimePickerDialog();
    }

}

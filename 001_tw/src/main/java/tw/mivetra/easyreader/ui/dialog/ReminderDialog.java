/*
 * Shows a scrollable reminder message with a checkbox; ticking the box turns the matching reminder
 * off in preferences. The only factory always sets type 1, the fullscreen reminder.
 */
package tw.mivetra.easyreader.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.widget.CompoundButton;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.DialogReminderBinding;
import tw.mivetra.easyreader.ui.share.dialog.BaseDialogFragment;
import tw.mivetra.easyreader.util.PrefsHelper;

public class ReminderDialog extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        final int type = args.getInt("_type");
        final String messages = args.getString("_messages");

        // build the content view
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        DialogReminderBinding binding = DialogReminderBinding.inflate(LayoutInflater.from(getContext()), null, false);

        binding.messageView.setText(messages);
        binding.messageView.setMovementMethod(ScrollingMovementMethod.getInstance());

        // The preference is written on every toggle rather than on close, so unticking the box
        // again restores the reminder before the dialog is dismissed.
        binding.checkBox.setOnCheckedChangeListener((v, checked) -> {
            onReminderToggled(type, v, checked);
        });

        builder.setView(binding.getRoot());
        builder.setNegativeButton(R.string.btn_close, null);

        return builder.create();
    }

    /**
     * Stores the inverse of the checkbox, since checked means do not remind. Any type other than 1
     * changes nothing.
     */
    private void onReminderToggled(int type, CompoundButton buttonView, boolean isChecked) {
        if (type == 1) {
            PrefsHelper.getInstance(getContext()).setFullscreenReminder(!isChecked);
        }
    }

    private static ReminderDialog buildInstance(String messages) {
        Bundle bundle = new Bundle();
        // Type 1 selects the fullscreen reminder in onReminderToggled.
        bundle.putInt("_type", 1);
        bundle.putString("_messages", messages);

        ReminderDialog reminderDialog = new ReminderDialog();
        reminderDialog.setArguments(bundle);
        return reminderDialog;
    }

    public static ReminderDialog newInstance(String messages) {
        return buildInstance(messages);
    }
}

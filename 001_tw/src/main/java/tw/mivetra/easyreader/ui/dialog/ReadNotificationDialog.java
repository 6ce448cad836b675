/*
 * Shows how long the user has been reading, computed from a start time in milliseconds passed
 * through newInstance.
 */
package tw.mivetra.easyreader.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.DialogReadNotificationBinding;
import tw.mivetra.easyreader.ui.share.dialog.BaseDialogFragment;
import tw.mivetra.easyreader.util.TimeUtils;

public class ReadNotificationDialog extends BaseDialogFragment {

    /**
     * Turns the milliseconds elapsed since time into whole hours and minutes, rounding any
     * leftover seconds up to a full minute. For 3,661 seconds elapsed: 61 minutes, plus 1 for the
     * extra second, gives 62, which formats as 1 hour and 2 minutes.
     */
    private String formatReadTime(long time) {
        time = (TimeUtils.getCurrentTimeMillis() - time) / 1000L;
        long minutes = time / 60 + (time % 60 > 0 ? 1 : 0);
        long hours = minutes / 60;
        minutes -= hours * 60;
        return getString(R.string.label_total_read_time, hours, minutes);
    }

    public static ReadNotificationDialog newInstance(long time) {
        Bundle args = new Bundle();
        args.putLong("_time", time);
        ReadNotificationDialog d = new ReadNotificationDialog();
        d.setArguments(args);
        return d;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(getContext());

        Bundle data = requireArguments();
        // A missing argument reads as 0.
        long time = data.getLong("_time", 0L);
        String msg = formatReadTime(time);
        b.setTitle(R.string.dialog_title_read_noti);

        DialogReadNotificationBinding binding = DialogReadNotificationBinding.inflate(LayoutInflater.from(getContext()), null, false);
        binding.setMessage(msg);
        binding.setTitle(getString(R.string.label_total_read_time_subtext));

        b.setView(binding.getRoot());
        b.setPositiveButton(R.string.btn_ok, null);
        return b.create();
    }

}

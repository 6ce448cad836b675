/*
 * Dialog for picking a percentage position with a seek bar. It starts from a percent given in its
 * arguments and keeps an "N %" label in step with the bar. OK passes the bar's progress to a
 * listener, while Cancel sends nothing.
 */
package tw.mivetra.easyreader.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.DialogContentJumptoBinding;

public class ContentPosPercentDialog extends DialogFragment {

    public interface OnContentJumpToListener {

        void onJumpTo(int percent);
    }

    private TextView percentText = null;
    private SeekBar percentSeekBar = null;
    private OnContentJumpToListener listener = null;

    /**
     * The label is rewritten on user drags and again when a drag ends; bindViews sets it itself
     * for the initial programmatic progress.
     */
    final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            percentText.setText(seekBar.getProgress() + " %");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // unused
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            if (fromUser) {
                percentText.setText(progress + " %");
            }
        }
    };

    private void bindViews(DialogContentJumptoBinding binding) {
        Bundle args = getArguments();
        // Defaults to 0 when there is no arguments bundle, and Bundle.getInt also yields 0 when
        // the key is missing.
        int percent = 0;

        if (args != null) {
            percent = args.getInt("tw.mivetra.easyreader.args.EXTRA_CONTENT_POS_PERCENT");
        }

        percentText = binding.percentText;
        percentSeekBar = binding.percentSeekBar;
        percentText.setText(percent + " %");
        percentSeekBar.setProgress(percent);
        percentSeekBar.setOnSeekBarChangeListener(seekBarListener);
    }

    private void onConfirm(DialogInterface dialog, int whichButton) {
        // The bar is read at confirm time, so the value sent matches the label; for example, "42
        // %" sends 42. The upper limit comes from the bar's max in the layout.
        int pos = percentSeekBar.getProgress();

        if (listener != null) {
            listener.onJumpTo(pos);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity ctx = getActivity();
        DialogContentJumptoBinding binding = DialogContentJumptoBinding
                .inflate(LayoutInflater.from(ctx), null, false);
        bindViews(binding);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setView(binding.getRoot());
        builder.setPositiveButton(R.string.btn_ok, this::onConfirm);
        builder.setNegativeButton(R.string.btn_cancel, null);
        return builder.create();
    }

    /**
     * Must be set before OK is pressed, or the choice is dropped.
     */
    public void setOnContentJumpToListener(OnContentJumpToListener listener) {
        this.listener = listener;
    }

}

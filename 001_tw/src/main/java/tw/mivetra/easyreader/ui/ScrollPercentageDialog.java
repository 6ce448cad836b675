/*
 * Edits the scroll percentage preference with a seek bar inside an OK/Cancel alert dialog.
 * onCreateDialog loads the starting value, inflates the layout and wires the views through
 * setupViews. The listener keeps the label in step while dragging, and OK writes the bar's value
 * back to PrefsHelper. Cancel leaves the preference untouched.
 */
package tw.mivetra.easyreader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.UiUtils;

public class ScrollPercentageDialog extends DialogFragment {

    private static final String className = ScrollPercentageDialog.class.getSimpleName();

    /**
     * Bundle key for the in-progress value, prefixed with the class name.
     */
    private static final String percentStateKey = className +"_percent";

    private TextView seekBarLabel = null;
    private SeekBar seekBar = null;

    /**
     * Value the views start from; it must be set before setupViews runs, which reads it.
     */
    private int percent;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity act = getActivity();
        // On first creation the stored preference is shown; after recreation the unsaved slider
        // position from onSaveInstanceState is restored instead.
        if ( savedInstanceState == null ) {
            percent = PrefsHelper.getInstance(act).scroll_percentage();
        } else {
            percent = savedInstanceState.getInt(percentStateKey);
        }
        LayoutInflater inflater = LayoutInflater.from(act);
        View root = inflater.inflate(R.layout.dialog_scroll_percentage, null, false);
        setupViews(root);
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setView(root);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int progress = seekBar.getProgress();
                // Zero is saved as 1, so this dialog never stores 0: a bar left at 0 saves 1.
                progress = progress == 0 ? 1 : progress;
                PrefsHelper.getInstance(getActivity()).scroll_percentage(progress);
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, null);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads the live bar so a rotation keeps what the user dragged to, not the stored
        // preference.
        percent = seekBar.getProgress();
        outState.putInt(percentStateKey, percent);
    }

    final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if ( fromUser ) {
                // The label shows 1 for a zero position during the drag; the thumb itself is only
                // moved to 1 when the touch ends.
                progress = progress == 0 ? 1 : progress;
                seekBarLabel.setText((progress) + " %");
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int nextValue = seekBar.getProgress();
            nextValue = nextValue == 0 ? 1 : nextValue;
            // Snaps the thumb from 0 to 1 on release so the bar matches the label and the value OK
            // will save.
            ScrollPercentageDialog.this.seekBar.setProgress(nextValue);
            seekBarLabel.setText((nextValue) + " %");
        }
    };

    private void setupViews(View root) {
        seekBarLabel = (TextView) UiUtils.findView(root, R.id.seekbar_label);
        seekBar = (SeekBar) UiUtils.findView(root, R.id.seekbar);
        // The first label comes from the label_percent resource, while later updates write the
        // number followed by " %" directly.
        String text = getString(R.string.label_percent, percent);
        seekBarLabel.setText(text);
        seekBar.setProgress(percent);
        // The listener is attached after the initial setProgress, so that call does not reach it.
        seekBar.setOnSeekBarChangeListener(seekBarListener);
    }

}

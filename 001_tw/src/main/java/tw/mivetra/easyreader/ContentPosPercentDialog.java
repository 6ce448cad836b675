/*
 * Dialog with a percentage seek bar that starts at the percent given in its arguments, or at 0
 * when there are none. The label tracks the bar while it is dragged. Nothing happens until OK,
 * which passes the bar's position to the jump listener; Cancel just closes.
 */
package tw.mivetra.easyreader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import tw.mivetra.easyreader.util.UiUtils;

public class ContentPosPercentDialog extends DialogFragment {

	public interface OnContentJumpToListener {

		void onJumpTo(int percent);
	}

	private TextView label = null;
	private SeekBar seekBar = null;

	/**
	 * Held only in a field, so it is null after recreation until set again, and OK then reports
	 * nothing.
	 */
	private OnContentJumpToListener jumpListener = null;

	final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				// Only user drags update the label here, because initViews sets the starting text
				// directly. A position of 35 reads "35 %".
				label.setText(progress + " %");
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int progress = seekBar.getProgress();
			// A final refresh on release keeps the label in step with where the bar comes to rest.
			label.setText(progress + " %");
		}
	};

	private void initViews(View view) {

		// Stays 0 when there are no arguments. If arguments exist but lack the key, getInt also
		// returns 0.
		int percent = 0;
		Bundle args = getArguments();
		if (args != null) {
			percent = args.getInt("tw.mivetra.easyreader.EXTRA_CONTENT_POS_PERCENT");
		}
		label = (TextView) UiUtils.findView(view, R.id.seekbar_label);
		seekBar = (SeekBar) UiUtils.findView(view, R.id.seekbar);
		label.setText(percent + " %");
		seekBar.setProgress(percent);
		seekBar.setOnSeekBarChangeListener(seekBarListener);
	}

	public void setJumpListener(OnContentJumpToListener l) {
		jumpListener = l;
	}

	// 一個百分比數字 progressbar
	public ContentPosPercentDialog() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		FragmentActivity activity = getActivity();
		View root = LayoutInflater.from(activity).inflate(R.layout.dialog_content_jumpto, null, false);

		initViews(root);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(root);

		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {

				// The raw position is passed unchanged, 0 included, unlike the brightness dialogs,
				// which raise 0 to 1.
				int percent = seekBar.getProgress();
				if (jumpListener != null) {
					jumpListener.onJumpTo(percent);
				}
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, null);

		return builder.create();
	}
}

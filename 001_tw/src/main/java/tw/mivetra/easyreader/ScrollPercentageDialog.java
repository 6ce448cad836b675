/*
 * Lets the user pick a scroll percentage on a seek bar and saves it to PrefsHelper when OK is
 * pressed. onCreateDialog takes the starting value from PrefsHelper on first creation, or from the
 * saved state after recreation. bindViews then applies that value to the label and the bar. Zero
 * is never saved, because both the listener and the OK handler raise it to 1.
 */
package tw.mivetra.easyreader;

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

import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.UiUtils;

public class ScrollPercentageDialog extends DialogFragment {
	
	private static final String TAG = ScrollPercentageDialog.class.getSimpleName();
	/**
	 * Built from the simple class name, giving "ScrollPercentageDialog_percent".
	 */
	private static final String PERCENT_KEY = TAG + "_percent";
	
	private TextView label = null;
	private SeekBar seekBar = null;
	private int percentage;
	
	public ScrollPercentageDialog() {}
	

	private void bindViews(View view) {
		
		label = (TextView) UiUtils.findView(view, R.id.seekbar_label);
		seekBar = (SeekBar) UiUtils.findView(view, R.id.seekbar);
		
		// Must run after percentage is set. This first label comes from a string resource; later
		// labels are built as "<n> %" by the listener.
		String text = getString(R.string.label_percent, percentage);
		label.setText(text);
		seekBar.setProgress(percentage);
		seekBar.setOnSeekBarChangeListener(seekListener);
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Activity act = getActivity();
		
		if ( savedInstanceState == null ) {
			PrefsHelper ph = PrefsHelper.getInstance(act);
			percentage = ph.scroll_percentage();
		} else {
			percentage = savedInstanceState.getInt(PERCENT_KEY);
		}
		
		LayoutInflater inflater = LayoutInflater.from(act);
		View view = inflater.inflate(R.layout.dialog_scroll_percentage, null, false);
		bindViews(view);
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setView(view);
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int per = seekBar.getProgress();
				if ( per == 0 ) {
					per = 1;
				}
				PrefsHelper ph = PrefsHelper.getInstance(getActivity());
				ph.scroll_percentage(per);
			}
		});
		
		builder.setNegativeButton(R.string.btn_cancel, null);
		return builder.create();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Reads the bar, so this needs the views that onCreateDialog bound.
		percentage = seekBar.getProgress();
		outState.putInt(PERCENT_KEY, percentage);
	}

	final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
			int per = seekBar.getProgress();
			if ( per == 0 ) {
				per = 1;
			}
			// Moves the bar itself off 0 when the touch ends. onProgressChanged ignores this
			// change because it does not come from the user.
			ScrollPercentageDialog.this.seekBar.setProgress(per);
			label.setText(per + " %");
			
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Programmatic changes, such as those from bindViews, are skipped. While dragging to
			// 0, the label already reads "1 %", though the bar stays at 0 until the touch ends.
			if ( !fromUser ) {
				return;
			}
			
			if ( progress == 0 ) {
				progress = 1;
			}
			
			label.setText(progress + " %");
			
		}
	};
}

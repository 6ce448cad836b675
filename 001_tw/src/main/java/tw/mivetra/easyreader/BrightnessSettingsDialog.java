/*
 * Dialog that lets the user pick a screen brightness on a seek bar or follow the system setting,
 * previewing each change on the activity at once. OK writes the choice to PrefsHelper and notifies
 * the listener. Cancel, and every dismissal, re-apply what the preferences hold, which undoes an
 * unsaved preview or applies a just-saved one again. Level 0 is never applied or stored, because
 * readings of 0 become 1.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.weaklib.Utils;

public class BrightnessSettingsDialog extends DialogFragment {

	private TextView label = null;
	private SeekBar seekBar = null;
	private CheckBox systemCheckBox = null;

	private OnBrightnessSetListener listener = null;

	public BrightnessSettingsDialog() {
	}

	final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				// While the user drags, only the label changes; the brightness is applied once, on
				// release. A position of 0 is shown as 1.
				int brightness = progress == 0 ? 1 : progress;
				label.setText(Integer.toString(brightness));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int progress = seekBar.getProgress();
			progress = progress == 0 ? 1 : progress;
			// A bar released at 0 snaps to 1, so the bar, label and applied level agree.
			BrightnessSettingsDialog.this.seekBar.setProgress(progress);
			label.setText(Integer.toString(progress));
			AppUtils.setBrightness(getActivity(), progress);
		}
	};

	/**
	 * Restores the activity brightness from preferences. System mode hands control back to the
	 * system; otherwise the stored level is set.
	 */
	private void applyBrightness() {

		FragmentActivity activity = getActivity();
		PrefsHelper prefs = PrefsHelper.getInstance(activity);
		// 這邊有可能會忘了儲存, 這時要還原
		if (prefs.brightness_system()) {
			NovelApp.useSystemBrightness(activity);
		} else {
			AppUtils.setBrightness(activity, prefs.brightness());
		}

	}

	private void initViews(View view) {

		FragmentActivity activity = getActivity();

		PrefsHelper prefs = PrefsHelper.getInstance(activity);

		label = (TextView) UiUtils.findView(view, R.id.seekbar_label);
		seekBar = (SeekBar) UiUtils.findView(view, R.id.seekbar);
		systemCheckBox = (CheckBox) UiUtils.findView(view, R.id.checked);

		boolean autoLevel = prefs.brightness_system();
		systemCheckBox.setChecked(autoLevel);
		// In system mode the bar starts at the current system brightness, for display only,
		// because the bar is disabled.
		int level = autoLevel ? Utils.getSystemBrightness(activity) : prefs.brightness();
		label.setText(Integer.toString(level));
		seekBar.setProgress(level);
		seekBar.setEnabled(autoLevel ? false : true);
		seekBar.setOnSeekBarChangeListener(seekBarListener);

		systemCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

				FragmentActivity activity = getActivity();
				if (checked) {
					int level = Utils.getSystemBrightness(activity);
					// A system brightness of 0 is shown as 1, the same floor that manual values
					// use.
					level = level == 0 ? 1 : level;
					label.setText(Integer.toString(level));
					seekBar.setProgress(level);
					seekBar.setEnabled(false);
					NovelApp.useSystemBrightness(activity);
				} else {
					seekBar.setEnabled(true);
					// Unchecking previews the bar's current position at once.
					AppUtils.setBrightness(activity, seekBar.getProgress());
				}
			}
		});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		FragmentActivity activity = getActivity();
		View root = LayoutInflater.from(activity).inflate(R.layout.dialog_brightness, null, false);

		initViews(root);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(root);

		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				boolean system = systemCheckBox.isChecked();
				int brightness = seekBar.getProgress();
				// The level is stored even in system mode, where the bar holds the system value it
				// was given on init or on checking.
				brightness = brightness == 0 ? 1 : brightness;
				PrefsHelper prefs = PrefsHelper.getInstance(getActivity());
				prefs.brightness_system(system);
				prefs.brightness(brightness);

				if (listener != null) {
					listener.onBrightnessSet();
				}

			}
		});

		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				applyBrightness();
			}
		});

		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		// This runs after OK as well, so a saved choice is applied from the preferences it was
		// just written to.
		applyBrightness();

		super.onDismiss(dialog);
	}
}

/*
 * Brightness dialog that keeps its on-screen choice across recreation. The starting choice comes
 * from preferences on first creation and from the saved bundle afterwards. OK only writes
 * preferences; Cancel and ordinary dismissal re-apply them. A stateSaved flag, set in
 * onSaveInstanceState and cleared in onResume, stops onDismiss from overwriting the previewed
 * brightness while the flag is set.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.AppUtils;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.weaklib.Utils;

// 1) save the state of the brightness settings
// 2) do not restore the stored brightness in onDismiss() once the state was saved
// 3) restore the brightness settings in onResume
// 4) re-apply the dialog's brightness when the stored settings changed while paused
public class BrightnessSettingsDialogNew extends DialogFragment {

	private static final String TAG = BrightnessSettingsDialogNew.class.getSimpleName();

	/**
	 * Bundle keys carry the class name as a prefix.
	 */
	private static final String KEY_SYSTEM_SETTINGS = TAG + "_systemsettings";
	private static final String KEY_BRIGHTNESS = TAG + "_brightness";

	/**
	 * The dialog's working choice: whether to follow the system, and the level for the bar. Both
	 * are seeded in onCreateDialog and refreshed in onSaveInstanceState.
	 */
	boolean systemBrightness;
	int savedBrightness;
	private TextView label = null;
	private SeekBar seekBar = null;
	private CheckBox systemCheckBox = null;
	/**
	 * True from onSaveInstanceState until the next onResume.
	 */
	private boolean stateSaved = false;

	public BrightnessSettingsDialogNew() {
	}

	final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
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
			// A bar released at 0 snaps to 1, so the bar, label and applied level agree.
			progress = progress == 0 ? 1 : progress;
			BrightnessSettingsDialogNew.this.seekBar.setProgress(progress);
			label.setText(Integer.toString(progress));
			AppUtils.setBrightness(getActivity(), progress);
		}
	};

	private void applyBrightness() {

		Activity activity = getActivity();
		PrefsHelper prefs = PrefsHelper.getInstance(activity);
		// 這邊有可能會忘了儲存, 這時要還原
		if (prefs.brightness_system()) {
			NovelApp.useSystemBrightness(activity);
		} else {
			AppUtils.setBrightness(activity, prefs.brightness());
		}

	}

	private void initViews(View view) {

		label = (TextView) UiUtils.findView(view, R.id.seekbar_label);
		seekBar = (SeekBar) UiUtils.findView(view, R.id.seekbar);
		systemCheckBox = (CheckBox) UiUtils.findView(view, R.id.checked);

		systemCheckBox.setChecked(systemBrightness);
		label.setText(Integer.toString(savedBrightness));
		seekBar.setProgress(savedBrightness);
		seekBar.setEnabled(systemBrightness ? false : true);
		seekBar.setOnSeekBarChangeListener(seekBarListener);

		systemCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

				Activity activity = getActivity();
				if (checked) {
					int level = Utils.getSystemBrightness(activity);
					level = level == 0 ? 1 : level;
					label.setText(Integer.toString(level));
					seekBar.setProgress(level);
					seekBar.setEnabled(false);
					NovelApp.useSystemBrightness(activity);
				} else {
					seekBar.setEnabled(true);
					AppUtils.setBrightness(activity, seekBar.getProgress());
				}
			}
		});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Activity activity = getActivity();

		// On first creation the values come from preferences, and in system mode the level is the
		// live system brightness, not the stored one.
		if (savedInstanceState == null) {
			PrefsHelper prefs = PrefsHelper.getInstance(activity);
			systemBrightness = prefs.brightness_system();
			savedBrightness = systemBrightness ? Utils.getSystemBrightness(activity):prefs.brightness();
		} else {
			// After recreation the bundle's values win, so an unsaved preview survives a rotation.
			systemBrightness = savedInstanceState.getBoolean(KEY_SYSTEM_SETTINGS);
			savedBrightness = savedInstanceState.getInt(KEY_BRIGHTNESS);
		}

		View root = LayoutInflater.from(activity).inflate(R.layout.dialog_brightness, null, false);

		initViews(root);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(root);

		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {

				boolean system = systemCheckBox.isChecked();
				int brightness = seekBar.getProgress();
				// A reading of 0 is stored as 1, so level 0 is never persisted.
				brightness = brightness == 0 ? 1 : brightness;
				PrefsHelper prefs = PrefsHelper.getInstance(getActivity());
				prefs.brightness_system(system);
				prefs.brightness(brightness);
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
		// While state is saved, the stored preference is not re-applied, so the preview the bundle
		// holds stays on screen.
		if (!stateSaved) {
			applyBrightness();
		}
		super.onDismiss(dialog);
	}

	@Override
	public void onResume() {
		super.onResume();
		stateSaved = false;

		Activity activity = getActivity();
		PrefsHelper prefs = PrefsHelper.getInstance(activity);
		boolean system = prefs.brightness_system();
		int level = prefs.brightness();

		// The XOR is true when the system flags differ. Example: preferences hold manual 120 and
		// the dialog holds manual 80; 80 differs from 120, so 80 is applied again. When both
		// match, nothing is done.
		if (system ^ systemBrightness || savedBrightness != level) {
			if (systemBrightness) {
				NovelApp.useSystemBrightness(activity);
			} else {
				AppUtils.setBrightness(activity, savedBrightness);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The views are read here, so they must already exist from onCreateDialog.
		systemBrightness = systemCheckBox.isChecked();
		// In system mode the live system brightness is saved, not the bar position.
		savedBrightness = systemBrightness ? Utils.getSystemBrightness(getActivity()) : seekBar.getProgress();

		outState.putBoolean(KEY_SYSTEM_SETTINGS, systemBrightness);
		outState.putInt(KEY_BRIGHTNESS, savedBrightness);

		stateSaved = true;
	}
}

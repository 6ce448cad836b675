/*
 * Shows a dialog where the reader picks a screen brightness with a seek bar, plus and minus
 * buttons, or a checkbox to follow the system setting, and previews changes on the activity
 * window. onCreateDialog loads the starting state from PrefsHelper or from saved instance state,
 * and bindViews wires the widgets. applyProgressBrightness turns a progress value into
 * windowBrightness, which the handlers then push to the window. OK writes the choice to the prefs
 * and NovelApp, while Cancel and dismissal restore the stored setting. onSaveInstanceState and
 * onResume carry an unconfirmed preview across recreation.
 */
package tw.mivetra.easyreader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.UiUtils;

public class BrightnessSettingsDialogNew extends DialogFragment implements View.OnClickListener {
    private static final String TAG = BrightnessSettingsDialogNew.class.getSimpleName();

    /**
     * Bundle keys for the system-mode flag and the progress value, prefixed with the class name.
     */
    private static final String KEY_SYSTEM_SETTINGS = TAG + "_systemsettings";
    private static final String KEY_BRIGHTNESS = TAG + "_brightness";
    private TextView label = null;
    private SeekBar seekBar = null;
    private CheckBox checkBox = null;
    private View minusButton;
    private View plusButton = null;
    private boolean stateSaved = false;
    /**
     * Starting state for the widgets: read from prefs on a fresh create, from the Bundle after
     * recreation, and refreshed from the live widgets in onSaveInstanceState.
     */
    boolean useSystemBrightness;
    int savedBrightness;
    /**
     * Stays -1 until applyProgressBrightness runs. onResume recomputes it before use.
     */
    float windowBrightness = -1;


    @Override
    public void onClick(View v) {
        // Plus clamps to the seek bar max and minus clamps to 1, so progress never reaches 0; for
        // example, minus at progress 1 stays at 1. Any other view leaves progress at 0 and skips
        // the block below.
        int progress = 0;
        if (v.getId() == R.id.novel_step_add) {
            progress = seekBar.getProgress() + 1;
            if (progress >= seekBar.getMax()) {
                progress = seekBar.getMax();
            }
            seekBar.setProgress(progress);
        } else if (v.getId() == R.id.novel_step_minus) {
            progress = seekBar.getProgress() - 1;
            if (progress <= 1) {
                progress = 1;
            }
            seekBar.setProgress(progress);
        }

        // Button steps take effect on the window at once, unlike dragging, which waits for
        // onStopTrackingTouch.
        if (v.getId() == R.id.novel_step_add || v.getId() == R.id.novel_step_minus) {
            label.setText(Integer.toString(progress));
            applyProgressBrightness(progress);
            UiUtils.setScreenBrightness(getActivity(), windowBrightness);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity a = getActivity();

        // A null bundle means a fresh dialog, so the stored mode is read; in system mode the
        // slider starts from the device brightness setting instead of the stored value.
        if (savedInstanceState == null) {
            PrefsHelper p = PrefsHelper.getInstance(a);
            useSystemBrightness = p.brightness_system();

            // loading the system brightness
            if (useSystemBrightness) {
                savedBrightness = UiUtils.getScreenBrightnessSetting(a);
            } else {
                savedBrightness = p.brightness();
            }
        } else {
            useSystemBrightness = savedInstanceState.getBoolean(KEY_SYSTEM_SETTINGS);
            savedBrightness = savedInstanceState.getInt(KEY_BRIGHTNESS);
        }

        View v = LayoutInflater.from(a).inflate(R.layout.dialog_brightness, null, false);
        bindViews(v);
        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        builder.setView(v);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean system = checkBox.isChecked();
                int brightness = seekBar.getProgress();
                // A progress of 0 is raised to 1 before it is stored, matching the floor used by
                // the buttons and the drag handler.
                if (brightness == 0) brightness = 1;

                PrefsHelper p = PrefsHelper.getInstance(getActivity());
                p.brightness_system(system);
                p.brightness(brightness);
                // In system mode windowBrightness is not recomputed here, so NovelApp receives
                // whatever value the last preview left in it.
                if (!system) applyProgressBrightness(brightness);

                NovelApp.setBrightness(windowBrightness, false);
            }
        });

        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetBrightness();
            }
        });
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // stateSaved is set in onSaveInstanceState and cleared in onResume. While it is set,
        // dismissing skips the reset. After OK the reset still runs, but the prefs were written
        // first, so it applies the new setting.
        if (!stateSaved) {
            resetBrightness();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the flag set in onSaveInstanceState so that a later dismiss resets the brightness
        // again.
        stateSaved = false;
        Activity a = getActivity();
        PrefsHelper p = PrefsHelper.getInstance(a);
        boolean system = p.brightness_system();

        // The XOR is true when the two modes differ. The dialog's own state is re-applied only
        // when it differs from the stored prefs, for example after recreation while the slider had
        // been moved from 120 to 80 without pressing OK.
        if (savedBrightness != p.brightness()
                || (system ^ useSystemBrightness)) {

            if(useSystemBrightness) {
                NovelApp.useSystemBrightness(a);
            } else {
                applyProgressBrightness(savedBrightness);
                UiUtils.setScreenBrightness(a, windowBrightness);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Captures the live widget state rather than the stored prefs, so recreation restores the
        // unconfirmed preview; in system mode the device setting is saved instead of the slider
        // position.
        useSystemBrightness = checkBox.isChecked();
        if (useSystemBrightness) {
            savedBrightness = UiUtils.getScreenBrightnessSetting(getActivity());
        } else {
            savedBrightness = seekBar.getProgress();
        }
        outState.putBoolean(KEY_SYSTEM_SETTINGS, useSystemBrightness);
        outState.putInt(KEY_BRIGHTNESS, savedBrightness);
        stateSaved = true;
    }

    /**
     * Looks up the widgets in the inflated layout, seeds them from useSystemBrightness and
     * savedBrightness, and disables the manual controls in system mode. It must run after those
     * two fields are set.
     */
    private void bindViews(final View v) {
        minusButton = UiUtils.findView(v, R.id.novel_step_minus);
        plusButton = UiUtils.findView(v, R.id.novel_step_add);
        label = (TextView) UiUtils.findView(v, R.id.seekbar_label);
        seekBar = (SeekBar) UiUtils.findView(v, R.id.seekbar);
        checkBox = (CheckBox) UiUtils.findView(v, R.id.checked);
        checkBox.setChecked(useSystemBrightness);
        label.setText(Integer.toString(savedBrightness));
        seekBar.setProgress(savedBrightness);
        seekBar.setEnabled(!useSystemBrightness);
        minusButton.setEnabled(!useSystemBrightness);
        plusButton.setEnabled(!useSystemBrightness);

        seekBar.setOnSeekBarChangeListener(seekBarListener);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton c, boolean checked) {
                Activity a = getActivity();
                if (checked) {
                    // Checking the box switches the preview to system mode and shows the device
                    // value, at least 1, on the disabled slider.
                    int brightness = UiUtils.getScreenBrightnessSetting(a);
                    if (brightness == 0) brightness = 1;

                    label.setText(Integer.toString(brightness));
                    seekBar.setProgress(brightness);
                    seekBar.setEnabled(false);
                    minusButton.setEnabled(false);
                    plusButton.setEnabled(false);

                    NovelApp.useSystemBrightness(a);
                } else {
                    seekBar.setEnabled(true);
                    minusButton.setEnabled(true);
                    plusButton.setEnabled(true);

                    // Unchecking the box previews the slider's current position at once.
                    int progress = seekBar.getProgress();
                    applyProgressBrightness(progress);
                    UiUtils.setScreenBrightness(a, windowBrightness);
                }
            }

        });

        // minus button
        minusButton.setOnClickListener(this);
        // plus button
        plusButton.setOnClickListener(this);
    }

    final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {

            // While dragging, only the label follows the slider, with 0 shown as 1; the window is
            // updated once, on release.
            if (fromUser) {
                if (progress == 0) {
                    progress = 1;
                }
                label.setText(Integer.toString(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            if (progress == 0) progress = 1;
            // Writes the 0-to-1 correction back to the slider itself, so a drag to 0 ends at 1.
            BrightnessSettingsDialogNew.this.seekBar.setProgress(progress);
            label.setText(Integer.toString(progress));

            applyProgressBrightness(progress);
            UiUtils.setScreenBrightness(BrightnessSettingsDialogNew.this.getActivity(), windowBrightness);
        }
    };

    /**
     * Restores the window to the stored setting, through NovelApp in system mode and otherwise
     * from NovelApp.getBrightness. Cancel calls it, and so does dismissal when no state save is
     * pending.
     */
    private void resetBrightness() {
        Activity a = getActivity();
        PrefsHelper p = PrefsHelper.getInstance(a);
        if (p.brightness_system()) {
            NovelApp.useSystemBrightness(a);
        } else {
            UiUtils.setScreenBrightness(a, NovelApp.getBrightness());
        }

    }

    // maps a 0-255 progress to a window brightness, never below 0.01
    private void applyProgressBrightness(int progress) {
        // For example, progress 128 gives about 0.502, and progress 1 gives about 0.0039, which is
        // raised to 0.01.
        float brightness = progress / 255.0f;
        windowBrightness = brightness < 0.01f ? 0.01f : brightness;
    }
}

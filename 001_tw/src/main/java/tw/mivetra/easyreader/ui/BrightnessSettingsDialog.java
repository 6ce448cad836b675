/*
 * Dialog that previews and saves the reading screen brightness. A seek bar, plus and minus step
 * buttons and an auto-brightness checkbox each apply their value to the activity window at once
 * through UiUtils. Progress is kept at 1 or more and turned into a window fraction by dividing by
 * 255. OK stores the auto flag and progress in PrefsHelper and passes the fraction to NovelApp.
 * Every dismissal then re-applies the state recorded in PrefsHelper and NovelApp, so previewed
 * values that were not confirmed are rolled back.
 */
package tw.mivetra.easyreader.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.DialogBrightnessBinding;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.UiUtils;

public class BrightnessSettingsDialog extends DialogFragment implements View.OnClickListener {

    private TextView progressText = null;
    private SeekBar brightnessSeekBar = null;
    private CheckBox autoBrightnessCheckBox = null;
    private View addButton;
    private View minusButton = null;

    /**
     * Last fraction computed by setBrightnessFromProgress; it holds the "no override" constant
     * until a progress value is first converted.
     */
    private float brightness = LayoutParams.BRIGHTNESS_OVERRIDE_NONE;

    /**
     * The window is updated only when a drag ends, not on every step. A release at 0 is pushed
     * back to 1 so the preview never reaches zero.
     */
    final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int p = seekBar.getProgress();

            if (p == 0) {
                p = 1;
            }

            brightnessSeekBar.setProgress(p);
            progressText.setText(Integer.toString(p));

            setBrightnessFromProgress(p);
            UiUtils.setScreenBrightness(getActivity(), brightness);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // unused
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {

            // During a drag only the label follows the thumb, and 0 is shown as 1 to match what
            // the release will apply.
            if (fromUser) {
                int p = progress == 0 ? 1 : progress;
                progressText.setText(Integer.toString(p));
            }
        }
    };

    private void bindViews(DialogBrightnessBinding binding) {
        FragmentActivity ctx = getActivity();
        PrefsHelper pref = PrefsHelper.getInstance(ctx);

        addButton = binding.novelStepAdd;
        minusButton = binding.novelStepMinus;

        progressText = binding.brightnessValue;
        brightnessSeekBar = binding.brightnessSeekBar;
        autoBrightnessCheckBox = binding.autoBrightness;

        boolean checked = pref.isBrightnessAuto();
        autoBrightnessCheckBox.setChecked(checked);

        int brightness;

        // With auto on, the bar shows the system brightness setting; otherwise it shows the stored
        // manual value. The bar and both step buttons stay disabled while auto is on.
        if (checked) {
            brightness = UiUtils.getScreenBrightnessSetting(ctx);
        } else {
            brightness = pref.getBrightness();
        }

        progressText.setText(Integer.toString(brightness));
        brightnessSeekBar.setProgress(brightness);

        brightnessSeekBar.setEnabled(!checked);
        addButton.setEnabled(!checked);
        minusButton.setEnabled(!checked);

        brightnessSeekBar.setOnSeekBarChangeListener(seekBarListener);
        autoBrightnessCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                FragmentActivity ctx = getActivity();

                // Turning auto on shows the system value, raising 0 to 1, and hands brightness
                // back to the system through NovelApp. Turning it off re-applies the bar's current
                // progress as a manual override.
                if (isChecked) {
                    int brightness = UiUtils.getScreenBrightnessSetting(ctx);
                    if (brightness == 0) {
                        brightness = 1;
                    }
                    progressText.setText(Integer.toString(brightness));
                    brightnessSeekBar.setProgress(brightness);
                    NovelApp.useSystemBrightness(ctx);

                } else {
                    int progress = brightnessSeekBar.getProgress();
                    setBrightnessFromProgress(progress);
                    UiUtils.setScreenBrightness(ctx, brightness);
                }

                brightnessSeekBar.setEnabled(!isChecked);
                addButton.setEnabled(!isChecked);
                minusButton.setEnabled(!isChecked);
            }
        });

        addButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);
    }

    private void saveSettings(DialogInterface dialog, int whichButton) {
        boolean checked = autoBrightnessCheckBox.isChecked();
        int val = brightnessSeekBar.getProgress();
        // A progress of 0 is stored as 1, matching the drag and step paths.
        val = val == 0 ? 1 : val;

        PrefsHelper pref = PrefsHelper.getInstance(getActivity());
        pref.setBrightnessAuto(checked);
        pref.setBrightness(val);

        setBrightnessFromProgress(val);
        // onDismiss runs after this button and calls restoreBrightness, which reads the values
        // just stored.
        NovelApp.setBrightness(brightness, false);
    }

    /**
     * The auto flag read from PrefsHelper decides the outcome: auto returns control to the system,
     * otherwise the window gets NovelApp's stored brightness.
     */
    private void restoreBrightness() {
        FragmentActivity ctx = getActivity();
        // Restore the saved brightness instantly
        PrefsHelper pref = PrefsHelper.getInstance(ctx);
        if (pref.isBrightnessAuto()) {
            NovelApp.useSystemBrightness(ctx);

        } else {
            UiUtils.setScreenBrightness(ctx, NovelApp.getBrightness());
        }
    }

    @Override
    public void onClick(View v) {
        // Add stops at the bar's max and minus stops at 1. For example, progress 40 minus gives
        // 39, and progress 1 minus stays 1.
        int p = 1;

        if (v.getId() == R.id.novel_step_add) {
            p = brightnessSeekBar.getProgress();
            p += 1;

            if (p >= brightnessSeekBar.getMax()) {
                p = brightnessSeekBar.getMax();
            }

            brightnessSeekBar.setProgress(p);

        } else if (v.getId() == R.id.novel_step_minus) {
            p = brightnessSeekBar.getProgress();
            p -= 1;

            if (p <= 1) {
                p = 1;
            }

            brightnessSeekBar.setProgress(p);
        }

        // Clicks from any other view return here without touching the label or the window.
        if (v.getId() != R.id.novel_step_add && v.getId() != R.id.novel_step_minus) return;

        progressText.setText(Integer.toString(p));

        setBrightnessFromProgress(p);
        UiUtils.setScreenBrightness(getActivity(), brightness);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity ctx = getActivity();
        DialogBrightnessBinding binding = DialogBrightnessBinding
                .inflate(LayoutInflater.from(ctx), null, false);
        bindViews(binding);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setView(binding.getRoot());
        builder.setPositiveButton(R.string.btn_ok, this::saveSettings);
        builder.setNegativeButton(R.string.btn_cancel, this::onCancelClicked);

        return builder.create();
    }

    /**
     * Runs for OK, Cancel and outside taps alike, so the window always ends at the recorded
     * brightness. On Cancel, restoreBrightness runs twice, first from onCancelClicked and then
     * here.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        restoreBrightness();
        super.onDismiss(dialog);
    }

    private void onCancelClicked(DialogInterface dialog, int whichButton) {
        restoreBrightness();
    }

    /**
     * Maps progress to a fraction with a floor of 0.01. For example, 128 gives about 0.502, while
     * 1 gives about 0.0039 and is raised to 0.01.
     */
    private void setBrightnessFromProgress(int p) {
        brightness = (p/255f);
        brightness = brightness < 0.01f ? 0.01f : brightness;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // show throws IllegalStateException when the fragment manager has already saved its state;
        // the exception is swallowed and the dialog is simply not shown.
        try {
            super.show(manager, tag);
        } catch (IllegalStateException ex) {
            // ignored
        }
    }

}

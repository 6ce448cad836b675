/*
 * Dialog with four number pickers, for text size, line spacing, paragraph spacing and horizontal
 * margin, that previews changes in a WebView the caller supplies. Picker changes are debounced on
 * the main thread and then pushed to the page by calling two JavaScript functions. OK stores the
 * values in PrefsHelper and applies them. Close and any other dismissal re-apply the stored
 * settings when the pickers differ from them. setWebView must be called for anything to reach the
 * page, since every apply path returns early without a WebView.
 */
package tw.mivetra.easyreader.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.DialogNumberPickerBinding;
import tw.mivetra.easyreader.util.PrefsHelper;

public class FontSettingsPickerDialogFrag extends DialogFragment {

    /**
     * Tied to the main looper so the delayed preview runs on the UI thread, where WebView calls
     * are made.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NumberPicker textSizePicker;
    private NumberPicker lineSpacingPicker;
    private NumberPicker paragraphSpacingPicker;
    private NumberPicker marginPicker;
    private WebView webView = null;

    private final NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // Each change cancels the pending preview and schedules a new one 350 ms later, so
            // quickly scrolling a picker produces a single preview once it settles.
            handler.removeCallbacks(applyRunnable);
            handler.postDelayed(applyRunnable, 350);
        }
    };

    private final Runnable applyRunnable = new Runnable() {
        @Override
        public void run() {
             // The delay may outlast the fragment, so a detached or removing fragment skips the
             // preview.
             if(isDetached() || isRemoving()) return;
             if(webView == null) return;

            // The size picker holds hundredths; for example, a picker value of 125 is sent as
            // 1.25.
            float size = textSizePicker.getValue() * 1.0f / 100;
            int lineH = lineSpacingPicker.getValue();
            int paragraphSpacing = paragraphSpacingPicker.getValue();
            int margin = marginPicker.getValue();

            webView.evaluateJavascript("weakapp_text_size(" + (size + 0.1f) + ");", null);
            webView.evaluateJavascript("weakapp_text_settings(" + size + "," + lineH + "," + paragraphSpacing + "," + margin + ");", null);
        }
    };

    private void loadPickerValues() {
        // The stored float size is scaled to hundredths and truncated by the cast, so 1.5 becomes
        // 150. Because wrapping is turned off first, NumberPicker clamps values that fall outside
        // 50 to 800.
        int size = (int) (PrefsHelper.getInstance(getContext()).getTextSize() * 100);
        textSizePicker.setValue(size);

        int lineH = PrefsHelper.getInstance(getContext()).getTextLineHeight();
        lineSpacingPicker.setValue(lineH);

        int paragraphSpacing = PrefsHelper.getInstance(getContext()).getTextWordPadding();
        paragraphSpacingPicker.setValue(paragraphSpacing);

        int margin = PrefsHelper.getInstance(getContext()).getTextPaddingH();
        marginPicker.setValue(margin);
    }

    private void onCloseClicked(DialogInterface dialog, int whichButton) {
        // Restore the last settings
        handler.removeCallbacks(applyRunnable);
        applyPreviewIfChanged();
    }

    private void onOkClicked(DialogInterface dialog, int whichButton) {
        saveSettings();
    }

    private void saveSettings() {
        Context ctx = getContext();
        // Cancelling first keeps a delayed preview from overwriting what this method applies.
        handler.removeCallbacks(applyRunnable);
        
        int size = textSizePicker.getValue();
        PrefsHelper.getInstance(ctx).setTextSize(size * 1.0f / 100);
        
        int lineH = lineSpacingPicker.getValue();
        PrefsHelper.getInstance(ctx).setTextLineHeight(lineH);

        int paragraphSpacing = paragraphSpacingPicker.getValue();
        PrefsHelper.getInstance(ctx).setTextWordPadding(paragraphSpacing);

        int margin = marginPicker.getValue();
        PrefsHelper.getInstance(ctx).setTextPaddingH(margin);

        // Apply
        float textSize = PrefsHelper.getInstance(ctx).getTextSize();
        int textLineHeight = PrefsHelper.getInstance(ctx).getTextLineHeight();
        int textWordPadding = PrefsHelper.getInstance(ctx).getTextWordPadding();
        int textPaddingH = PrefsHelper.getInstance(ctx).getTextPaddingH();

        if(webView == null) return;
        webView.evaluateJavascript("weakapp_text_size(" + (textSize + 0.1f) + ");", null);
        webView.evaluateJavascript("weakapp_text_settings(" + textSize + "," + textLineHeight + "," + textWordPadding + "," + textPaddingH + ");", null);
    }

    private void applyPreviewIfChanged() {
        Context ctx = getContext();
        float size = textSizePicker.getValue() * 1.0f / 100;
        int lineH = lineSpacingPicker.getValue();
        int paragraphSpacing = paragraphSpacingPicker.getValue();
        int margin = marginPicker.getValue();

        if(webView == null) return;
        // Nothing is sent when all four pickers still match the stored values, so dismissing an
        // unchanged dialog leaves the page alone. After OK, the comparison is made against the
        // values just saved.
        if (PrefsHelper.getInstance(ctx).getTextSize() != size
                || PrefsHelper.getInstance(ctx).getTextLineHeight() != lineH
                || PrefsHelper.getInstance(ctx).getTextWordPadding() != paragraphSpacing
                || PrefsHelper.getInstance(ctx).getTextPaddingH() != margin) {

            float textSize = PrefsHelper.getInstance(ctx).getTextSize();
            int textLineHeight = PrefsHelper.getInstance(ctx).getTextLineHeight();
            int textWordPadding = PrefsHelper.getInstance(ctx).getTextWordPadding();
            int textPaddingH = PrefsHelper.getInstance(ctx).getTextPaddingH();

            webView.evaluateJavascript("weakapp_text_size(" + (textSize + 0.1f) + ");", null);
            webView.evaluateJavascript("weakapp_text_settings(" + textSize + "," + textLineHeight + "," + textWordPadding + "," + textPaddingH + ");", null);

        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        DialogNumberPickerBinding binding = DialogNumberPickerBinding
                .inflate(LayoutInflater.from(getContext()), null, false);
        
        // Ranges are text size 50 to 800 hundredths (0.5 to 8.0), line spacing 100 to 500, and
        // paragraph spacing and margin 0 to 100. Wrapping is off so values stop at the ends. All
        // ranges are set before loadPickerValues so the stored values fit into them.
        textSizePicker = binding.textSizePicker;
        textSizePicker.setMinValue(50);
        textSizePicker.setMaxValue(800);
        textSizePicker.setWrapSelectorWheel(false);
        textSizePicker.setOnValueChangedListener(valueChangeListener);
        
        lineSpacingPicker = binding.lineSpacingPicker;
        lineSpacingPicker.setMinValue(100);
        lineSpacingPicker.setMaxValue(500);
        lineSpacingPicker.setWrapSelectorWheel(false);
        lineSpacingPicker.setOnValueChangedListener(valueChangeListener);

        paragraphSpacingPicker = binding.paragraphSpacingPicker;
        paragraphSpacingPicker.setMinValue(0);
        paragraphSpacingPicker.setMaxValue(100);
        paragraphSpacingPicker.setWrapSelectorWheel(false);
        paragraphSpacingPicker.setOnValueChangedListener(valueChangeListener);

        marginPicker = binding.marginPicker;
        marginPicker.setMinValue(0);
        marginPicker.setMaxValue(100);
        marginPicker.setWrapSelectorWheel(false);
        marginPicker.setOnValueChangedListener(valueChangeListener);

        loadPickerValues();
        builder.setView(binding.getRoot());

        builder.setPositiveButton(R.string.btn_ok, this::onOkClicked);
        builder.setNegativeButton(R.string.btn_close, this::onCloseClicked);
        
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs after OK, Close and outside taps alike; the pending preview is cancelled before the
        // stored settings are compared and re-applied.
        handler.removeCallbacks(applyRunnable);
        applyPreviewIfChanged();
        super.onDismiss(dialog);
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

}

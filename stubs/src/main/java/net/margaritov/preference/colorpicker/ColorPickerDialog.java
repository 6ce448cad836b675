/*
 * Stand-in (stubs/) for net.margaritov.preference.colorpicker.ColorPickerDialog of the
 * android-colorpickerpreference library (not served), in the form the app calls: it is opened on
 * a text colour and a background colour and picks one of them (the background when pickBgColor).
 * A preview shows the text on the background; sliders for alpha (when shown), red, green and blue
 * change the picked colour; OK hands it to the listener.
 */
package net.margaritov.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPickerDialog extends Dialog {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private final boolean mPickBgColor;
    private final int mOtherColor;
    private int mColor;
    private final TextView mPreview;
    private final SeekBar[] mBars = new SeekBar[4];
    private OnColorChangedListener mListener;

    public ColorPickerDialog(Context context, int textColor, int bgColor, boolean pickBgColor) {
        super(context);
        mPickBgColor = pickBgColor;
        mColor = pickBgColor ? bgColor : textColor;
        mOtherColor = pickBgColor ? textColor : bgColor;

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        mPreview = new TextView(context);
        mPreview.setText("Aa 123");
        mPreview.setGravity(Gravity.CENTER);
        mPreview.setPadding(pad, pad, pad, pad);
        layout.addView(mPreview);
        int[] values = {Color.alpha(mColor), Color.red(mColor), Color.green(mColor), Color.blue(mColor)};
        for (int i = 0; i < mBars.length; i++) {
            SeekBar bar = new SeekBar(context);
            bar.setMax(255);
            bar.setProgress(values[i]);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    mColor = Color.argb(mBars[0].getProgress(), mBars[1].getProgress(),
                            mBars[2].getProgress(), mBars[3].getProgress());
                    showColors();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            mBars[i] = bar;
            layout.addView(bar);
        }
        mBars[0].setVisibility(View.GONE);
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onColorChanged(mColor);
            }
            dismiss();
        });
        layout.addView(ok);
        setContentView(layout);
        showColors();
    }

    private void showColors() {
        mPreview.setBackgroundColor(mPickBgColor ? mColor : mOtherColor);
        mPreview.setTextColor(mPickBgColor ? mOtherColor : mColor);
    }

    public void setAlphaSliderVisible(boolean visible) {
        mBars[0].setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }
}

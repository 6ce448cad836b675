/*
 * Holds typed references to the sixteen views of the novel operation panel: the top and bottom
 * containers, the step and auto-scroll seekbars with their add and minus buttons and value labels,
 * the tts play, speed and plus/minus controls, and a stop button. Subclasses resolve the views
 * once and pass them to the constructor, and the fields never change after that. bind attaches to
 * an already inflated panel view through DataBindingUtil.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class IncludeNovelOpPanelBinding extends ViewDataBinding {
    @NonNull
    public final TextView autoScrollStep;
    @NonNull
    public final SeekBar autoScrollStepSeekbar;
    @NonNull
    public final TextView autoScrollTs;
    @NonNull
    public final ImageView autoScrollTsAdd;
    @NonNull
    public final ImageView autoScrollTsMinus;
    @NonNull
    public final SeekBar autoScrollTsSeekbar;
    @NonNull
    public final LinearLayout opAdjust;
    @NonNull
    public final LinearLayout opBottomContainer;
    @NonNull
    public final ImageView opStop;
    @NonNull
    public final LinearLayout opTopContainer;
    @NonNull
    public final ImageView stepAdd;
    @NonNull
    public final ImageView stepMinus;
    @NonNull
    public final ImageView ttsMinus;
    @NonNull
    public final ImageView ttsPlay;
    @NonNull
    public final ImageView ttsPlus;
    @NonNull
    public final TextView ttsSpeed;

    /**
     * Views arrive in the same order as the fields are declared. _localFieldCount goes straight to
     * ViewDataBinding as the number of observed data slots.
     */
    protected IncludeNovelOpPanelBinding(Object _bindingComponent, View _root, int _localFieldCount,
            TextView autoScrollStep, SeekBar autoScrollStepSeekbar, TextView autoScrollTs,
            ImageView autoScrollTsAdd, ImageView autoScrollTsMinus, SeekBar autoScrollTsSeekbar,
            LinearLayout opAdjust, LinearLayout opBottomContainer, ImageView opStop,
            LinearLayout opTopContainer, ImageView stepAdd, ImageView stepMinus,
            ImageView ttsMinus, ImageView ttsPlay, ImageView ttsPlus, TextView ttsSpeed) {
        super(_bindingComponent, _root, _localFieldCount);
        this.autoScrollStep = autoScrollStep;
        this.autoScrollStepSeekbar = autoScrollStepSeekbar;
        this.autoScrollTs = autoScrollTs;
        this.autoScrollTsAdd = autoScrollTsAdd;
        this.autoScrollTsMinus = autoScrollTsMinus;
        this.autoScrollTsSeekbar = autoScrollTsSeekbar;
        this.opAdjust = opAdjust;
        this.opBottomContainer = opBottomContainer;
        this.opStop = opStop;
        this.opTopContainer = opTopContainer;
        this.stepAdd = stepAdd;
        this.stepMinus = stepMinus;
        this.ttsMinus = ttsMinus;
        this.ttsPlay = ttsPlay;
        this.ttsPlus = ttsPlus;
        this.ttsSpeed = ttsSpeed;
    }

    /**
     * Delegates to DataBindingUtil.bind, which builds or finds the binding for the given root
     * view. The result is returned as this panel type with no check in this method.
     */
    public static IncludeNovelOpPanelBinding bind(View view) {
        return androidx.databinding.DataBindingUtil.bind(view);
    }
}

/*
 * Exposes the loading overlay's guideline view and progress bar as final fields. Subclasses supply
 * both to the constructor, and bind wraps an already inflated view through DataBindingUtil.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class IncludeProgressLoadingBinding extends ViewDataBinding {
    @NonNull
    public final View guideline;
    @NonNull
    public final ProgressBar progressBar;

    protected IncludeProgressLoadingBinding(Object _bindingComponent, View _root,
            int _localFieldCount, View guideline, ProgressBar progressBar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.guideline = guideline;
        this.progressBar = progressBar;
    }

    public static IncludeProgressLoadingBinding bind(View view) {
        return androidx.databinding.DataBindingUtil.bind(view);
    }
}

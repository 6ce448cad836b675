/*
 * Declares the footer list item binding. It holds three public views fixed at construction: a
 * retry button, a progress bar and a message text. Two inflate helpers build it from
 * R.layout.item_footer, and the shorter one uses the default DataBindingComponent. It declares no
 * variables, so callers work with the views directly.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;

public abstract class ItemFooterBinding extends ViewDataBinding {
    @NonNull
    public final Button buttonRetry;
    @NonNull
    public final ProgressBar progressbar;
    @NonNull
    public final TextView textviewMsg;

    /**
     * _localFieldCount tells the base class how many observable slots to keep; the footer
     * implementation passes 0.
     */
    protected ItemFooterBinding(Object _bindingComponent, View _root, int _localFieldCount, Button buttonRetry, ProgressBar progressbar, TextView textviewMsg) {
        super(_bindingComponent, _root, _localFieldCount);
        this.buttonRetry = buttonRetry;
        this.progressbar = progressbar;
        this.textviewMsg = textviewMsg;
    }

    @NonNull
    public static ItemFooterBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ItemFooterBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // The cast relies on inflateInternal returning the binding tied to item_footer.
        return (ItemFooterBinding)ViewDataBinding.inflateInternal(inflater, R.layout.item_footer, root, attachToRoot, bindingComponent);
    }
}

/*
 * Row holder of this package's SimpleRecyclerAdapter, passing the row view and its binding
 * straight to its parent holder.
 */
package tw.mivetra.easyreader.ui.share.widget;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Row holder of {@link SimpleRecyclerAdapter}.
 */
public class SimpleViewHolder extends tw.mivetra.easyreader.ui.widget.SimpleViewHolder {

    public SimpleViewHolder(View itemView, ViewDataBinding binding) {
        super(itemView, binding);
    }
}

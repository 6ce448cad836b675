/*
 * Holds a data binding and hands its root view to RecyclerView as the item view, so subclasses
 * reach their views through the typed getBinding and the view's context through getContext.
 */
package tw.mivetra.easyreader.ui.share;

import android.content.Context;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class MyRecyclerViewHolder<T extends ViewDataBinding> extends RecyclerView.ViewHolder {

    private final T binding;

    public MyRecyclerViewHolder(T binding) {
        super(binding.getRoot());
        this.binding = binding;
    }

    public final T getBinding() {
        return binding;
    }

    public final Context getContext() {
        return itemView.getContext();
    }
}

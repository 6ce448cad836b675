package tw.mivetra.easyreader.ui.share.widget;

import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.ui.share.MyRecyclerViewHolder;

/**
 * Row holder of {@link BaseRecyclerAdapter}: keeps the row's binding, whose root is the row.
 */
public abstract class BaseRecyclerViewHolder<T extends ViewDataBinding> extends MyRecyclerViewHolder<T> {

    public BaseRecyclerViewHolder(T binding) {
        super(binding);
    }
}

package tw.mivetra.easyreader.ui.share.widget;

import android.view.ViewGroup;

/**
 * The rows of {@link tw.mivetra.easyreader.ui.widget.SimpleRecyclerAdapter} (items, then a footer)
 * built and bound by onCreateItemView and onBindItemView. Rows of an adapter that is not
 * selectable are bound unselected.
 */
public abstract class SimpleRecyclerAdapter<T> extends tw.mivetra.easyreader.ui.widget.SimpleRecyclerAdapter<T> {

    protected abstract SimpleViewHolder onCreateItemView(ViewGroup parent, int viewType);

    protected abstract void onBindItemView(SimpleViewHolder vh, int position);

    protected boolean isSelectable() {
        return true;
    }

    @Override
    protected final tw.mivetra.easyreader.ui.widget.SimpleViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return onCreateItemView(parent, viewType);
    }

    @Override
    protected final void bindItemViewHolder(tw.mivetra.easyreader.ui.widget.SimpleViewHolder holder, int position) {
        if (!isSelectable()) {
            holder.itemView.setSelected(false);
        }
        onBindItemView((SimpleViewHolder) holder, position);
    }
}

package tw.mivetra.easyreader.ui.share.widget;

import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The list adapter of the screens: the rows of {@link tw.mivetra.easyreader.ui.share.BaseRecyclerAdapter}
 * (items, then one footer row of view type 1), with each row's binding following the given
 * lifecycle owner (none when null).
 */
public abstract class BaseRecyclerAdapter<T, V extends BaseRecyclerViewHolder<?>>
        extends tw.mivetra.easyreader.ui.share.BaseRecyclerAdapter<T, V> {

    private final LifecycleOwner lifecycleOwner;

    public BaseRecyclerAdapter(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }

    protected abstract V onCreateItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindViewHolder(V holder, T item, int position, int viewType);

    @Override
    protected final V createItemViewHolder(ViewGroup parent, int viewType) {
        V holder = onCreateItemViewHolder(parent, viewType);
        if (lifecycleOwner != null) {
            holder.getBinding().setLifecycleOwner(lifecycleOwner);
        }
        return holder;
    }

    @Override
    protected final void bindItem(V holder, T item, int position, int viewType) {
        onBindViewHolder(holder, item, position, viewType);
    }

    /**
     * Called after every setItems.
     */
    protected void onDataChanged() {
    }

    @Override
    public void setItems(Collection<? extends T> collection) {
        super.setItems(collection);
        onDataChanged();
    }

    /**
     * The position of the row equal to the given item, or -1.
     */
    public final int findPosition(T item) {
        return getItemPosition(item);
    }

    public final boolean isEmpty() {
        return getItemCount() == 0;
    }

    public final T getItemAt(int position) {
        return getItem(position);
    }

    /**
     * A copy of the items, without the footer.
     */
    public final List<T> getItems() {
        List<T> list = new ArrayList<>();
        for (int i = 0; i < getItemCount() - 1; i++) {
            list.add(getItem(i));
        }
        return list;
    }

    protected boolean useDiffUtil() {
        return false;
    }

    protected DiffUtil.Callback createDiffCallback(List<T> oldItems, List<T> newItems) {
        return null;
    }

    @Override
    protected final boolean isDiffEnabled() {
        return useDiffUtil();
    }

    @Override
    protected final DiffUtil.Callback getDiffCallback(List<T> oldItems, List<T> newItems) {
        return createDiffCallback(oldItems, newItems);
    }
}

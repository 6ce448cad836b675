/*
 * Base adapter that keeps its rows in one list ending with a null entry, which serves as the
 * footer row. getItemViewType gives 0 to the last position and 1 to all others. Type 0 goes to the
 * footer layout and bindFooter, while subclasses create and bind the item holders. setItems
 * replaces the list and notifies either through DiffUtil or with a full refresh.
 */
package tw.mivetra.easyreader.ui.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.RecyclerFooterViewBinding;

public abstract class SimpleRecyclerAdapter<T> extends RecyclerView.Adapter<SimpleViewHolder> {

    final private Object dataLock = new Object();

    private ArrayList<T> items = new ArrayList<>();

    @Override
    public final SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.recycler_footer_view, parent, false);
            View itemView = binding.getRoot();
            return new SimpleViewHolder(itemView, binding);
        }
        return createItemViewHolder(parent, viewType);
    }

    protected abstract SimpleViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    @Override
    public final void onBindViewHolder(SimpleViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == 0) {
            View itemView = holder.itemView;
            bindFooter(itemView);
        } else {
            bindItemViewHolder(holder, position);
        }
    }

    protected void bindFooter(View itemView) {
        RecyclerFooterViewBinding rbinding = DataBindingUtil.getBinding(itemView);

    }

    protected abstract void bindItemViewHolder(SimpleViewHolder holder, int position);

    protected boolean useDiffUtil() {
        return false;
    }

    protected DiffUtil.Callback getDiffCallback(List<T> oldItems, List<T> newItems) {
        return null;
    }

    @SuppressWarnings("unused")
    public T getItem(int position) {
        // For example, with three entries the list holds four, so positions 0 to 2 return items,
        // while 3 (the footer) and any higher position return null.
        int size = items.size();
        if (size == 0 || size <= position)
            return null;
        if (size - 1 == position)
            return null;
        return items.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        int size = getItemCount();
        if (size == 0)
            return 1;
        if (size - 1 == position)
            return 0;
        return 1;
    }

    public void setItems(Collection<? extends T> entries) {
        // A null or empty input removes every row, footer included, so an empty list shows no
        // footer.
        if (entries == null || entries.isEmpty()) {
            int size = items.size();
            items.clear();
            notifyItemRangeRemoved(0, size);
        } else {
            // The old rows are copied before the replacement so the diff can compare them with the
            // live list, which gets the null footer appended after the entries.
            ArrayList<T> oldItems = new ArrayList<>(items);
            synchronized (dataLock) {
                items.clear();
                items.addAll(entries);
                items.add(null);
            }

            if (useDiffUtil()) {
                // Subclasses that return true from useDiffUtil must also override getDiffCallback,
                // because the default null throws here.
                DiffUtil.Callback callback = getDiffCallback(oldItems, items);
                if (callback == null) {
                    throw new IllegalArgumentException("DataDiffCallback is null");
                }
                DiffUtil.DiffResult result = DiffUtil.calculateDiff(callback);
                result.dispatchUpdatesTo(this);
            } else {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }


}

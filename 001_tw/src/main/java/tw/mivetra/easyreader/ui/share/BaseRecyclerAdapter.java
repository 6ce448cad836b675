/*
 * Drives a RecyclerView whose rows are the adapter's items followed by one footer row, which
 * exists only while the item list is non-empty. Subclasses create and bind item rows through
 * createItemViewHolder and bindItem. The base inflates the footer itself and draws it from the
 * state stored by setFooterState. View type 1 is kept for the footer and item rows get 2. setItems
 * swaps the list under a lock, then notifies through a DiffUtil result when a subclass turns
 * diffing on and there were earlier items, or with a full refresh otherwise.
 */
package tw.mivetra.easyreader.ui.share;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.ItemFooterBinding;

/**
 * T is the item type; V is the holder type subclasses create for item rows, cast from the shared
 * holder type before bindItem is called.
 */
public abstract class BaseRecyclerAdapter<T, V extends MyRecyclerViewHolder<?>> extends RecyclerView.Adapter<MyRecyclerViewHolder<?>> {

    /**
     * Taken only in setItems, around the copy, clear and refill of items.
     */
    private final Object lock = new Object();
    private final ArrayList<T> items = new ArrayList<>();
    private boolean footerLoading = false;
    private String footerMessage = null;
    private boolean footerRetry = false;

    /**
     * Out-of-range positions give null, the footer's included: with 3 items the footer sits at
     * position 3, so getItem(3) is null.
     */
    public T getItem(int position) {
        return position < items.size() && position >= 0 ? items.get(position) : null;
    }

    public int getItemPosition(T item) {
        return items.isEmpty() ? -1 : items.indexOf(item);
    }

    @Override
    public final void onBindViewHolder(MyRecyclerViewHolder<?> holder, int position) {
        int vt = holder.getItemViewType();
        // the last position is the footer
        if (position < getItemCount() - 1) {
            // Type 1 is reserved for the footer, so a subclass overriding getItemViewType must not
            // return it for an item row.
            if (vt == 1) {
                throw new IllegalArgumentException("view type must be large than 1");
            }
            bindItem((V) holder, items.get(position), position, vt);
        } else if (holder instanceof FooterViewHolder) {
            ItemFooterBinding b = ((FooterViewHolder) holder).getBinding();
            b.progressbar.setVisibility(footerLoading ? View.VISIBLE : View.GONE);
            b.textviewMsg.setText(footerMessage);
            b.textviewMsg.setVisibility(footerMessage != null ? View.VISIBLE : View.GONE);
            b.buttonRetry.setVisibility(footerRetry ? View.VISIBLE : View.GONE);
            b.buttonRetry.setOnClickListener(v -> onFooterRetry());
        }
    }

    /**
     * What the footer row shows: a progress bar while loading, a message, a retry button.
     */
    public void setFooterState(boolean loading, String message, boolean retry) {
        footerLoading = loading;
        footerMessage = message;
        footerRetry = retry;
        // With no items there is no footer row to refresh; the stored state shows when the footer
        // is next bound.
        if (getItemCount() > 0) {
            notifyItemChanged(getItemCount() - 1);
        }
    }

    // override me: the footer's retry button was clicked
    protected void onFooterRetry() {
    }

    @Override
    public final MyRecyclerViewHolder<?> onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            ItemFooterBinding binding = DataBindingUtil.inflate(inflater, R.layout.item_footer, parent, false);
            return new FooterViewHolder(binding);
        }
        return createItemViewHolder(parent, viewType);
    }

    public void setItems(Collection<? extends T> collection) {
        if (collection == null || collection.isEmpty()) {
            int s;
            synchronized (lock) {
                s = items.size();
                items.clear();
                // include the footer
                if (s > 0) {
                    // Example: clearing 5 items removes 6 rows, positions 0 to 5; an already empty
                    // list notifies a range of 0.
                    s += 1;
                }
            }
            notifyItemRangeRemoved(0, s);
            return;
        }

        List<T> old = null;
        synchronized (lock) {
            // The old list is copied only when diffing is on, since it serves solely as the old
            // side of the diff.
            if (isDiffEnabled()) {
                old = new ArrayList<>(items);
            }
            items.clear();
            items.addAll(collection);
        }
        // A first fill, with no earlier items, skips the diff and refreshes everything.
        if (isDiffEnabled() && old != null && !old.isEmpty()) {
            DiffUtil.Callback cb = getDiffCallback(old, items);
            if (cb == null) {
                throw new IllegalArgumentException("DiffUtil.Callback is null");
            }
            DiffUtil.DiffResult res = DiffUtil.calculateDiff(cb, true);
            res.dispatchUpdatesTo(this);
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // 0 items give 0 rows and no footer; n items give n + 1 rows.
        return items.size() == 0 ? 0 : items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == getItemCount() - 1 ? 1 : 2;
    }

    protected boolean isDiffEnabled() {
        return false;
    }

    protected DiffUtil.Callback getDiffCallback(List<T> oldItems, List<T> newItems) {
        return null;
    }

    protected abstract void bindItem(V holder, T item, int position, int viewType);

    protected abstract V createItemViewHolder(ViewGroup parent, int viewType);

    private static class FooterViewHolder extends MyRecyclerViewHolder<ItemFooterBinding> {

        FooterViewHolder(ItemFooterBinding binding) {
            super(binding);
        }
    }
}

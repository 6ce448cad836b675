/*
 * Generic RecyclerView adapter whose list keeps one trailing null entry as a footer row. The
 * position equal to getDataCount() has view type 1, and every other position is a data item of
 * type 0. Inserts, removals and replacements edit the list under a lock and then notify
 * RecyclerView by ranges, by a full refresh, or by a DiffUtil result built from subclass
 * callbacks. A separate selection mode records selected positions, reports their count to a
 * listener, and marks rows as activated when they are bound. A click on the footer posts a Result
 * on the event bus.
 */
package tw.mivetra.easyreader.ui.widget;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import tw.mivetra.easyreader.databinding.RecyclerFooterViewBinding;
import tw.mivetra.easyreader.ui.share.EventResult;
import tw.mivetra.easyreader.util.BusHelper;

public abstract class MyRecyclerAdapterOld<T, V extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static class Result extends EventResult {
    }

    /**
     * Guards structural edits of items; notify calls are made after the lock is released.
     */
    private final Object lock = new Object();

    // add a null object as footer view in current impl
    private final ArrayList<T> items = new ArrayList<>();

    private boolean selectionMode = false;
    /**
     * Keys are adapter positions and every value is true, so only the key set matters. Keys are
     * not shifted when items are inserted or removed, so a key names whatever item now sits at
     * that position.
     */
    private final LinkedHashMap<Integer, Boolean> selectedPositions = new LinkedHashMap<>();
    private OnItemSelectedListener selectionListener = null;
    /**
     * Fixed at construction. When true, binding never touches selectable or activated state, and
     * mode changes do not refresh rows.
     */
    private final boolean selectionDisabled;
    private boolean footerVisible = false;
    private String footerText = null;

    public interface OnItemSelectedListener {
        void onSelectionCountChanged(int count);
    }

    @Override
    public int getItemViewType(int position) {
        // No data means no footer either, so everything is type 0. With 5 data items plus the
        // footer, position 5 is type 1 and positions 0 to 4 are type 0.
        if (getDataCount() == 0) return 0;
        return getDataCount() == position ? 1 : 0;
    }

    public MyRecyclerAdapterOld(boolean selectionDisabled) {
        super();
        this.selectionDisabled = selectionDisabled;
    }

    public void addItem(T item) {
        ArrayList<T> items = new ArrayList<>(1);
        items.add(item);
        addItems(items);
    }

    /**
     * An atPosition of -1 appends in front of the footer; any other value inserts at that index
     * and rebuilds the whole list.
     */
    public void insertItems(int atPosition, Collection<? extends T> newItems) {
        if (newItems == null || newItems.isEmpty()) {
            return;
        }

        int added = newItems.size();
        int pos = 0;
        boolean rebuild = false;
        ArrayList<T> merged = new ArrayList<>();

        synchronized (lock) {
            // The first batch gets the footer appended, and added counts it: 3 new items notify
            // the range (0, 4).
            if (this.items.isEmpty()) {
                this.items.addAll(newItems);
                // add a null item in the last for footer
                this.items.add(null);
                added++;
            } else {
                if (atPosition == -1) {
                    merged.addAll(newItems);
                    // pos is the footer's index, so inserting there pushes the footer to the end.
                    // For example, [a, b, null] plus c, d gives [a, b, c, d, null] and notifies
                    // the range (2, 2).
                    pos = this.items.size() - 1;
                    this.items.addAll(pos, merged);
                } else {
                    // Copies the list including the footer and inserts at atPosition, which must
                    // lie between 0 and the list size or ArrayList throws. Then every null is
                    // stripped, including any null data item, and replaceItems re-adds one footer
                    // and refreshes with animation.
                    merged.addAll(this.items);
                    merged.addAll(atPosition, newItems);
                    // Walks backwards so that each removal does not shift indices not yet visited.
                    for (int i = merged.size() - 1; i >= 0; i--) {
                        if (merged.get(i) == null) {
                            merged.remove(i);
                        }
                    }
                    rebuild = true;
                }
            }
        }

        if (rebuild) {
            replaceItems(merged, true);
        } else {
            notifyItemRangeInserted(pos, added);
        }
    }

    public void addItems(Collection<? extends T> newItems) {
        insertItems(-1, newItems);
    }


    public void clearItems() {
        // Returns without notifying when already empty; otherwise the whole range, footer
        // included, is reported removed.
        if (items.isEmpty()) return;

        int old = items.size();
        synchronized (lock) {
            items.clear();
        }
        notifyItemRangeRemoved(0, old);
    }

    /**
     * Only drops the text and does not notify, so the footer shows the old text until it is bound
     * again.
     */
    public final void clearFooterText() {
        footerText = null;
    }

    public final void showFooter(String text) {
        // pos counts the footer, so the footer sits at pos - 1. A count of 0 means there is no
        // footer row, and nothing is stored. Null or empty text makes the footer show progress
        // instead of a message.
        int pos = getItemCount();
        if (pos == 0) return;

        footerText = text;
        footerVisible = true;
        notifyItemChanged(pos - 1);
    }

    protected abstract void bindItem(V h, T item, int position);

    protected abstract V createItemViewHolder(ViewGroup viewGroup, int viewType);

    public T getItem(int position) {
        // Out-of-range positions return null, and so does the last index, because the footer entry
        // is null.
        if (position >= items.size() || position < 0) {
            return null;
        }
        return items.get(position);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    // item count without the footer, 0 if the list is empty
    public int getDataCount() {
        int c = items.size();
        if (c == 0) return 0;
        return c - 1;
    }

    // return a temp list
    public ArrayList<T> getItems() {
        // A copy without the footer entry, so changes by the caller do not reach the adapter.
        ArrayList<T> l = new ArrayList<>(items);
        if (l.isEmpty()) return l;

        l.remove(l.size() - 1);

        return l;
    }

    // return a temp list
    public final ArrayList<Integer> getSelectedPositions() {
        ArrayList<Integer> positions = new ArrayList<>();
        // Empty outside selection mode. Otherwise the positions are sorted ascending, because the
        // map keeps insertion order rather than position order.
        if (!isSelectionMode()) {
            return positions;
        }

        positions.addAll(selectedPositions.keySet());
        Collections.sort(positions);
        return positions;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The footer has three states: hidden keeps the progress space (INVISIBLE) and removes the
        // message; visible without text shows progress; visible with text shows the message.
        if (viewHolder.getItemViewType() == 1) {
            FooterViewHolder v = (FooterViewHolder) viewHolder;
            if (footerVisible) {
                if (TextUtils.isEmpty(footerText)) {
                    v.binding.messageLayout.setVisibility(View.GONE);
                    v.binding.progress.setVisibility(View.VISIBLE);
                } else {
                    v.binding.progress.setVisibility(View.GONE);
                    v.binding.messageLayout.setVisibility(View.VISIBLE);
                    v.binding.message.setText(footerText);
                }
            } else {
                v.binding.progress.setVisibility(View.INVISIBLE);
                v.binding.messageLayout.setVisibility(View.GONE);
            }
        } else {
            T item = items.get(position);
            V h = (V) viewHolder;

            // The selectable flag and the item are pushed only into MyRecyclerViewHolderOld
            // holders, and only when selection is enabled.
            if (!selectionDisabled) {
                if (h instanceof MyRecyclerViewHolderOld) {
                    ((MyRecyclerViewHolderOld) h).setSelectable(isSelectionMode());
                    ((MyRecyclerViewHolderOld) h).setItem(item);
                }
            }
            bindItem(h, item, position);
            // Activation is set after bindItem, so a recycled row never keeps the previous row's
            // highlight.
            if (!selectionDisabled) {
                if (isSelectionMode()) {
                    h.itemView.setActivated(isSelected(position));
                } else {
                    h.itemView.setActivated(false);
                }
            }
        }
    }

    public int indexOf(T item) {
        synchronized (lock) {
            return items.indexOf(item);
        }
    }

    public boolean isDataEmpty() {
        return getDataCount() == 0;
    }

    protected boolean isSelectable(int position) {
        return true;
    }

    protected final boolean isSelectionMode() {
        return selectionMode;
    }

    public final boolean isSelected(int position) {
        // Also false outside selection mode, even if the map still had keys.
        return isSelectionMode() && selectedPositions.containsKey(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        // Type 1 inflates the footer layout; every other type is created by the subclass.
        if (type == 1) {
            return new FooterViewHolder(
                    RecyclerFooterViewBinding.inflate(LayoutInflater.from(viewGroup.getContext()),
                            viewGroup, false));
        }

        return createItemViewHolder(viewGroup, type);
    }

    /**
     * When getting the adapter items outside and then call replaceItems(items, true), it won't
     * pass the the non-null items into createDiffCallback().
     */
    public void removeItems(Collection<? extends T> items) {
        // Matching uses equals through removeAll. The footer nulls are stripped first, so
        // replaceItems gets only data; removing every item makes replaceItems clear the list,
        // footer included.
        if (items == null || items.isEmpty()) return;
        ArrayList<T> toDelete;
        synchronized (lock) {
            toDelete = new ArrayList<>(this.items);
            toDelete.removeAll(Collections.singleton(null));
            toDelete.removeAll(items);
        }
        replaceItems(toDelete, true);
    }

    public void onSelectionReset() {
    }

    /**
     * Returns null by default. A subclass whose useDiffUtil returns true must override this, or an
     * animated replaceItems throws.
     */
    protected DiffUtil.Callback createDiffCallback(List<T> oldItems, List<T> newItems) {
        return null;
    }

    protected boolean useDiffUtil() {
        return false;
    }

    public void replaceItems(Collection<? extends T> newItems, boolean animate) {
        // A null or empty collection clears everything, footer included, and notifies the removal.
        if (newItems == null || newItems.isEmpty()) {
            int old = items.size();
            items.clear();
            notifyItemRangeRemoved(0, old);
        } else {
            ArrayList<T> oldItems = null;
            // The old list, footer included, is copied only when a diff will be computed. The new
            // list handed to the callback is items itself, which also ends in the footer null.
            if (animate && useDiffUtil()) {
                oldItems = new ArrayList<>(this.items);
            }
            synchronized (lock) {
                this.items.clear();
                this.items.addAll(newItems);
                // add a null item in the last for footer
                this.items.add(null);
            }

            // With animate false nothing is notified, and the caller must refresh the view.
            if (animate) {
                if (useDiffUtil()) {
                    DiffUtil.Callback cb = createDiffCallback(oldItems, items);
                    if (cb == null) {
                        throw new IllegalArgumentException("DataDiffCallback is null");
                    }
                    DiffUtil.DiffResult result = DiffUtil.calculateDiff(cb);
                    result.dispatchUpdatesTo(this);
                } else {
                    notifyDataSetChanged();
                }
            }
        }
    }

    public void setSelectionMode(boolean itemSelectable, boolean animate) {
        // The XOR is true only when the mode really flips. The selection is cleared on every call,
        // even when unchanged or disabled, without telling the listener.
        boolean changed = this.selectionMode ^ itemSelectable;
        this.selectionMode = itemSelectable;
        selectedPositions.clear();
        if (selectionDisabled) return;
        if (changed && animate) {
            notifyDataSetChanged();
        }
    }

    public final void setFooterVisible(boolean visible) {
        int pos = getItemCount();
        if (pos == 0) return;

        footerVisible = visible;
        notifyItemChanged(pos - 1);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Unselectable positions are dropped silently, without telling the listener. Calls that match
     * the current state return early, so the listener hears only real changes.
     */
    public final void setSelected(int position, boolean selected) {
        if (!isSelectable(position)) {
            selectedPositions.remove(position);
            return;
        }

        if (selected) {
            if (isSelected(position)) return;
            selectedPositions.put(position, true);
        } else {
            if (!isSelected(position)) return;
            selectedPositions.remove(position);
        }

        if (selectionListener != null) {
            selectionListener.onSelectionCountChanged(selectedPositions.size());
        }
    }

    /**
     * Replaces the whole set, skipping unselectable positions, then always tells the listener and
     * rebinds every row.
     */
    public final void setSelectedPositions(ArrayList<Integer> positions) {
        selectedPositions.clear();
        for (Integer pos : positions) {
            if (!isSelectable(pos)) continue;
            selectedPositions.put(pos, true);
        }

        if (selectionListener != null) {
            selectionListener.onSelectionCountChanged(selectedPositions.size());
        }

        notifyDataSetChanged();
    }

    /**
     * Footer holder; a click on its container posts a Result on the event bus.
     */
    static class FooterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        RecyclerFooterViewBinding binding;

        FooterViewHolder(RecyclerFooterViewBinding b) {
            super(b.getRoot());
            binding = b;
            b.container.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            BusHelper.getInstance().post(new Result());
        }
    }
}

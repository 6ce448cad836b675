/*
 * Base view holder that listens for clicks, and optionally long clicks, on its row and flips the
 * row's activated state. Each change goes first to a subclass hook; if the hook does not take it,
 * a ClickEvent or LongClickEvent with the adapter position and new state is posted on the event
 * bus. The adapter supplies the bound item and the selectable flag. canSelect and isClickIgnored
 * let subclasses veto or skip a click.
 */
package tw.mivetra.easyreader.ui.widget;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import tw.mivetra.easyreader.models.event.ClickEvent;
import tw.mivetra.easyreader.models.event.LongClickEvent;
import tw.mivetra.easyreader.util.BusHelper;

public abstract class MyRecyclerViewHolderOld<T> extends RecyclerView.ViewHolder implements View.OnClickListener,
        View.OnLongClickListener {
    protected T item;
    private boolean selectable = false;

    /**
     * Registers the long-click listener, but onLongClick does nothing until isLongClickEnabled is
     * overridden to return true.
     */
    public MyRecyclerViewHolderOld(View itemView) {
        this(itemView, true);
    }

    public void setItem(T item) {
        this.item = item;
    }

    public final Context getContext2() {
        return itemView.getContext();
    }

    protected boolean canSelect(int position, T item) {
        return true;
    }

    protected boolean isClickIgnored(View v) {
        return false;
    }

    /**
     * A hook that returns true takes the change and suppresses the bus event. For plain clicks,
     * the row is activated only while the holder is selectable; long clicks set activation in
     * onLongClick before calling this.
     */
    private void toggle(boolean selected, boolean longSelection, boolean send) {
        if (longSelection) {
            if (!onLongSelectionChanged(selected)) {
                if (send) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while adapter
                    // updates are pending.
                    BusHelper.getInstance().post(new LongClickEvent(getAdapterPosition(), selected));
                }
            }
        } else {
            if (!onSelectionChanged(selected)) {
                if (send) {
                    BusHelper.getInstance().post(new ClickEvent(getAdapterPosition(), selected));
                }
            }
            if (isSelectable()) {
                itemView.setActivated(selected);
            } else {
                itemView.setActivated(false);
            }
        }
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public final void onClick(View v) {
        if (isClickIgnored(v)) {
            return;
        }
        // A row that is not activated becomes selected, e.g. false leads to toggle(true). A
        // refused click still reports false and clears activation.
        if (canSelect(getAdapterPosition(), item)) {
            boolean selected = itemView.isActivated();
            toggle(!selected, false, true);
        } else {
            toggle(false, false, true);
            itemView.setActivated(false);
        }
    }

    protected boolean onSelectionChanged(boolean select) {
        return false;
    }

    @Override
    public final boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed.
        if (!isLongClickEnabled()) return false;
        boolean selected = itemView.isActivated();
        // Activation flips here even when the holder is not selectable.
        itemView.setActivated(!selected);
        toggle(!selected, true, true);
        return true;
    }

    protected boolean isLongClickEnabled() {
        return false;
    }

    /**
     * The click listener is always set; the long-click listener only when enableLongClick is true.
     */
    public MyRecyclerViewHolderOld(View itemView, boolean enableLongClick) {
        super(itemView);
        itemView.setOnClickListener(this);
        if (enableLongClick) {
            itemView.setOnLongClickListener(this);
        }
    }

    protected boolean onLongSelectionChanged(boolean select) {
        return false;
    }

}

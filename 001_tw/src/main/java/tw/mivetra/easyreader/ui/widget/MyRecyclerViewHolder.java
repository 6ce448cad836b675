/*
 * A base row holder that posts clicks and long clicks to the event bus as ClickEvent and
 * LongClickEvent. Each event carries the adapter position and the row's new activated state, and
 * the holder toggles that state itself. The adapter supplies the item and the selectable flag
 * before binding. Subclasses can block clicks, long clicks or selection by overriding the hooks.
 */
package tw.mivetra.easyreader.ui.widget;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.models.event.ClickEvent;
import tw.mivetra.easyreader.models.event.LongClickEvent;
import tw.mivetra.easyreader.util.BusHelper;

public abstract class MyRecyclerViewHolder<T> extends RecyclerView.ViewHolder
	implements View.OnClickListener, View.OnLongClickListener {

	protected T item;

	// Whether a click toggles the activated state of the item view
	private boolean selectable = false;

	/**
	 * @param item to set the holder
	 */
	public void setItem(T item) {
		this.item = item;
	}

	protected boolean canSelect(int position, T item) {
		return true;
	}

	public final Context getContext2() {
		return itemView.getContext();
	}

	public boolean isSelectable() {
		return selectable;
	}

	protected boolean shouldIgnoreClick(View view) {
		return false;
	}

	protected boolean shouldIgnoreLongClick() {
		return false;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	@Override
	public final void onClick(View view) {
		if (shouldIgnoreClick(view)) {
			return;
		}

		// When the row cannot be selected, the event reports false and the row is deactivated.
		if (!canSelect(getAdapterPosition(), item)) {
			BusHelper.getInstance().post(new ClickEvent(getAdapterPosition(), false));
			itemView.setActivated(false);
			return;
		}

		// The event reports the toggled state even when the row is not selectable, and in that
		// case the row is forced back to inactive.
		boolean activated = itemView.isActivated();
		BusHelper.getInstance().post(new ClickEvent(getAdapterPosition(), !activated));

		if (isSelectable()) {
			itemView.setActivated(!activated);
		} else {
			itemView.setActivated(false);
		}
	}

	@Override
	public final boolean onLongClick(View view) {
		if (shouldIgnoreLongClick()) {
			return false;
		}

		// A long click always toggles the row, whatever the selectable flag says. Returning true
		// consumes the event, so no click follows it.
		boolean activated = itemView.isActivated();

		itemView.setActivated(!activated);

		BusHelper.getInstance().post(new LongClickEvent(getAdapterPosition(), !activated));

		return true;
	}

	public MyRecyclerViewHolder(View itemView) {
		this(itemView, true);
	}

	public MyRecyclerViewHolder(View itemView, boolean isListenLongClick) {
		super(itemView);

		// Fields are bound before the listeners are attached. Passing false to the constructor
		// leaves long clicks unhandled by this holder.
		ButterKnife.bind(this, itemView);

		itemView.setOnClickListener(this);

		if (isListenLongClick) {
			itemView.setOnLongClickListener(this);
		}
	}

}

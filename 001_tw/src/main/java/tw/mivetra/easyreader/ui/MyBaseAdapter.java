/*
 * Holds a list of items for a ListView and keeps a separate count, which each mutator resets to
 * the list size before notifying observers. Subclasses supply getView and can read the loading
 * flag that setLoading maintains.
 */
package tw.mivetra.easyreader.ui;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * base custom BaseAdapter class. add some handy functions
 */
public abstract class MyBaseAdapter<T> extends BaseAdapter {
	private Context context;
	private List<T> items;
	private boolean loading = false;
	/**
	 * Cached total returned by getCount; every mutating method here sets it back to items.size().
	 */
	private int count;

	public MyBaseAdapter(Context context) {
		super();
		this.context = context;
		items = new ArrayList<>();
		count = 0;
	}

	public final void clear() {
		count = 0;
		items.clear();
		notifyDataSetChanged();
	}
	
	public final void removeItems(Collection<T> items2) {
		// removeAll returns true only when something was removed, so an unchanged list triggers no
		// notify.
		if (items.removeAll(items2)) {
			count = items.size();
			notifyDataSetChanged();
		}
	}

	public final void setItems(List<T> items2) {
		count = 0;
		items.clear();
		if (items2 != null && items2.size() > 0) {
			items.addAll(items2);
		}

		count = items.size();
		notifyDataSetChanged();
	}

	public final List<T> getItems() {
		return items;
	}

	public final void appendItems(List<T> items2) {
		final int oldcount = count;
		if (items2 != null && !items2.isEmpty()) {
			items.addAll(items2);
		}
		count = items.size();
		// Notifies only when the size changed, so appending a null or empty list does nothing.
		if (oldcount != count) {
			notifyDataSetChanged();
		}
	}

	public final void setLoading(boolean loading) {
		this.loading = loading;
		notifyDataSetChanged();
	}

	public final Context getContext2() {
		return context;
	}

	public final boolean isLoading() {
		return loading;
	}

	@Override
	public final int getCount() {
		return count;
	}

	@Override
	public final T getItem(int pos) {
		// Positions at or past count return null instead of throwing.
		return pos >= count ? null : items.get(pos);
	}

	@Override
	public final long getItemId(int pos) {
		return pos;
	}

	// getView() is unimplemented
	
	@Override
	public boolean hasStableIds() {
		return true;
	}

}

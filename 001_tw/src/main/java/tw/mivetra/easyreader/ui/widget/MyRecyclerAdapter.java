/*
 * A generic list adapter that keeps its rows in one list. Whenever that list is non-empty, its
 * last element is a null placeholder that is drawn as a footer showing either progress or a retry
 * panel. Insert, remove and set operations change the list under a lock and then notify
 * RecyclerView with exact range events or a full refresh. Selection mode stores the chosen
 * positions in a SparseBooleanArray for lookup and in an ArrayList for order and count. Count
 * changes are reported to a listener, and each bound row's activated state shows whether it is
 * selected. Subclasses create and bind the data rows.
 */
package tw.mivetra.easyreader.ui.widget;

import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.util.BusHelper;

public abstract class MyRecyclerAdapter<T, V extends RecyclerView.ViewHolder>
		extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Posted on the bus when the footer's retry button is clicked, and carries no data.
	 */
	public static class FooterRetryEvent {

	}

	static class FooterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		@Bind(R.id.progress)
		View progress;

		@Bind(R.id.retry_panel)
		View retryPanel;

		@Bind(R.id.errmsg)
		TextView msg;

		@Bind(R.id.button)
		View btn;

		FooterViewHolder(View view) {
			super(view);
			// The bind call must come first because it fills the @Bind fields, and btn is still
			// null until it runs.
			ButterKnife.bind(this, view);
			btn.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			BusHelper.getInstance().post(new FooterRetryEvent());
		}

	}

	/**
	 * Guards structural changes to items in the insert, remove, set, clear and index methods.
	 */
	private final Object lock = new Object();

	public static interface OnItemSelectedListener {
		public void onSelectionCountChanged(int size);
	}

	/**
	 * Holds the data items, followed by a single null footer placeholder whenever the list is
	 * non-empty.
	 */
	private ArrayList<T> items = new ArrayList<>();

	private boolean selectionEnabled = false;

	private boolean readOnly;

	/**
	 * Used for lookups in isSelected. selectedList holds the same positions in insertion order and
	 * supplies the count sent to the listener.
	 */
	private SparseBooleanArray selectedPositions = new SparseBooleanArray();

	private ArrayList<Integer> selectedList = new ArrayList<>();

	private OnItemSelectedListener selectedListener = null;

	/**
	 * Together with footerMessage, this chooses which footer views onBindViewHolder shows.
	 */
	private boolean loadingFooter = false;

	private String footerMessage = null;

	public MyRecyclerAdapter(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public void addItem(T item) {
		ArrayList<T> list = new ArrayList<>(1);
		list.add(item);
		addAllItems(list);
	}

	/**
	 * Insert items to adapter.
	 *
	 * @param pos position to insert new items before, or {@code -1} to add them after the last data item
	 * @param items items to be added
	 */
	public void insertItems(final int pos, final Collection<? extends T> items) {
		// Null or empty input changes nothing and sends no notification.
		if (items == null || items.isEmpty()) {
			return;
		}

		int addCount = items.size();
		boolean needRefresh = false;
		int insertStart = 0;
		ArrayList<T> list = new ArrayList<>();

		synchronized (lock) {
			// With no data yet, pos is ignored. Three items produce [a, b, c, null] and
			// notifyItemRangeInserted(0, 4), counting the new footer.
			if (this.items.isEmpty()) {
				this.items.addAll(items);

				// dummy for view type
				this.items.add(null);

				addCount++; // add count for null
				insertStart = 0; // add from beginning
			} else if (pos == -1) {
				// Appending inserts in front of the footer. For example, [a, b, null] plus [c]
				// gives insertStart 2 and [a, b, c, null], announced as one row inserted at 2.
				list.addAll(items);

				// insert before the footer
				insertStart = this.items.size() - 1;

				this.items.addAll(insertStart, list);
			} else {
				// A positioned insert works on a copy that still includes the footer, so pos must
				// be in 0..size of that copy. Nulls are then removed because setItems adds a fresh
				// footer and refreshes every row.
				list.addAll(this.items);
				list.addAll(pos, items);

				// remove all dummy nulls
				for (int i = list.size() - 1; i >= 0; i--) {
					if (list.get(i) == null) {
						list.remove(i);
					}
				}

				needRefresh = true;
			}
		}

		if (needRefresh) {
			// to refresh, items with previous data
			setItems(list, true);
		} else {
			// insert only new data
			notifyItemRangeInserted(insertStart, addCount);
		}
	}

	public void addAllItems(Collection<? extends T> items) {
		insertItems(-1, items);
	}

	/**
	 * Removes the footer too, leaving zero rows. The size is read before clearing so the removal
	 * range covers every row.
	 */
	public void clearItems() {
		if (items.isEmpty()) {
			return;
		}

		int size = items.size();

		synchronized (lock) {
			items.clear();
		}

		notifyItemRangeRemoved(0, size);
	}

	public final void clearFooterMessage() {
		footerMessage = null;
	}

	/**
	 * Marks the footer as loading with a message, which onBindViewHolder shows as the retry panel
	 * with that text. With no rows there is no footer, so nothing happens.
	 */
	public final void showFooterError(String msg) {
		int footerPos = getItemCount();

		if (footerPos == 0) {
			return;
		}

		footerPos--;

		footerMessage = msg;
		loadingFooter = true;

		notifyItemChanged(footerPos);
	}

	protected abstract V createItemViewHolder(ViewGroup parent, int viewType);

	protected abstract void bindItem(V holder, T item, int position);

	protected boolean isPositionSelectable(int position) {
		return true;
	}

	/**
	 * Returns null for out-of-range positions and also for the footer position.
	 */
	public T getItem(int position) {
		if (position < items.size() && position >= 0) {
			return items.get(position);
		}

		return null;
	}

	/**
	 * @return number of data items, which is also the position of the footer
	 */
	public int getLastDataPosition() {
		int size = items.size();
		return size == 0 ? 0 : size - 1;
	}

	/**
	 * Returns a copy without the trailing footer placeholder and leaves the adapter's own list
	 * unchanged.
	 */
	public ArrayList<T> getItemsCopy() {
		ArrayList<T> list = new ArrayList<>(items);

		if (list.isEmpty()) {
			return list;
		}

		list.remove(list.size() - 1);

		return list;
	}

	/**
	 * Returns the internal list itself, sorted ascending in place, so callers see later changes.
	 * When selection is off, a new empty list is returned.
	 */
	public final ArrayList<Integer> getSelectedPositions() {
		if (!isSelectionEnabled()) {
			return new ArrayList<>();
		}

		Collections.sort(selectedList);
		return selectedList;
	}

	public int indexOfItem(T item) {
		synchronized (lock) {
			return items.indexOf(item);
		}
	}

	/**
	 * @return true if adapter has no data
	 */
	public boolean isEmpty() {
		// Returns true both when only the footer is present and when there are no rows at all.
		return getLastDataPosition() == 0;
	}

	protected final boolean isSelectionEnabled() {
		return selectionEnabled;
	}

	public final boolean isSelected(int position) {
		return isSelectionEnabled() && selectedPositions.get(position);
	}

	/**
	 * @param items items to be removed
	 */
	public void removeItems(Collection<? extends T> items) {
		// Works on a copy. It drops the nulls, then every element equal to one in items, and
		// setItems then restores a footer and refreshes all rows. Removing everything leaves an
		// empty copy, which setItems treats as a clear.
		if (items == null || items.isEmpty()) {
			return;
		}

		ArrayList<T> list;
		synchronized (lock) {
			list = new ArrayList<>(this.items);

			// Remove null (footer)
			list.removeAll(Collections.singleton(null));

			// Remove others
			list.removeAll(items);
		}

		setItems(list, true);
	}

	/**
	 * @param items to be set & refreshed
	 */
	public void setItems(Collection<? extends T> items, boolean notify) {
		// Null or empty input removes every row, including the footer, so afterwards no footer is
		// shown.
		if (items == null || items.isEmpty()) {
			int size = this.items.size();
			this.items.clear();
			notifyItemRangeRemoved(0, size);
			return;
		}

		synchronized (lock) {
			this.items.clear();
			this.items.addAll(items);

			// dummy for view type
			this.items.add(null);
		}

		if (notify) {
			notifyDataSetChanged();
		}
	}

	public void onItemsUpdated() {

	}

	/**
	 * @param enabled whether selection is enabled
	 * @param notify refresh the list when {@code enabled} has changed
	 */
	public void setSelectionEnabled(boolean enabled, boolean notify) {
		// The XOR is true only when the mode actually changes. The selection is cleared on every
		// call, even when nothing changed, and the listener is not told. Read-only adapters never
		// refresh here.
		boolean changed = (selectionEnabled ^ enabled);
		selectionEnabled = enabled;
		selectedPositions.clear();
		selectedList.clear();

		if (readOnly) {
			return;
		}

		if (changed && notify) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Does nothing when there are no rows. Passing false makes onBindViewHolder keep the progress
	 * view INVISIBLE rather than GONE, so the footer keeps its height.
	 */
	public final void setLoadingFooter(boolean loading) {
		int footerPos = getItemCount();
		if (footerPos == 0) {
			return;
		}
		loadingFooter = loading;

		footerPos--;
		notifyItemChanged(footerPos);
	}

	public void setOnItemSelectedListener(OnItemSelectedListener l) {
		selectedListener = l;
	}

	/**
	 * Positions that cannot be selected are removed from both stores without notifying anyone. The
	 * Integer cast makes remove delete that value rather than the element at that index, so with
	 * [5, 3], remove((Integer) 3) leaves [5]. Calls that would not change the state return early,
	 * so the listener hears only real changes.
	 */
	public final void setSelected(int position, boolean selected) {
		if (!isPositionSelectable(position)) {
			selectedPositions.delete(position);
			selectedList.remove((Integer) position);
			return;
		}

		if (selected) {
			// Already selected before, return
			if (isSelected(position)) {
				return;
			}

			selectedPositions.put(position, true);
			selectedList.add(position);
		} else {
			// When deselecting, already deselect
			if (!isSelected(position)) {
				return;
			}

			selectedPositions.delete(position);
			selectedList.remove((Integer) position);
		}

		if (selectedListener != null) {
			selectedListener.onSelectionCountChanged(selectedList.size());
		}
	}

	/**
	 * Replaces the whole selection and skips positions that cannot be selected. It then reports
	 * the new count and refreshes every row so activated states match.
	 */
	public final void setSelectedPositions(ArrayList<Integer> positions) {
		selectedPositions.clear();
		selectedList.clear();

		for (int pos : positions) {
			if (!isPositionSelectable(pos)) {
				continue;
			}

			selectedList.add(pos);
			selectedPositions.put(pos, true);
		}

		if (selectedListener != null) {
			selectedListener.onSelectionCountChanged(selectedList.size());
		}

		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * The footer is the last row and gets type 1, while all other rows get type 0, so
	 * createItemViewHolder receives only 0 from this method. When getLastDataPosition is 0, every
	 * row is type 0.
	 */
	@Override
	public int getItemViewType(int position) {
		// there is nothing to display
		if (getLastDataPosition() == 0) {
			return 0;
		}

		return getLastDataPosition() == position ? 1 : 0;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Footer states are: progress alone while loading without a message; the retry panel with
		// the message while loading with one; otherwise both hidden, with progress kept INVISIBLE.
		if (holder.getItemViewType() == 1) {
			// Update footer
			FooterViewHolder fholder = (FooterViewHolder) holder;
			if (loadingFooter) {
				if (TextUtils.isEmpty(footerMessage)) {
					fholder.retryPanel.setVisibility(View.GONE);
					fholder.progress.setVisibility(View.VISIBLE);
				} else {
					fholder.progress.setVisibility(View.GONE);
					fholder.retryPanel.setVisibility(View.VISIBLE);
					fholder.msg.setText(footerMessage);
				}
			} else {
				fholder.progress.setVisibility(View.INVISIBLE);
				fholder.retryPanel.setVisibility(View.GONE);
			}
			return;
		}

		// Update item views
		T item = items.get(position);

		// Rows that use MyRecyclerViewHolder are given the current item and told whether clicks
		// may toggle selection before the subclass binds them.
		if (!readOnly && (holder instanceof MyRecyclerViewHolder)) {
			final MyRecyclerViewHolder<T> myHolder = (MyRecyclerViewHolder<T>) holder;
			myHolder.setSelectable(isSelectionEnabled());
			myHolder.setItem(item);
		}

		@SuppressWarnings("unchecked")
		V actHolder = (V) holder;
		bindItem(actHolder, item, position);

		// activated mirrors the selection. It is reset when selection is off because recycled
		// views keep their previous state.
		if (!readOnly) {
			if (isSelectionEnabled()) {
				holder.itemView.setActivated(isSelected(position));
			} else {
				holder.itemView.setActivated(false);
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 1) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_footer_view, parent, false);
			return new FooterViewHolder(view);
		}

		return createItemViewHolder(parent, viewType);
	}

}

/*
 * Base fragment for list screens that ties together a shared ListView with a non-selectable
 * footer, an optional swipe-to-refresh layout, debounced load-more on scroll, and a multi-select
 * ActionMode. Views are found by fixed ids in onViewCreated. The ViewModel's action-mode LiveData
 * starts or finishes the ActionMode, subclasses decide in onPrepareActions whether it starts, and
 * ending it tells the ViewModel and re-enables refresh. Subclasses supply onRefresh and the extra
 * action items, and may override loadMore and shouldLoadOnScroll.
 */
package tw.mivetra.easyreader.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.ItemFooterBinding;
import tw.mivetra.easyreader.ui.share.fragment.BaseFrag;
import tw.mivetra.easyreader.ui.share.viewmodel.ActionModeViewModel;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.util.UiUtils;

public abstract class ListViewFragment<B extends ActionModeViewModel<?>, V extends ViewDataBinding> extends BaseFrag<B, V> implements ActionMode.Callback {

	private ListView listView;

	private ActionMode actionMode = null;

	private boolean userVisible = false;

	/**
	 * Read from the arguments in onCreate. While it is false, getUserVisibleHint always reports
	 * true.
	 */
	private boolean checkUserVisible = false;

	private SwipeRefreshLayout refreshLayout = null;

	/**
	 * Stays -1 until the first scroll state change, so the debounced check loads nothing before
	 * then.
	 */
	private int scrollState = -1;

	@SuppressLint("InflateParams")
	private void addFooter() {
		ItemFooterBinding binding = ItemFooterBinding.inflate(LayoutInflater.from(getContext()), null , false);
		// Added with no data and as not selectable, once per created view.
		listView.addFooterView(binding.getRoot(), null, false);
	}

	protected boolean shouldLoadOnScroll() {
		return false;
	}

	/**
	 * A single shared instance, so onScroll can remove and repost the same runnable as a 100 ms
	 * debounce.
	 */
	final Runnable scrollRunnable ;
	{
		scrollRunnable = () -> loadIfIdle();
	}

	private void loadIfIdle() {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			loadMore();
		}
	}

	/**
	 * Does nothing by default. It is called after scroll positioning and whenever scrolling comes
	 * to rest.
	 */
	protected void loadMore() {
	}

	protected final ListView getListView() {
		return listView;
	}

	protected final void setListAdapter(ListAdapter adapter) {
		listView.setAdapter(adapter);
	}

	protected final void scrollToPosition(int position, final boolean animate) {
		scrollToPositionDelayed(position, animate, 0, true);
	}

	/**
	 * Scrolls after 150 ms. When animate is set and the row is still below the last visible one,
	 * it retries at most twice, giving three attempts before the list is shown anyway. A negative
	 * position skips scrolling and only calls loadMore.
	 */
	protected final void scrollToPositionDelayed(final int position, final boolean animate, final int retry, final boolean withFirst) {
		if (position < 0) {
			loadMore();
			return;
		}

		// return if is destroyed
		if (isDestroyed()) {
			return;
		}

		// Retries pass the same withFirst, so the list stays hidden until it is made visible
		// below.
		if (animate && withFirst) {
			// hide first and show after scrolling for avoiding to disturb a user
			listView.setVisibility(View.INVISIBLE);
		}

		listView.postDelayed(() -> {
			if (isDestroyed()) {
                return;
            }

			if (animate) {
				// The top offset of the selected row, in pixels, depends on the chapter sort
				// order.
				if (PrefsHelper.getInstance(getContext()).isChaptersSortOldToNew()) {
					listView.setSelectionFromTop(position, 150);
				} else {
					listView.setSelectionFromTop(position, 450);
				}

				// the position is still not visible, so try again
				if (listView.getLastVisiblePosition() < position) {
					// (retry + 1) <= 2 allows retries 1 and 2 only.
					if ((retry + 1) <= 2) {
						scrollToPositionDelayed(position, true, retry + 1, withFirst);
						return;
					}
				}

				// show listview
		    	listView.setVisibility(View.VISIBLE);
	    	}

			loadMore();
		}, 150L);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if (args != null) {
			checkUserVisible = args.getBoolean("tw.mivetra.easyreader.args.EXTRA_CHECK_USER_VISIBLE", false);
		}
		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// force finish the actionmode
		if (actionMode != null) {
			// The ActionMode is started from the activity, so it is finished here to keep it from
			// outliving the view.
			actionMode.finish();
		}
		actionMode = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// for swipe refresh
		refreshLayout = view.findViewById(R.id.refresh_layout);
		if (refreshLayout != null) {
			UiUtils.setupRefreshLayout(refreshLayout);

			refreshLayout.setOnRefreshListener(this::onRefresh);
		}

		// shared for all subclasses
		listView = view.findViewById(R.id.list);

		addFooter();

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// An empty list schedules no load.
				if (totalItemCount == 0) {
					return;
				}

				if (shouldLoadOnScroll()) {
					view.removeCallbacks(scrollRunnable);
					view.postDelayed(scrollRunnable, 100L);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (shouldLoadOnScroll()) {
					// Recorded only when load-on-scroll is on. Otherwise the runnable never sees
					// an idle state.
					ListViewFragment.this.scrollState = scrollState;

					if (ListViewFragment.this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						// Reaching idle loads at once and drops the pending debounced check.
						view.removeCallbacks(scrollRunnable);
						loadMore();
					}
				}
			}

		});

	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returns false, so the menu built in onCreateActionMode is not rebuilt.
		return false;
	}

	protected boolean onPrepareActions(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Subclasses fill the menu. A false result tells the ViewModel to leave action mode, and
		// no mode is kept.
		boolean ok = onPrepareActions(mode, menu);

		if (ok) {
			actionMode = mode;
			setRefreshEnabled(false);
		} else {
			actionMode = null;
			getViewModel().finishActionMode();
		}
		return ok;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.actionbar_menu_select_all) {
			getViewModel().selectAll();
			return true;
		} else if (itemId == R.id.actionbar_menu_inverse_select) {
			getViewModel().inverseSelection();
			return true;
		}

		return onOtherActionItemClicked(mode, item);
	}

	protected abstract boolean onOtherActionItemClicked(ActionMode mode, MenuItem item);

	@Override
	public final void onDestroyActionMode(ActionMode mode) {
		// Cleared first, so that the ViewModel change below, observed by toggleActionMode, does
		// not finish the mode again.
		actionMode = null;

		if (isDestroyed()) {
			return;
		}
		
		getViewModel().finishActionMode();

		setRefreshEnabled(true);
		onActionModeDestroyed(mode);
	}

	protected void onActionModeDestroyed(ActionMode mode) {
	}

	@Override
	public boolean getUserVisibleHint() {
		if (!checkUserVisible) {
			return true;
		}
		
		return userVisible;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		userVisible = isVisibleToUser;
	}

	@Override
	protected void observeViewModel() {
		super.observeViewModel();

		// multi chooser
		getViewModel().getActionModeOn().observe(getViewLifecycleOwner(), this::toggleActionMode);

		getViewModel().getSelectedCount().observe(getViewLifecycleOwner(), this::updateActionTitle);
	}

	private void toggleActionMode(Boolean showActionMode) {
		if (showActionMode) {
			if (actionMode == null) {
				// The actionMode field is set later in onCreateActionMode, not here.
				requireActivity().startActionMode(this);
			}
		} else {
			if (actionMode != null) {
				actionMode.finish();
			}
		}
	}

	private void updateActionTitle(Integer checkedCount) {
		if (actionMode != null) {
			// The title shows the selected count.
			actionMode.setTitle(Integer.toString(checkedCount));
		}
	}

	protected abstract void onRefresh();

	protected final void setRefreshingState(boolean refreshing) {
		if (refreshLayout == null) {
			return;
		}

		if (refreshing) {
			// Turning the spinner on is posted to the layout's queue, while turning it off takes
			// effect immediately.
			refreshLayout.post(this::showRefreshing);
		} else {
			refreshLayout.setRefreshing(false);
		}
	}

	private void showRefreshing() {
		refreshLayout.setRefreshing(true);
	}

	protected final void setRefreshEnabled(boolean enabled) {
		if (refreshLayout == null) {
			return;
		}

		refreshLayout.setEnabled(enabled);
	}

}

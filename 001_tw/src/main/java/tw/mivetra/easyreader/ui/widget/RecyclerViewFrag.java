/*
 * Base fragment for screens built around a RecyclerView with id recycler_view in the binding root.
 * onViewCreated first sets the list up, then runs the subclass's initViews, then attaches a scroll
 * listener, so initViews sees a configured list. The listener turns vertical scrolling into
 * direction reports for a host that implements OnScrolledListener. scrollDown holds which
 * direction is expected next and scrollDistance the travel in that direction, and the lifecycle
 * callbacks reset both.
 */
package tw.mivetra.easyreader.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.base.BaseFrag;
import tw.mivetra.easyreader.util.OnScrolledListener;

public abstract class RecyclerViewFrag<T extends ViewDataBinding> extends BaseFrag<T> {
	
	private OnScrolledListener scrollListener = null;
	private int scrollDistance = 0;
	private boolean scrollDown = true;
	private RecyclerView.LayoutManager layoutManager;

    private void setupRecyclerView() {
		RecyclerView view = (RecyclerView) binding.getRoot().findViewById(R.id.recycler_view);
		if (view == null)
			throw new IllegalArgumentException("Use RecyclerViewFrag but without RecyclerView:id (recycler_view)");

        // An existing layout manager's first visible position is kept and restored once the new
        // manager is installed; that existing manager must be a LinearLayoutManager, or the cast
        // fails.
        int first = 0;
        if (view.getLayoutManager() != null) {
            first = ((LinearLayoutManager)view.getLayoutManager()).findFirstVisibleItemPosition();
        }

        layoutManager = new LinearLayoutManager(getActivity());
		view.setLayoutManager(layoutManager);
		view.scrollToPosition(first);
		view.setHasFixedSize(true);
		view.addItemDecoration(new DividerItemDecoration(getContext()));
		SimpleItemAnimator anim = new DefaultItemAnimator();
		anim.setSupportsChangeAnimations(false);
		view.setItemAnimator(anim);
	}
	    
    protected abstract void initViews();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnScrolledListener) {
            scrollListener = (OnScrolledListener) context;
        }
    }
    
    private void setupScrollListener() {
        RecyclerView view = (RecyclerView) binding.getRoot().findViewById(R.id.recycler_view);
		if (view == null)
			throw new IllegalArgumentException("Use RecyclerViewFrag but without RecyclerView:id (recycler_view)");
		
        view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (scrollListener == null)
                    return;
                // Only movement in the expected direction accumulates; movement the other way is
                // ignored, not subtracted. For example, while expecting down, dy of 20 then 15
                // gives 35, which passes 30 and reports true. If the listener accepts, the state
                // flips to expecting up and the count restarts at 0; if not, every further
                // downward scroll reports again.
                if (scrollDown && dy > 0 || !scrollDown && dy < 0) {
                    scrollDistance += dy;
                }
                if (scrollDistance > 30 && scrollDown) {
                    if (scrollListener.onScrolled(true)) {
                        scrollDown = false;
                        scrollDistance = 0;
                    }
                } else if (scrollDistance < -30 && !scrollDown) {
                    if (scrollListener.onScrolled(false)) {
                        scrollDown = true;
                        scrollDistance = 0;
                    }
                }
            }
        });
    }

    @Override
    public void onDetach() {
        scrollListener = null;
        super.onDetach();
    }

	@Override
	public void onPause() {
		// Only the distance is reset; the expected direction survives the pause.
		scrollDistance = 0;
		super.onPause();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		setupRecyclerView();
		initViews();
		setupScrollListener();
	}

	@Override
	protected void onReturnedFromPause() {
		// An outstanding down report is answered with an up report before the state returns to
		// expecting down.
		if (!scrollDown && scrollListener != null) {
			scrollListener.onScrolled(false);
		}
		scrollDown = true;
		scrollDistance = 0;
	}

	@Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Becoming visible resets to expecting down without telling the listener.
            scrollDown = true;
            scrollDistance = 0;
        }
    }

	/**
	 * Acts only in the down state. Up is reported when the count is 0, or when pos1st is 0 and posLast
	 * is the last index, and the state resets only if the listener accepts.
	 */
	protected final void maybeLoadMore() {
        if (!scrollDown && scrollListener != null) {
			// layoutManager is set only in setupRecyclerView, so this needs the view to exist
			// already. For example, with 5 items, pos1st 0 and posLast 4, every row is fully
			// visible and the up report is sent.
			int count = layoutManager.getItemCount();
			int pos1st = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
			int posLast = ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition();
			if ((count - 1 == posLast && pos1st == 0) || count == 0) {
				if (scrollListener.onScrolled(false)) {
					scrollDown = true;
					scrollDistance = 0;
				}
			}
		}
    }
}

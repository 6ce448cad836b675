package tw.mivetra.easyreader.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Custom Divider decorator with support for orientation and fetching divider from the theme.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

	/**
	 * Null when the theme defines no listDivider; then no space is reserved and nothing is drawn.
	 */
	private Drawable divider;

	public DividerItemDecoration(Context context) {
		int[] attrs = { android.R.attr.listDivider };

		TypedArray a = context.obtainStyledAttributes(attrs);
		divider = a.getDrawable(0);
		a.recycle();
	}

	/**
	 * Only LinearLayoutManager is supported; any other layout manager throws.
	 */
	private int getOrientation(RecyclerView parent) {
		if (parent.getLayoutManager() instanceof LinearLayoutManager) {
			LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
			return layoutManager.getOrientation();
		} else {
			throw new IllegalStateException("DividerItemDecoration can only be used with a LinearLayoutManager.");
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);
		if (divider == null) {
			return;
		}

		// Views for which this returns a value below 1 get no divider space.
		if (parent.getChildAdapterPosition(view) < 1) {
			return;
		}

		// Space is reserved on the leading edge, matching where onDraw() draws: the top in vertical
		// lists, the left in horizontal ones.
		if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
			outRect.top = divider.getIntrinsicHeight();
		} else {
			outRect.left = divider.getIntrinsicWidth();
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		if (divider == null) {
			super.onDraw(c, parent, state);
			return;
		}

		// Initialization needed for definite assignment
		int left = 0, right = 0, top = 0, bottom = 0, size;
		int orientation = getOrientation(parent);
		int childCount = parent.getChildCount();

		if (orientation == LinearLayoutManager.VERTICAL) {
			size = divider.getIntrinsicHeight();
			left = parent.getPaddingLeft();
			right = parent.getWidth() - parent.getPaddingRight();
		} else { //horizontal
			size = divider.getIntrinsicWidth();
			top = parent.getPaddingTop();
			bottom = parent.getHeight() - parent.getPaddingBottom();
		}

		// Starts at child 1 so nothing is drawn before the first visible child. Each divider ends
		// at the child's outer margin edge, e.g. top 200, topMargin 8, height 2 gives 190 to 192.
		for (int i = 1; i < childCount; i++) {
			View child = parent.getChildAt(i);
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

			if (orientation == LinearLayoutManager.VERTICAL) {
				bottom = child.getTop() - params.topMargin;
				top = bottom - size;
			} else { //horizontal
				right = child.getLeft() - params.leftMargin;
				left = right - size;
			}
			divider.setBounds(left, top, right, bottom);
			divider.draw(c);
		}
	}

}

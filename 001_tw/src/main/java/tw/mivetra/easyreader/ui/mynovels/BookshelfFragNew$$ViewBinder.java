/*
 * Binds the fragment's sort-order label to the sort_order_info view after the parent binder has
 * bound its own views, and clears that reference on unbind so the label is not kept after
 * teardown.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.RecyclerViewFragment$$ViewBinder;

public class BookshelfFragNew$$ViewBinder<T extends BookshelfFragNew> extends RecyclerViewFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);
    target.mSortOrderTv = finder.castView((View) finder.findRequiredView(source, R.id.sort_order_info, "field 'mSortOrderTv'"), R.id.sort_order_info, "field 'mSortOrderTv'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);
    target.mSortOrderTv = null;
  }
}

/*
 * Binds the sort_order_info view into FavsFragNew.mSortOrderTv after the parent
 * RecyclerViewFragment binder has bound its own views, and in unbind nulls that field after the
 * parent's unbind.
 */
package tw.mivetra.easyreader.ui.favs;

import android.view.View;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class FavsFragNew$$ViewBinder<T extends tw.mivetra.easyreader.ui.favs.FavsFragNew> extends tw.mivetra.easyreader.ui.RecyclerViewFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.sort_order_info, "field 'mSortOrderTv'");
    target.mSortOrderTv = finder.castView(view, R.id.sort_order_info, "field 'mSortOrderTv'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.mSortOrderTv = null;
  }
}

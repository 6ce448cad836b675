/*
 * Binds the sort label in FavsFrag's layout after the parent binder's views and clears it on
 * unbind; the label is required, so ButterKnife's finder fails when R.id.label_sort is absent.
 */
package tw.mivetra.easyreader.ui;

import android.view.View;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class FavsFrag$$ViewBinder<T extends FavsFrag> extends ListViewFragment$$ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.label_sort, "field 'mSortLabel'");
    target.mSortLabel = finder.castView(view, R.id.label_sort, "field 'mSortLabel'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.mSortLabel = null;
  }
}

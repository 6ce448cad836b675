/*
 * Binds the optional refresh_layout view to mSwipeRefreshLayout when a RefreshFragmentNew is
 * bound, and clears the field on unbind. The lookup passes null, so a layout without that view
 * leaves the field null.
 */
package tw.mivetra.easyreader.ui;

import android.view.View;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class RefreshFragmentNew$$ViewBinder<T extends RefreshFragmentNew> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.refresh_layout, null);
    target.mSwipeRefreshLayout = finder.castView(view, R.id.refresh_layout, "field 'mSwipeRefreshLayout'");
  }

  @Override
  public void unbind(T target) {
    target.mSwipeRefreshLayout = null;
  }
}

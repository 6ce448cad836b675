/*
 * Binds the category row holder's title: bind looks up the required view with id R.id.title, casts
 * it and stores it in the holder's title field, and unbind clears that field again.
 */
package tw.mivetra.easyreader.ui;

import android.view.View;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class NovelCategoryFrag$MyViewHolder$$ViewBinder<T extends NovelCategoryFrag.MyViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
  }

  @Override
  public void unbind(T target) {
    target.title = null;
  }
}

/*
 * Connects the category row's views to a FavsFragNew.FavCatViewHolder: bind finds each of the four
 * required views by id in source and casts cover and title to their field types. unbind sets the
 * same four fields back to null.
 */
package tw.mivetra.easyreader.ui;

import android.view.View;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class FavsFragNew$FavCatViewHolder$$ViewBinder<T extends FavsFragNew.FavCatViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.cover, "field 'cover'");
    target.cover = finder.castView(view, R.id.cover, "field 'cover'");
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    // update and more are plain View fields, so the found view is stored without castView.
    view = finder.findRequiredView(source, R.id.icon_update, "field 'update'");
    target.update = view;
    view = finder.findRequiredView(source, R.id.more_options, "field 'more'");
    target.more = view;
  }

  @Override public void unbind(T target) {
    target.cover = null;
    target.title = null;
    target.update = null;
    target.more = null;
  }
}

/*
 * Fills the title, update icon and more-options fields of a category header holder from its item
 * view and nulls all three in unbind. findRequiredView makes each id mandatory, and only title is
 * cast; update and more stay plain Views.
 */
package tw.mivetra.easyreader.ui.favs;

import android.view.View;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class FavsFragNew$FavCatViewHolder$$ViewBinder<T extends tw.mivetra.easyreader.ui.favs.FavsFragNew.FavCatViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.icon_update, "field 'update'");
    target.update = view;
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.more_options, "field 'more'");
    target.more = view;
  }

  @Override public void unbind(T target) {
    target.update = null;
    target.title = null;
    target.more = null;
  }
}

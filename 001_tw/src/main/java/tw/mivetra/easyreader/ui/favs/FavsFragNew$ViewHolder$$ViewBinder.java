/*
 * Looks up the eleven views of a favorite row by resource id, stores them in the holder's fields,
 * and unbind clears the same fields. findRequiredView makes every id mandatory in the row layout,
 * so a layout lacking one fails when a holder is bound. castView converts the text and image views
 * to the field types, while the status icons and the more-options button stay plain Views.
 */
package tw.mivetra.easyreader.ui.favs;

import android.view.View;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class FavsFragNew$ViewHolder$$ViewBinder<T extends tw.mivetra.easyreader.ui.favs.FavsFragNew.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.sitename, "field 'site'");
    target.site = finder.castView(view, R.id.sitename, "field 'site'");
    view = finder.findRequiredView(source, R.id.lastchapter, "field 'lastchapter'");
    target.lastchapter = finder.castView(view, R.id.lastchapter, "field 'lastchapter'");
    view = finder.findRequiredView(source, R.id.tag, "field 'tag'");
    target.tag = finder.castView(view, R.id.tag, "field 'tag'");
    view = finder.findRequiredView(source, R.id.icon_subscribe, "field 'subscribed'");
    target.subscribed = view;
    view = finder.findRequiredView(source, R.id.icon_read, "field 'readdone'");
    target.readdone = view;
    view = finder.findRequiredView(source, R.id.subtitle1, "field 'subtitle1'");
    target.subtitle1 = finder.castView(view, R.id.subtitle1, "field 'subtitle1'");
    view = finder.findRequiredView(source, R.id.author, "field 'author'");
    target.author = finder.castView(view, R.id.author, "field 'author'");
    // cover has to be an ImageView in the row layout, because the holder's constructor gives it a
    // click listener that toggles the row's selection.
    view = finder.findRequiredView(source, R.id.cover, "field 'cover'");
    target.cover = finder.castView(view, R.id.cover, "field 'cover'");
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.icon_update, "field 'update'");
    target.update = view;
    view = finder.findRequiredView(source, R.id.more_options, "field 'more'");
    target.more = view;
  }

  @Override public void unbind(T target) {
    target.site = null;
    target.lastchapter = null;
    target.tag = null;
    target.subscribed = null;
    target.readdone = null;
    target.subtitle1 = null;
    target.author = null;
    target.cover = null;
    target.title = null;
    target.update = null;
    target.more = null;
  }
}

/*
 * Fills a list row's ViewHolder with its views and clears every field on unbind. Six views are
 * looked up as optional, so a layout without them leaves those fields null. Cover, title, update
 * icon and more button are required. Favorite rows and category rows share this holder, and the
 * category branch of getView touches only those four required views.
 */
package tw.mivetra.easyreader.ui;

import android.view.View;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class FavsFrag$ViewHolder$$ViewBinder<T extends FavsFrag.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.sitename, null);
    target.site = finder.castView(view, R.id.sitename, "field 'site'");
    view = finder.findOptionalView(source, R.id.lastchapter, null);
    target.lastchapter = finder.castView(view, R.id.lastchapter, "field 'lastchapter'");
    view = finder.findOptionalView(source, R.id.tag, null);
    target.tag = finder.castView(view, R.id.tag, "field 'tag'");
    view = finder.findOptionalView(source, R.id.icon_subscribe, null);
    target.subscribed = view;
    view = finder.findOptionalView(source, R.id.icon_read, null);
    target.readdone = view;
    view = finder.findOptionalView(source, R.id.subtitle1, null);
    target.subtitle1 = finder.castView(view, R.id.subtitle1, "field 'subtitle1'");
    // From here on a missing view makes findRequiredView fail instead of leaving the field null,
    // because getView uses these views on every row type.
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
    target.cover = null;
    target.title = null;
    target.update = null;
    target.more = null;
  }
}

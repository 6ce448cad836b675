/*
 * Wires the cover row's twelve views into a NovelRecyclerViewHolder. bind fetches each one as a
 * required view, so a layout missing any of these ids fails when it is bound, not later when the
 * field is used. unbind nulls exactly the fields that bind set.
 */
package tw.mivetra.easyreader.ui.widget;

import android.view.View;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class NovelRecyclerAdapter$NovelRecyclerViewHolder$$ViewBinder<T extends tw.mivetra.easyreader.ui.widget.NovelRecyclerAdapter.NovelRecyclerViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The four status icons and the more button are kept as plain View fields, so no cast is done
    // for them.
    view = finder.findRequiredView(source, R.id.icon_update, "field 'update'");
    target.update = view;
    view = finder.findRequiredView(source, R.id.icon_read, "field 'readdone'");
    target.readdone = view;
    view = finder.findRequiredView(source, R.id.icon_subscribe, "field 'subscribed'");
    target.subscribed = view;
    view = finder.findRequiredView(source, R.id.icon_fav, "field 'fav'");
    target.fav = view;
    // castView converts the found view to the field's declared type, ImageView for the cover and
    // TextView for the text fields, and uses the id and field description to report a mismatch.
    view = finder.findRequiredView(source, R.id.cover, "field 'cover'");
    target.cover = finder.castView(view, R.id.cover, "field 'cover'");
    view = finder.findRequiredView(source, R.id.subtitle2, "field 'subtitle2'");
    target.subtitle2 = finder.castView(view, R.id.subtitle2, "field 'subtitle2'");
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.subtitle1, "field 'subtitle1'");
    target.subtitle1 = finder.castView(view, R.id.subtitle1, "field 'subtitle1'");
    view = finder.findRequiredView(source, R.id.timestamp, "field 'timestamp'");
    target.timestamp = finder.castView(view, R.id.timestamp, "field 'timestamp'");
    view = finder.findRequiredView(source, R.id.category, "field 'category'");
    target.category = finder.castView(view, R.id.category, "field 'category'");
    view = finder.findRequiredView(source, R.id.tag, "field 'tag'");
    target.tag = finder.castView(view, R.id.tag, "field 'tag'");
    view = finder.findRequiredView(source, R.id.more_options, "field 'more'");
    target.more = view;
  }

  @Override
  public void unbind(T target) {
    // Nulling the fields lets the holder let go of its views once unbound.
    target.update = null;
    target.readdone = null;
    target.subscribed = null;
    target.fav = null;
    target.cover = null;
    target.subtitle2 = null;
    target.title = null;
    target.subtitle1 = null;
    target.timestamp = null;
    target.category = null;
    target.tag = null;
    target.more = null;
  }
}

/*
 * Binds the recent-reading list item views to the fields of a RecentReadingsFrag.MyViewHolder, and
 * releases them again. bind looks up each view by resource id through the ButterKnife Finder and
 * stores it in the matching holder field. Seven views are cast to the field's declared ImageView
 * or TextView type, and the five icon and options views are stored as plain View. unbind sets all
 * twelve fields back to null. The holder's constructor uses these fields right after its super
 * call, so they must already be bound by then.
 */
package tw.mivetra.easyreader.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

@SuppressWarnings("ALL")
public class RecentReadingsFrag$MyViewHolder$$ViewBinder<T extends tw.mivetra.easyreader.ui.RecentReadingsFrag.MyViewHolder> implements butterknife.ButterKnife.ViewBinder<T> {
  /**
   * Each lookup is a required one, and the quoted description names the target field, so the
   * Finder's error for an absent view points at that field.
   */
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.cover, "field 'cover'");
    target.cover = finder.castView(view, R.id.cover, "field 'cover'");
    // The field name does not follow the id here: the view with id sitename goes into the field
    // site.
    view = finder.findRequiredView(source, R.id.sitename, "field 'site'");
    target.site = finder.castView(view, R.id.sitename, "field 'site'");
    view = finder.findRequiredView(source, R.id.timestamp, "field 'timestamp'");
    target.timestamp = finder.castView(view, R.id.timestamp, "field 'timestamp'");
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.lastchapter, "field 'lastchapter'");
    target.lastchapter = finder.castView(view, R.id.lastchapter, "field 'lastchapter'");
    view = finder.findRequiredView(source, R.id.tag, "field 'tag'");
    target.tag = finder.castView(view, R.id.tag, "field 'tag'");
    view = finder.findRequiredView(source, R.id.author, "field 'author'");
    target.author = finder.castView(view, R.id.author, "field 'author'");
    // The icon views and the options view are only handled as plain View, so they are stored
    // without a cast.
    view = finder.findRequiredView(source, R.id.icon_update, "field 'update'");
    target.update = view;
    view = finder.findRequiredView(source, R.id.icon_read, "field 'readdone'");
    target.readdone = view;
    view = finder.findRequiredView(source, R.id.icon_subscribe, "field 'subscribed'");
    target.subscribed = view;
    view = finder.findRequiredView(source, R.id.icon_fav, "field 'fav'");
    target.fav = view;
    view = finder.findRequiredView(source, R.id.more_options, "field 'more'");
    target.more = view;
  }

  /**
   * Clears every field set in bind, so the holder stops referring to views from the layout it was
   * bound to.
   */
  @Override public void unbind(T target) {
    target.cover = null;
    target.site = null;
    target.timestamp = null;
    target.title = null;
    target.lastchapter = null;
    target.tag = null;
    target.author = null;
    target.update = null;
    target.readdone = null;
    target.subscribed = null;
    target.fav = null;
    target.more = null;
  }
}

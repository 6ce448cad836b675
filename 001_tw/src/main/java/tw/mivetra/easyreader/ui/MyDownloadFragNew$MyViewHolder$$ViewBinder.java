/*
 * Binds and unbinds the five view fields of a download-list row holder. bind looks up each id in
 * source and casts it onto the matching field of target, and unbind sets the same five fields back
 * to null.
 */
package tw.mivetra.easyreader.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class MyDownloadFragNew$MyViewHolder$$ViewBinder<T extends MyDownloadFragNew.MyViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.cover, "field 'cover'");
    target.cover = finder.castView(view, R.id.cover, "field 'cover'");
    view = finder.findRequiredView(source, R.id.sitename, "field 'sitename'");
    target.sitename = finder.castView(view, R.id.sitename, "field 'sitename'");
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    // The subtitle field is bound to the subtitle1 id, while the description string names the
    // field rather than the id.
    view = finder.findRequiredView(source, R.id.subtitle1, "field 'subtitle'");
    target.subtitle = finder.castView(view, R.id.subtitle1, "field 'subtitle'");
    view = finder.findRequiredView(source, R.id.more_options, "field 'more'");
    // more is a plain View, so it is assigned without the cast step used for the other fields.
    target.more = view;
  }

  @Override
  public void unbind(T target) {
    target.cover = null;
    target.sitename = null;
    target.title = null;
    target.subtitle = null;
    target.more = null;
  }
}

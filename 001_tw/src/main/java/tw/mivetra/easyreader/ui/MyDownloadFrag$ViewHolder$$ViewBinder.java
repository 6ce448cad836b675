/*
 * Looks up the five views of a download row by resource id and stores them in the holder's fields.
 * findRequiredView reports the named field when a view is absent. unbind nulls every field so the
 * holder no longer references the row.
 */
package tw.mivetra.easyreader.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class MyDownloadFrag$ViewHolder$$ViewBinder<T extends MyDownloadFrag.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.cover, "field 'cover'");
    target.cover = finder.castView(view, R.id.cover, "field 'cover'");
    view = finder.findRequiredView(source, R.id.sitename, "field 'sitename'");
    target.sitename = finder.castView(view, R.id.sitename, "field 'sitename'");
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.subtitle1, "field 'subtitle'");
    target.subtitle = finder.castView(view, R.id.subtitle1, "field 'subtitle'");
    // The more-options view is kept as a plain View, so it skips the cast the other four fields
    // get.
    view = finder.findRequiredView(source, R.id.more_options, "field 'more'");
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

/*
 * Connects the five views of a download-queue row to the fields of DLQueueFragNew.ViewHolder, and
 * clears them again. bind looks up each view by resource id with a required lookup, so a missing
 * view is reported with the field description given. It casts the three text views to TextView.
 * unbind sets every field back to null.
 */
package tw.mivetra.easyreader.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class DLQueueFragNew$ViewHolder$$ViewBinder<T extends DLQueueFragNew.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    target.sitename = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.sitename, "field 'sitename'"), R.id.sitename, "field 'sitename'");
    target.title = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.title, "field 'title'"), R.id.title, "field 'title'");
    // Here the resource id and the field name differ: the msg view fills the content field.
    target.content = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.msg, "field 'content'"), R.id.msg, "field 'content'");
    target.progress = (View) finder.findRequiredView(source, R.id.progress, "field 'progress'");
    target.more = (View) finder.findRequiredView(source, R.id.more_options, "field 'more'");
  }

  @Override
  public void unbind(T target) {
    target.sitename = null;
    target.title = null;
    target.content = null;
    target.progress = null;
    target.more = null;
  }
}

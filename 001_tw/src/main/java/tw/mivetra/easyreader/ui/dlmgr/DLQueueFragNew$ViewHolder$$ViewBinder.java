/*
 * Generated ButterKnife binder for the download queue row holder: bind looks up each required view
 * in source by resource ID, casts the three text views, and stores each view in the target's
 * field, while unbind sets all five fields back to null.
 */
package tw.mivetra.easyreader.ui.dlmgr;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class DLQueueFragNew$ViewHolder$$ViewBinder<T extends DLQueueFragNew.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.sitename, "field 'sitename'");
    target.sitename = finder.castView(view, R.id.sitename, "field 'sitename'");
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    // The msg view fills the holder's content field, which is why the description names content.
    view = finder.findRequiredView(source, R.id.msg, "field 'content'");
    target.content = finder.castView(view, R.id.msg, "field 'content'");
    view = finder.findRequiredView(source, R.id.progress, "field 'progress'");
    target.progress = view;
    view = finder.findRequiredView(source, R.id.more_options, "field 'more'");
    target.more = view;
  }

  @Override public void unbind(T target) {
    target.sitename = null;
    target.title = null;
    target.content = null;
    target.progress = null;
    target.more = null;
  }
}

/*
 * Copies the five views of an inflated download-queue row into a DLQueueFrag.ViewHolder, and
 * unbind nulls the same five fields again. findRequiredView fails the bind as soon as any of the
 * ids is missing from the row.
 */
package tw.mivetra.easyreader.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

// Generated code from Butter Knife. Do not modify!
public class DLQueueFrag$ViewHolder$$ViewBinder<T extends tw.mivetra.easyreader.ui.DLQueueFrag.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
	View view;
	view = finder.findRequiredView(source, R.id.sitename, "field 'sitename'");
	target.sitename = finder.castView(view, R.id.sitename, "field 'sitename'");
	view = finder.findRequiredView(source, R.id.title, "field 'title'");
	target.title = finder.castView(view, R.id.title, "field 'title'");
	// The msg view id feeds the field named content, so changing R.id.msg in the layout changes
	// where the row's status text is written.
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

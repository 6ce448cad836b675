/*
 * Wires the author/group row's views into an AuthorViewHolder. bind looks up each required view by
 * id and casts the two text views to the target's field types. unbind clears the same three
 * fields, so the holder drops its view references.
 */
package tw.mivetra.easyreader.ui.widget;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class NovelRecyclerAdapter$AuthorViewHolder$$ViewBinder<T extends tw.mivetra.easyreader.ui.widget.NovelRecyclerAdapter.AuthorViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.subtitle, "field 'subtitle'");
    target.subtitle = finder.castView(view, R.id.subtitle, "field 'subtitle'");
    // The more button is stored as a plain View, with no cast.
    view = finder.findRequiredView(source, R.id.more_options, "field 'more'");
    target.more = view;
  }

  @Override
  public void unbind(T target) {
    target.title = null;
    target.subtitle = null;
    target.more = null;
  }
}

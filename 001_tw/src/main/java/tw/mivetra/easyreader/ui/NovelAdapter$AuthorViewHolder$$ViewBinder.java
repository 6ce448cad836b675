/*
 * Binds the title text view of an author row: bind looks up the required R.id.title view under
 * source and stores it cast into target.title, and unbind sets that field back to null.
 */
package tw.mivetra.easyreader.ui;

import android.view.View;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class NovelAdapter$AuthorViewHolder$$ViewBinder<T extends NovelAdapter.AuthorViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
  }

  @Override public void unbind(T target) {
    target.title = null;
  }
}

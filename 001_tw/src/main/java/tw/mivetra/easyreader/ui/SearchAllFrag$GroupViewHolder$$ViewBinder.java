/*
 * Binds a result group row's title and subtitle text views, found by ids title and subtitle, onto
 * a SearchAllFrag.GroupViewHolder; the holder's constructor calls ButterKnife.bind, which reaches
 * this binder.
 */
package tw.mivetra.easyreader.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class SearchAllFrag$GroupViewHolder$$ViewBinder<T extends tw.mivetra.easyreader.ui.SearchAllFrag.GroupViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Field 'title'
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = (TextView) finder.castView(view, R.id.title, "field 'title'");

    // Field 'subtitle'
    view = finder.findRequiredView(source, R.id.subtitle, "field 'subtitle'");
    target.subtitle = (TextView) finder.castView(view, R.id.subtitle, "field 'subtitle'");
  }

  /**
   * Only the two fields are cleared; the views themselves are left untouched.
   */
  @Override public void unbind(T target) {
    target.title = null;
    target.subtitle = null;
  }
}

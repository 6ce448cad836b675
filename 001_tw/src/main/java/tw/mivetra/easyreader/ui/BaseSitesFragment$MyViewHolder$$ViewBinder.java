/*
 * ButterKnife binder for BaseSitesFragment.MyViewHolder: bind() looks up the three required views
 * in the item layout and assigns them to the holder's fields, and unbind() clears them.
 */
package tw.mivetra.easyreader.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class BaseSitesFragment$MyViewHolder$$ViewBinder<T extends BaseSitesFragment.MyViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // fav is declared as a plain View, so no cast is needed; title and url are cast to TextView.
    view = finder.findRequiredView(source, R.id.icon_fav, "field 'fav'");
    target.fav = view;
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.site_url, "field 'url'");
    target.url = finder.castView(view, R.id.site_url, "field 'url'");
  }

  /**
   * Nulls the fields so the holder no longer references the inflated views.
   */
  @Override public void unbind(T target) {
    target.fav = null;
    target.title = null;
    target.url = null;
  }
}

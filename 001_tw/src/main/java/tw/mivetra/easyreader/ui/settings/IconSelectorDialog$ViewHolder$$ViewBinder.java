/*
 * Binds the two views of one icon row into an IconSelectorDialog.ViewHolder. bind looks up each
 * required id in source and stores the cast view in the matching field, and unbind sets both
 * fields back to null.
 */
package tw.mivetra.easyreader.ui.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class IconSelectorDialog$ViewHolder$$ViewBinder<T extends IconSelectorDialog.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_item_icon, "field 'icon'");
    target.icon = finder.castView(view, R.id.list_item_icon, "field 'icon'");
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
  }

  @Override public void unbind(T target) {
    target.icon = null;
    target.title = null;
  }
}

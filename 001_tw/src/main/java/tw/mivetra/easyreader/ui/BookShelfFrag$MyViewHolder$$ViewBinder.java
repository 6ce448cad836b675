/*
 * Looks up the folder icon, title and read-progress views by id in a row view and assigns them to
 * the holder. Each lookup fails with the field name in its message if the id is missing.
 */
package tw.mivetra.easyreader.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

/**
 * Binds the views of {@link BookShelfFrag.MyViewHolder}.
 */
public class BookShelfFrag$MyViewHolder$$ViewBinder<T extends BookShelfFrag.MyViewHolder>
    implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.icon_folder, "field 'folder'");
    target.folder = finder.castView(view, R.id.icon_folder, "field 'folder'");
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.read_progress, "field 'progress'");
    target.progress = finder.castView(view, R.id.read_progress, "field 'progress'");
  }

  /**
   * Nulls all three fields so the holder keeps no view references after unbinding.
   */
  @Override public void unbind(final T target) {
    target.folder = null;
    target.title = null;
    target.progress = null;
  }
}

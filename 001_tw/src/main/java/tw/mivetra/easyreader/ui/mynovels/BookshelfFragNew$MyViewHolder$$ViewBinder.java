/*
 * Looks up the four views of one bookshelf row (folder icon, subtitle, title and read progress)
 * inside the row's view and assigns them to the holder's fields, then sets them back to null on
 * unbind.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class BookshelfFragNew$MyViewHolder$$ViewBinder<T extends BookshelfFragNew.MyViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // Each lookup is required, so a row layout missing any of these ids fails at bind time with a
    // message naming the field, instead of leaving the field null.
    target.folder = finder.castView((View) finder.findRequiredView(source, R.id.icon_folder, "field 'folder'"), R.id.icon_folder, "field 'folder'");
    target.subtitle = finder.castView((View) finder.findRequiredView(source, R.id.subtitle, "field 'subtitle'"), R.id.subtitle, "field 'subtitle'");
    target.title = finder.castView((View) finder.findRequiredView(source, R.id.title, "field 'title'"), R.id.title, "field 'title'");
    target.progress = finder.castView((View) finder.findRequiredView(source, R.id.read_progress, "field 'progress'"), R.id.read_progress, "field 'progress'");
  }

  @Override public void unbind(T target) {
    target.folder = null;
    target.subtitle = null;
    target.title = null;
    target.progress = null;
  }
}

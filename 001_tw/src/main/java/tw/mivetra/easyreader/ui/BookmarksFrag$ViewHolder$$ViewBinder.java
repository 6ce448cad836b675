/*
 * Binds the three text views of a bookmark row's holder and releases them: bind looks up each
 * required view by id in the source and casts it into the matching holder field, and unbind sets
 * the same three fields to null.
 */
package tw.mivetra.easyreader.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

/**
 * 書籤
 */
public class BookmarksFrag$ViewHolder$$ViewBinder<T extends BookmarksFrag.ViewHolder> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The last argument names the holder field, so a missing view can be reported against that
        // field.
        view = finder.findRequiredView(source, R.id.title, "field 'title'");
        target.title = finder.castView(view, R.id.title, "field 'title'");
        view = finder.findRequiredView(source, R.id.read_progress, "field 'progress'");
        target.progress = finder.castView(view, R.id.read_progress, "field 'progress'");
        view = finder.findRequiredView(source, R.id.description, "field 'descr'");
        target.descr = finder.castView(view, R.id.description, "field 'descr'");
    }

    @Override
    public void unbind(T target) {
        target.title = null;
        target.progress = null;
        target.descr = null;
    }
}

/*
 * Binds the five views of the chapter row holder by id. findRequiredView fails when any of them is
 * absent, and only title is cast to its field type. unbind nulls all five so the holder no longer
 * holds the row's views.
 */
package tw.mivetra.easyreader.ui;

import android.view.View;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class ChaptersAdapter$ViewHolder$$ViewBinder<T extends ChaptersAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.checked, "field 'checked'");
        target.checked = view;
        view = finder.findRequiredView(source, R.id.title, "field 'title'");
        target.title = finder.castView(view, R.id.title, "field 'title'");
        view = finder.findRequiredView(source, R.id.cached, "field 'cached'");
        target.cached = view;
        view = finder.findRequiredView(source, R.id.readed, "field 'readed'");
        target.readed = view;
        // The more field is bound from R.id.more_options.
        view = finder.findRequiredView(source, R.id.more_options, "field 'more'");
        target.more = view;
    }

    @Override
    public void unbind(T target) {
        target.checked = null;
        target.title = null;
        target.cached = null;
        target.readed = null;
        target.more = null;
    }
}

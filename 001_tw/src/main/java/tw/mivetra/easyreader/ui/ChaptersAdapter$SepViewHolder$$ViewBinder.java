/*
 * Binds the separator holder's title TextView from R.id.title; findRequiredView fails when the
 * view is absent, and unbind clears the field so the holder drops the view.
 */
package tw.mivetra.easyreader.ui;

import android.view.View;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class ChaptersAdapter$SepViewHolder$$ViewBinder<T extends ChaptersAdapter.SepViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.title, "field 'title'");
        target.title = finder.castView(view, R.id.title, "field 'title'");
    }

    @Override
    public void unbind(T target) {
        target.title = null;
    }
}

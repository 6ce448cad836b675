/*
 * Attaches the three views of a category header row to a FavCatViewHolder, and unbind nulls the
 * same three fields. Each id is looked up as a required view. Only the title is cast, because
 * update and more are declared as plain View.
 */
package tw.mivetra.easyreader.ui.favs;

import android.view.View;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class FavsFrag$FavCatViewHolder$$ViewBinder<T extends FavsFrag.FavCatViewHolder>
        implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {

        View view;
        view = finder.findRequiredView(source, R.id.icon_update, "field 'update'");
        target.update = view;
        view = finder.findRequiredView(source, R.id.title, "field 'title'");
        target.title = finder.castView(view, R.id.title, "field 'title'");
        view = finder.findRequiredView(source, R.id.more_options, "field 'more'");
        target.more = view;
    }

    @Override
    public void unbind(T target) {

        target.update = null;
        target.title = null;
        target.more = null;
    }
}

/*
 * Binds the holder's view field to the R.id.title view found in source, cast to the field's type,
 * and unbind sets that field back to null.
 */
package tw.mivetra.easyreader.ui.sites;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class CategoriesAdapter$MyViewHolder$$ViewBinder<T extends CategoriesAdapter.MyViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.title, "field 'view'");
        target.view = finder.castView(view, R.id.title, "field 'view'");
    }

    @Override
    public void unbind(T target) {
        target.view = null;
    }
}

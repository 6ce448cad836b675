/*
 * Connects the sort-order label of a FavsFrag to its field. bind first lets the parent binder
 * attach the list views, then looks up R.id.sort_order_info as a required view and stores it in
 * mSortOrderTv. unbind reverses this, clearing the field after the parent's fields.
 */
package tw.mivetra.easyreader.ui.favs;

import android.view.View;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.RecyclerViewFragment$$ViewBinder;

public class FavsFrag$$ViewBinder<T extends FavsFrag> extends RecyclerViewFragment$$ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        super.bind(finder, target, source);

        View view;
        view = finder.findRequiredView(source, R.id.sort_order_info, "field 'mSortOrderTv'");
        target.mSortOrderTv = finder.castView(view, R.id.sort_order_info, "field 'mSortOrderTv'");
    }

    @Override
    public void unbind(T target) {
        super.unbind(target);

        target.mSortOrderTv = null;
    }
}

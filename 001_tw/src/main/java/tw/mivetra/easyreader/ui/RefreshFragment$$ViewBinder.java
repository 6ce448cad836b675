/*
 * Binds RefreshFragment's swipe-refresh field to the refresh_layout view and clears it again on
 * unbind.
 */
package tw.mivetra.easyreader.ui;

import android.view.View;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class RefreshFragment$$ViewBinder<T extends RefreshFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Lookup is optional, so a layout without refresh_layout leaves the field null, which is
        // why RefreshFragment null-checks it in each helper.
        view = finder.findOptionalView(source, R.id.refresh_layout, null);
        target.mSwipeRefreshLayout = finder.castView(view, R.id.refresh_layout, "field 'mSwipeRefreshLayout'");

    }

    @Override
    public void unbind(T target) {
        target.mSwipeRefreshLayout = null;
    }

}

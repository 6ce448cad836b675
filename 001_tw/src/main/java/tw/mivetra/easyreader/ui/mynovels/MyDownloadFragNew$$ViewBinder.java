/*
 * Binds the sort-order TextView of a MyDownloadFragNew into its mSortOrderTv field once the
 * superclass binder has bound the inherited views. On unbind it clears that field after the
 * superclass unbind has run.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.RecyclerViewFragment$$ViewBinder;

public class MyDownloadFragNew$$ViewBinder<T extends MyDownloadFragNew> extends RecyclerViewFragment$$ViewBinder<T> {

    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        super.bind(finder, target, source);

        View view;
        view = finder.findRequiredView(source, R.id.sort_order_info, "field 'mSortOrderTv'");
        target.mSortOrderTv = (TextView) finder.castView(view, R.id.sort_order_info, "field 'mSortOrderTv'");
    }

    @Override public void unbind(T target) {
        super.unbind(target);

        target.mSortOrderTv = null;
    }
}

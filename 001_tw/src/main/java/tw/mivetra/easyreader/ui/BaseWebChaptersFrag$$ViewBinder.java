/*
 * ButterKnife view binder that runs the parent binder first, then looks up the required R.id.title
 * view and stores it in mTitle; unbind lets the parent clear its views, then sets mTitle to null.
 */
package tw.mivetra.easyreader.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.novel.BaseChaptersFrag$$ViewBinder;

public class BaseWebChaptersFrag$$ViewBinder<T extends BaseWebChaptersFrag> extends BaseChaptersFrag$$ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        super.bind(finder, target, source);

        View view;
        view = finder.findRequiredView(source, R.id.title, "field 'mTitle'");
        target.mTitle = finder.castView(view, R.id.title, "field 'mTitle'");
    }

    @Override public void unbind(T target) {
        super.unbind(target);

        target.mTitle = null;
    }
}

/*
 * Binds RestoreActivity's message text, restore button and menu button, and routes both button
 * clicks to the activity's single onClick. On unbind it clears the three fields after the
 * BaseActivity part.
 */
package tw.mivetra.easyreader.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tw.mivetra.easyreader.R;

public class RestoreActivity$$ViewBinder<T extends RestoreActivity> extends BaseActivity$$ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // Inherited bindings run first, so base fields are set before these.
        super.bind(finder, target, source);

        View view;
        // Each of these views is required: a layout missing the id makes binding throw instead of
        // leaving the field null.
        view = finder.findRequiredView(source, R.id.msg, "field 'mMsg'");
        target.mMsg = finder.castView(view, R.id.msg, "field 'mMsg'");

        view = finder.findRequiredView(source, R.id.button, "field 'mBtn' and method 'onClick'");
        target.mBtn = view;
        // The debouncing listener ignores rapid repeat clicks, so a quick double tap calls onClick
        // once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });

        view = finder.findRequiredView(source, R.id.btn_menu, "field 'mBtnMenu' and method 'onClick'");
        target.mBtnMenu = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });

    }

    @Override public void unbind(T target) {
        super.unbind(target);
        target.mMsg = null;
        target.mBtn = null;
        target.mBtnMenu = null;
    }

}

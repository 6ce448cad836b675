/*
 * Connects the update screen's changelog text view and update button to the activity's fields
 * after the base binder has bound its own views. On unbind it clears both fields, so the activity
 * stops holding the views.
 */
package tw.mivetra.easyreader;

import android.view.View;

import butterknife.ButterKnife;

public class AppUpdateActivity$$ViewBinder<T extends tw.mivetra.easyreader.AppUpdateActivity> extends tw.mivetra.easyreader.ui.BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // findRequiredView fails at bind time, naming the field, if the layout lacks the id, so a
    // missing view is reported here instead of as a later null field.
    view = finder.findRequiredView(source, R.id.changelog, "field 'mTv'");
    target.mTv = finder.castView(view, R.id.changelog, "field 'mTv'");
    view = finder.findRequiredView(source, R.id.btn_update, "field 'mBtnUpdate'");
    target.mBtnUpdate = finder.castView(view, R.id.btn_update, "field 'mBtnUpdate'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.mTv = null;
    target.mBtnUpdate = null;
  }
}

/*
 * Binds the web-novel parse screen's progress view, action panel, text field and two buttons into
 * the activity's fields, after the base binder has bound its own views, and clears those fields
 * again on unbind.
 */
package tw.mivetra.easyreader.ui.novel;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.BaseActivity$$ViewBinder;

public class WebNovelParseActivity$$ViewBinder<T extends WebNovelParseActivity> extends BaseActivity$$ViewBinder<T> {

	@Override
	public void bind(ButterKnife.Finder finder, T target, Object source) {
		super.bind(finder, target, source);
		// The quoted field name is only the label the finder uses when it reports a missing view;
		// the cast to View never fails.
		target.mView = (View) finder.findRequiredView(source, R.id.progress, "field 'mView'");
		target.mActionView = (View) finder.findRequiredView(source, R.id.action_panel, "field 'mActionView'");
		// castView checks that the found view is really an EditText before the assignment, so a
		// layout with the wrong widget type fails here at bind time.
		target.mEditText = (EditText) finder.castView(
				(View) finder.findRequiredView(source, R.id.edit_text, "field 'mEditText'"), R.id.edit_text, "field 'mEditText'");
		target.mBtn = (Button) finder.castView(
				(View) finder.findRequiredView(source, R.id.button, "field 'mBtn'"), R.id.button, "field 'mBtn'");
		target.mBtnWeb = (Button) finder.castView(
				(View) finder.findRequiredView(source, R.id.button_web, "field 'mBtnWeb'"), R.id.button_web, "field 'mBtnWeb'");
	}

	@Override
	public void unbind(T target) {
		super.unbind(target);
		// The base class is unbound first, then each field bound above is set to null so the
		// activity no longer holds the views.
		target.mView = null;
		target.mActionView = null;
		target.mEditText = null;
		target.mBtn = null;
		target.mBtnWeb = null;
	}
}

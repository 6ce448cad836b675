/*
 * Assigns LoginFrag's seven @Bind fields from the login layout by id through ButterKnife, and
 * nulls them on unbind. findRequiredView fails when an id is absent, naming the field in the
 * quoted text. castView checks the view against the field type.
 */
package tw.mivetra.easyreader.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import tw.mivetra.easyreader.R;

public class LoginFrag$$ViewBinder<T extends LoginFrag> implements ButterKnife.ViewBinder<T> {

  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.login_username, "field 'mUsername'");
    target.mUsername = (EditText) finder.castView(view, R.id.login_username, "field 'mUsername'");
    view = finder.findRequiredView(source, R.id.login_pass, "field 'mPassword'");
    target.mPassword = (EditText) finder.castView(view, R.id.login_pass, "field 'mPassword'");
    view = finder.findRequiredView(source, R.id.question, "field 'mQuestion'");
    target.mQuestion = (Spinner) finder.castView(view, R.id.question, "field 'mQuestion'");
    view = finder.findRequiredView(source, R.id.answer_panel, "field 'mAnswerPanel'");
    // Kept as a plain View, so no cast is needed.
    target.mAnswerPanel = view;
    view = finder.findRequiredView(source, R.id.login_answer, "field 'mAnswer'");
    target.mAnswer = (EditText) finder.castView(view, R.id.login_answer, "field 'mAnswer'");
    view = finder.findRequiredView(source, R.id.register, "field 'mRegister'");
    target.mRegister = (TextView) finder.castView(view, R.id.register, "field 'mRegister'");
    view = finder.findRequiredView(source, R.id.btn_login, "field 'mBtn'");
    target.mBtn = (Button) finder.castView(view, R.id.btn_login, "field 'mBtn'");
  }

  /**
   * Dropping every view reference lets the fragment outlive its view without holding it.
   */
  @Override public void unbind(T target) {
    target.mUsername = null;
    target.mPassword = null;
    target.mQuestion = null;
    target.mAnswerPanel = null;
    target.mAnswer = null;
    target.mRegister = null;
    target.mBtn = null;
  }
}

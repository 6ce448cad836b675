/*
 * Abstract data-binding holder for R.layout.fragment_login that exposes the layout's account,
 * password and answer inputs, its question spinner, the answer's TextInputLayout, a button and a
 * text view as final non-null fields. Every inflate overload reaches
 * ViewDataBinding.inflateInternal with that layout id, and bind wraps a view that is already
 * inflated. Because the class is abstract, the object returned is always a concrete subclass. It
 * keeps no state beyond the view references.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.google.android.material.textfield.TextInputLayout;

import tw.mivetra.easyreader.R;

/** Generated binding of R.layout.fragment_login. */
public abstract class FragmentLoginBinding extends ViewDataBinding {
  @NonNull
  public final Button loginButton;

  @NonNull
  public final EditText safeAnswerInput;

  @NonNull
  public final EditText passwordInput;

  @NonNull
  public final EditText accountInput;

  @NonNull
  public final TextInputLayout safeAnswerLayout;

  @NonNull
  public final Spinner safeQuestionSpinner;

  @NonNull
  public final TextView registerText;

  /**
   * A concrete subclass passes in the views it found in the inflated tree. _localFieldCount goes
   * straight to ViewDataBinding, and each view lands in a final field, so the references stay
   * fixed for the life of the binding.
   */
  protected FragmentLoginBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button loginButton,
      EditText safeAnswerInput,
      EditText passwordInput,
      EditText accountInput,
      TextInputLayout safeAnswerLayout,
      Spinner safeQuestionSpinner,
      TextView registerText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.loginButton = loginButton;
    this.safeAnswerInput = safeAnswerInput;
    this.passwordInput = passwordInput;
    this.accountInput = accountInput;
    this.safeAnswerLayout = safeAnswerLayout;
    this.safeQuestionSpinner = safeQuestionSpinner;
    this.registerText = registerText;
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Supplies DataBindingUtil's default component, which stays null unless the app has set one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the new view is added to root; with false, root only lends its layout
    // parameters.
    return ViewDataBinding.<FragmentLoginBinding>inflateInternal(inflater, R.layout.fragment_login, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    return ViewDataBinding.<FragmentLoginBinding>inflateInternal(inflater, R.layout.fragment_login, null, false, component);
  }

  public static FragmentLoginBinding bind(@NonNull View view) {
    // The library's generic result is cast to this type on return, so a view inflated from another
    // layout fails with ClassCastException. Unlike inflate, this method carries no @NonNull.
    return DataBindingUtil.bind(view);
  }
}

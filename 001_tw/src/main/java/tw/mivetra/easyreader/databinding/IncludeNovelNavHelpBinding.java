/*
 * Abstract data-binding holder for R.layout.include_novel_nav_help, a layout with no binding
 * variables. It only hands out final non-null references to three FrameLayouts, four separator
 * Views and the previous and next TextViews. Instances come from the inflate overloads, which all
 * reach ViewDataBinding.inflateInternal with that layout id, or from bind on an already inflated
 * view. The object returned is a concrete subclass, because this class is abstract.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;

/** Generated binding of R.layout.include_novel_nav_help. */
public abstract class IncludeNovelNavHelpBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout novelNavHelpJump;

  @NonNull
  public final FrameLayout novelNavHelpMenu;

  @NonNull
  public final FrameLayout novelNavHelpToc;

  @NonNull
  public final View novelNavSepBorder;

  @NonNull
  public final View novelNavSepLeft;

  @NonNull
  public final View novelNavSepPage;

  @NonNull
  public final View novelNavSepRight;

  @NonNull
  public final TextView novelNavTextNext;

  @NonNull
  public final TextView novelNavTextPrev;

  /**
   * Fields are assigned in parameter order, so a subclass must pass the views in exactly this
   * sequence. Swapping two FrameLayout or two View arguments would still compile and would swap
   * the references.
   */
  protected IncludeNovelNavHelpBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout novelNavHelpJump,
      FrameLayout novelNavHelpMenu,
      FrameLayout novelNavHelpToc,
      View novelNavSepBorder,
      View novelNavSepLeft,
      View novelNavSepPage,
      View novelNavSepRight,
      TextView novelNavTextNext,
      TextView novelNavTextPrev) {
    super(_bindingComponent, _root, _localFieldCount);
    this.novelNavHelpJump = novelNavHelpJump;
    this.novelNavHelpMenu = novelNavHelpMenu;
    this.novelNavHelpToc = novelNavHelpToc;
    this.novelNavSepBorder = novelNavSepBorder;
    this.novelNavSepLeft = novelNavSepLeft;
    this.novelNavSepPage = novelNavSepPage;
    this.novelNavSepRight = novelNavSepRight;
    this.novelNavTextNext = novelNavTextNext;
    this.novelNavTextPrev = novelNavTextPrev;
  }

  @NonNull
  public static IncludeNovelNavHelpBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // The three-argument form is the four-argument one with DataBindingUtil's default component
    // filled in.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static IncludeNovelNavHelpBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<IncludeNovelNavHelpBinding>inflateInternal(inflater, R.layout.include_novel_nav_help, root, attachToRoot, component);
  }

  @NonNull
  public static IncludeNovelNavHelpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static IncludeNovelNavHelpBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflates with no parent and no attach, so the caller must add the root view where it
    // belongs.
    return ViewDataBinding.<IncludeNovelNavHelpBinding>inflateInternal(inflater, R.layout.include_novel_nav_help, null, false, component);
  }

  public static IncludeNovelNavHelpBinding bind(@NonNull View view) {
    // A view from any other layout fails the implicit cast to IncludeNovelNavHelpBinding with
    // ClassCastException.
    return DataBindingUtil.bind(view);
  }
}

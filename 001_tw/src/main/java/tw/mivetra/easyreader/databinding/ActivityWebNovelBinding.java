/*
 * Describes the web-novel activity binding. Its only view field is content, which is itself a
 * binding for an included view-pager layout. It has no bindable variables. The inflate overloads
 * differ only in whether they add DataBindingUtil's default component and whether they take a
 * parent. All of them reach inflateInternal with R.layout.activity_web_novel.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;

/** Generated binding of R.layout.activity_web_novel. */
public abstract class ActivityWebNovelBinding extends ViewDataBinding {
  /**
   * content is a nested binding rather than a plain view. Its own fields give access to the
   * included layout's views.
   */
  @NonNull
  public final IncludeViewpagerBinding content;

  protected ActivityWebNovelBinding(Object _bindingComponent, View _root, int _localFieldCount,
      IncludeViewpagerBinding content) {
    super(_bindingComponent, _root, _localFieldCount);
    // The nested binding is built by the subclass before this constructor runs and is stored
    // unchanged.
    this.content = content;
  }

  @NonNull
  public static ActivityWebNovelBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Adds the default component so callers without one get the same inflation path as the
    // four-argument overload.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static ActivityWebNovelBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityWebNovelBinding>inflateInternal(inflater, R.layout.activity_web_novel, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityWebNovelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static ActivityWebNovelBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflates with no parent and attachToRoot false, and returns the binding of a detached
    // hierarchy.
    return ViewDataBinding.<ActivityWebNovelBinding>inflateInternal(inflater, R.layout.activity_web_novel, null, false, component);
  }

  public static ActivityWebNovelBinding bind(@NonNull View view) {
    // Asks DataBindingUtil for the binding of a view inflated from activity_web_novel.
    return DataBindingUtil.bind(view);
  }
}

/*
 * Gives typed access to the my-novels layout, which exposes only a TabLayout and a ViewPager and
 * has no view-model variable. Inflate overloads without a component fall back to DataBindingUtil's
 * default. All of them end in inflateInternal with R.layout.frag_mynovels, and bind attaches to a
 * view that is already inflated.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;

import tw.mivetra.easyreader.R;

/** Generated binding of R.layout.frag_mynovels. */
public abstract class FragMynovelsBinding extends ViewDataBinding {
  /**
   * Found through its id by the subclass's mapBindings. Nothing in this binding sets its content,
   * so callers fill the tabs themselves.
   */
  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final ViewPager viewPager;

  /**
   * FragMynovelsBindingImpl passes 0 as the field count because nothing in this layout is bound to
   * data.
   */
  protected FragMynovelsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TabLayout tabLayout,
      ViewPager viewPager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.tabLayout = tabLayout;
    this.viewPager = viewPager;
  }

  @NonNull
  public static FragMynovelsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FragMynovelsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragMynovelsBinding>inflateInternal(inflater, R.layout.frag_mynovels, root, attachToRoot, component);
  }

  @NonNull
  public static FragMynovelsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FragMynovelsBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Root is null and attachToRoot is false, so the caller must add the returned root view to a
    // parent itself.
    return ViewDataBinding.<FragMynovelsBinding>inflateInternal(inflater, R.layout.frag_mynovels, null, false, component);
  }

  public static FragMynovelsBinding bind(@NonNull View view) {
    return DataBindingUtil.bind(view);
  }
}

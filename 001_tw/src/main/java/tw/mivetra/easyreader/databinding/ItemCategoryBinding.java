/*
 * Declares the abstract binding for a category list row: one TextView handle plus category and
 * viewModel variables whose setters a subclass implements. Callers inflate item_category through a
 * static inflate method, then set both variables, and the subclass turns each set into a rebind.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.NovelCategory;
import tw.mivetra.easyreader.ui.sites.CategoriesFragVM;

public abstract class ItemCategoryBinding extends ViewDataBinding {
  @NonNull
  public final TextView cName;

  @Bindable
  protected NovelCategory mCategory;

  @Bindable
  protected CategoriesFragVM mViewModel;

  /**
   * _localFieldCount is the number of observed LiveData slots; the subclass passes 0.
   */
  protected ItemCategoryBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView cName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cName = cName;
  }

  public abstract void setCategory(@Nullable NovelCategory category);

  public abstract void setViewModel(@Nullable CategoriesFragVM viewModel);

  @NonNull
  public static ItemCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default binding component; the four-argument overload lets a caller supply its own.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ItemCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemCategoryBinding>inflateInternal(inflater, R.layout.item_category, root, attachToRoot, component
        );
  }
}

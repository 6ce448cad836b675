/*
 * Declares the typed handle for the frag_bookshelf layout, exposing a guideline, a recycler view,
 * a sort-order text view and two SwipeRefreshLayouts, plus one bindable BookshelfFragVM view
 * model. setViewModel is abstract; the implementing class uses the model to observe its LiveData
 * and update a message view that is not exposed here. refreshLayout and swipeRefreshLayout share a
 * type, so callers pick by field name, and the implementing class fills them from different view
 * ids. Inflate overloads without a component use the default one.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.mynovels.BookshelfFragVM;

/** Generated binding of R.layout.frag_bookshelf. */
public abstract class FragBookshelfBinding extends ViewDataBinding {
  @NonNull
  public final Guideline guideline;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Filled from the refresh_layout id; it is a separate view from swipeRefreshLayout despite the
   * same type.
   */
  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final TextView sortOrderInfo;

  /**
   * Filled from the swipe_refresh_layout id.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  /**
   * Null until setViewModel is called; the binding pass treats null as having no data.
   */
  @Bindable
  protected BookshelfFragVM mViewModel;

  /**
   * Two parameters are SwipeRefreshLayouts, so swapping them compiles but exchanges the fields.
   */
  protected FragBookshelfBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Guideline guideline,
      RecyclerView recyclerView,
      SwipeRefreshLayout refreshLayout,
      TextView sortOrderInfo,
      SwipeRefreshLayout swipeRefreshLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.guideline = guideline;
    this.recyclerView = recyclerView;
    this.refreshLayout = refreshLayout;
    this.sortOrderInfo = sortOrderInfo;
    this.swipeRefreshLayout = swipeRefreshLayout;
  }

  /**
   * Abstract so the implementation can mark the binding dirty and re-read the model's LiveData on
   * the next pass.
   */
  public abstract void setViewModel(@Nullable BookshelfFragVM viewModel);

  @Nullable
  public BookshelfFragVM getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragBookshelfBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FragBookshelfBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, root only supplies layout parameters.
    return ViewDataBinding.<FragBookshelfBinding>inflateInternal(inflater, R.layout.frag_bookshelf, root, attachToRoot, component);
  }

  @NonNull
  public static FragBookshelfBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FragBookshelfBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflates detached, with a null parent.
    return ViewDataBinding.<FragBookshelfBinding>inflateInternal(inflater, R.layout.frag_bookshelf, null, false, component);
  }

  /**
   * Finds or creates the binding for a view already inflated from this layout.
   */
  public static FragBookshelfBinding bind(@NonNull View view) {
    return DataBindingUtil.bind(view);
  }
}

/*
 * Declares the view fields and inflate and bind entry points for the frag_search_novels layout,
 * and holds the SearchNovelsFragVM variable in mViewModel. A concrete subclass fills the five
 * final view references through the protected constructor and implements setViewModel; callers get
 * an instance from one of the inflate overloads or from bind.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.sites.SearchNovelsFragVM;

/** Generated binding of R.layout.frag_search_novels. */
public abstract class FragSearchNovelsBinding extends ViewDataBinding {
  @NonNull
  public final EditText focusView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final Spinner searchTypeSpinner;

  @NonNull
  public final SearchView searchView;

  @Bindable
  protected SearchNovelsFragVM mViewModel;

  /**
   * _localFieldCount tells the base class how many observable slots the subclass will register;
   * the views arrive already cast from the mapped bindings array, in field order rather than array
   * order.
   */
  protected FragSearchNovelsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      EditText focusView,
      RecyclerView recyclerView,
      SwipeRefreshLayout refreshLayout,
      Spinner searchTypeSpinner,
      SearchView searchView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.focusView = focusView;
    this.recyclerView = recyclerView;
    this.refreshLayout = refreshLayout;
    this.searchTypeSpinner = searchTypeSpinner;
    this.searchView = searchView;
  }

  /**
   * Implementations store the model in mViewModel and schedule a rebind so the bound views pick up
   * its values.
   */
  public abstract void setViewModel(@Nullable SearchNovelsFragVM viewModel);

  @Nullable
  public SearchNovelsFragVM getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragSearchNovelsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Falls back to the default DataBindingComponent kept by DataBindingUtil, which is null unless
    // one was set.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FragSearchNovelsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // attachToRoot works as in LayoutInflater: when true the inflated layout is added to root.
    return ViewDataBinding.<FragSearchNovelsBinding>inflateInternal(inflater, R.layout.frag_search_novels, root, attachToRoot, component);
  }

  @NonNull
  public static FragSearchNovelsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FragSearchNovelsBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflates with no parent and without attaching, so the caller adds the returned root view
    // itself.
    return ViewDataBinding.<FragSearchNovelsBinding>inflateInternal(inflater, R.layout.frag_search_novels, null, false, component);
  }

  public static FragSearchNovelsBinding bind(@NonNull View view) {
    // view must be the root of a frag_search_novels layout; an existing binding tagged on it is
    // returned instead of a new one.
    return DataBindingUtil.bind(view);
  }
}

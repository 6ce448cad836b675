/*
 * Declares the view fields and inflate and bind entry points for the fragment_bookmarks layout,
 * and holds the BookmarksFragVM variable in mViewModel. A concrete subclass fills the four final
 * view references through the protected constructor and implements setViewModel; callers get an
 * instance from an inflate overload or from bind.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.mynovels.BookmarksFragVM;

/** Generated binding of R.layout.fragment_bookmarks. */
public abstract class FragmentBookmarksBinding extends ViewDataBinding {
  @NonNull
  public final Guideline guideline;

  @NonNull
  public final ListView list;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @Bindable
  protected BookmarksFragVM mViewModel;

  /**
   * _localFieldCount is the number of observable slots the subclass will register; the views
   * arrive already cast and in field order, whatever their array indexes.
   */
  protected FragmentBookmarksBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Guideline guideline,
      ListView list,
      RecyclerView recyclerView,
      SwipeRefreshLayout refreshLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.guideline = guideline;
    this.list = list;
    this.recyclerView = recyclerView;
    this.refreshLayout = refreshLayout;
  }

  /**
   * Implementations store the model in mViewModel and schedule a rebind.
   */
  public abstract void setViewModel(@Nullable BookmarksFragVM viewModel);

  @Nullable
  public BookmarksFragVM getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentBookmarksBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Uses the default DataBindingComponent from DataBindingUtil, which is null unless one was
    // set.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FragmentBookmarksBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true the inflated layout is added to root, as with LayoutInflater.
    return ViewDataBinding.<FragmentBookmarksBinding>inflateInternal(inflater, R.layout.fragment_bookmarks, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentBookmarksBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FragmentBookmarksBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflates with no parent and without attaching, leaving the caller to add the root view.
    return ViewDataBinding.<FragmentBookmarksBinding>inflateInternal(inflater, R.layout.fragment_bookmarks, null, false, component);
  }

  public static FragmentBookmarksBinding bind(@NonNull View view) {
    // view must be the root of a fragment_bookmarks layout; an existing binding tagged on it is
    // returned instead of a new one.
    return DataBindingUtil.bind(view);
  }
}

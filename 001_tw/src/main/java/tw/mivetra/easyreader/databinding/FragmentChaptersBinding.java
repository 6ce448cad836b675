/*
 * Declares the thirteen view fields and the inflate and bind entry points for the
 * fragment_chapters layout, and holds a BaseChaptersFragVM in mViewModel. The view references are
 * final and set once by the protected constructor; a concrete subclass supplies them and
 * implements setViewModel, and callers get an instance from an inflate overload or from bind.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.novel.BaseChaptersFragVM;

/** Generated binding of R.layout.fragment_chapters. */
public abstract class FragmentChaptersBinding extends ViewDataBinding {
  @NonNull
  public final ImageView navHelp;

  @NonNull
  public final FrameLayout mFrame;

  @NonNull
  public final LinearLayout sideBar;

  @NonNull
  public final ListView list;

  @NonNull
  public final SwipeRefreshLayout mSwipeRefresh;

  @NonNull
  public final TextView battery;

  @NonNull
  public final TextView clock;

  @NonNull
  public final TextView mTitleView;

  @NonNull
  public final FrameLayout content;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final LinearLayout statusInfo;

  @NonNull
  public final TextView time;

  @NonNull
  public final TextView tocLabel;

  @Bindable
  protected BaseChaptersFragVM mViewModel;

  /**
   * _localFieldCount is the number of observable slots the subclass registers; the thirteen views
   * must be passed in this parameter order, since each is stored straight into the field of the
   * same name.
   */
  protected FragmentChaptersBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView navHelp,
      FrameLayout mFrame,
      LinearLayout sideBar,
      ListView list,
      SwipeRefreshLayout mSwipeRefresh,
      TextView battery,
      TextView clock,
      TextView mTitleView,
      FrameLayout content,
      LinearLayout header,
      LinearLayout statusInfo,
      TextView time,
      TextView tocLabel) {
    super(_bindingComponent, _root, _localFieldCount);
    this.navHelp = navHelp;
    this.mFrame = mFrame;
    this.sideBar = sideBar;
    this.list = list;
    this.mSwipeRefresh = mSwipeRefresh;
    this.battery = battery;
    this.clock = clock;
    this.mTitleView = mTitleView;
    this.content = content;
    this.header = header;
    this.statusInfo = statusInfo;
    this.time = time;
    this.tocLabel = tocLabel;
  }

  /**
   * Implementations store the model in mViewModel and schedule a rebind so the bound views pick up
   * its values.
   */
  public abstract void setViewModel(@Nullable BaseChaptersFragVM viewModel);

  @Nullable
  public BaseChaptersFragVM getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentChaptersBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Uses the default DataBindingComponent from DataBindingUtil, which is null unless one was
    // set.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FragmentChaptersBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true the inflated layout is added to root, as with LayoutInflater; root
    // may be null.
    return ViewDataBinding.<FragmentChaptersBinding>inflateInternal(inflater, R.layout.fragment_chapters, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentChaptersBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the overload below with the default component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FragmentChaptersBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflates with no parent and without attaching, so the caller adds the returned root view
    // itself.
    return ViewDataBinding.<FragmentChaptersBinding>inflateInternal(inflater, R.layout.fragment_chapters, null, false, component);
  }

  public static FragmentChaptersBinding bind(@NonNull View view) {
    // view must be the root of a fragment_chapters layout; an existing binding tagged on it is
    // returned instead of a new one.
    return DataBindingUtil.bind(view);
  }
}

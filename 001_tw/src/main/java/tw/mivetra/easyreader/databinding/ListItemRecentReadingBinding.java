/*
 * Abstract data-binding holder for a recent-reading list row. It holds final references to the
 * cover, site and text views, plus five binding variables: the RecentReadingData holder, a filter
 * string, two Boolean flags and a TouchDelegateRunnable. All five setters are abstract, leaving a
 * concrete subclass to store the protected fields; the getters here return those fields, which
 * stay null until set. Rows are made with inflate using R.layout.list_item_recent_reading, or by
 * bind on an existing view.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.RecentReadingData;
import tw.mivetra.easyreader.ui.widget.TouchDelegateRunnable;

/** Generated binding of R.layout.list_item_recent_reading. */
public abstract class ListItemRecentReadingBinding extends ViewDataBinding {
  @NonNull
  public final TextView authorView;

  @NonNull
  public final ImageView coverView;

  @NonNull
  public final TextView lastChapterView;

  @NonNull
  public final ImageView siteView;

  @NonNull
  public final TextView siteLabelView;

  @NonNull
  public final TextView tagView;

  @NonNull
  public final TextView timeView;

  @NonNull
  public final TextView titleView;

  /**
   * The two flags are boxed Booleans, so callers see three states: true, false, and null before
   * any set.
   */
  @Bindable
  protected Boolean selDrawerOpen;

  @Bindable
  protected String filter;

  @Bindable
  protected RecentReadingData holder;

  @Bindable
  protected Boolean touched;

  /**
   * Holds a TouchDelegateRunnable object rather than a view, so the binding keeps a reference to
   * it for as long as the variable stays set.
   */
  @Bindable
  protected TouchDelegateRunnable touchHandler;

  /**
   * Parameters are assigned field by field in this exact order. siteView is an ImageView and
   * siteLabelView a TextView, so swapping the two site arguments would not compile.
   */
  protected ListItemRecentReadingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView authorView,
      ImageView coverView,
      TextView lastChapterView,
      ImageView siteView,
      TextView siteLabelView,
      TextView tagView,
      TextView timeView,
      TextView titleView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.authorView = authorView;
    this.coverView = coverView;
    this.lastChapterView = lastChapterView;
    this.siteView = siteView;
    this.siteLabelView = siteLabelView;
    this.tagView = tagView;
    this.timeView = timeView;
    this.titleView = titleView;
  }

  public abstract void setSelDrawerOpen(@Nullable Boolean selDrawerOpen);

  @Nullable
  public Boolean getSelDrawerOpen() {
    return selDrawerOpen;
  }

  public abstract void setFilter(@Nullable String filter);

  @Nullable
  public String getFilter() {
    return filter;
  }

  public abstract void setHolder(@Nullable RecentReadingData holder);

  @Nullable
  public RecentReadingData getHolder() {
    return holder;
  }

  public abstract void setTouched(@Nullable Boolean touched);

  @Nullable
  public Boolean getTouched() {
    return touched;
  }

  public abstract void setTouchHandler(@Nullable TouchDelegateRunnable touchHandler);

  @Nullable
  public TouchDelegateRunnable getTouchHandler() {
    return touchHandler;
  }

  @NonNull
  public static ListItemRecentReadingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static ListItemRecentReadingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // attachToRoot decides whether the row is added to root at once or only takes its layout
    // parameters from it.
    return ViewDataBinding.<ListItemRecentReadingBinding>inflateInternal(inflater, R.layout.list_item_recent_reading, root, attachToRoot, component);
  }

  @NonNull
  public static ListItemRecentReadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static ListItemRecentReadingBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    return ViewDataBinding.<ListItemRecentReadingBinding>inflateInternal(inflater, R.layout.list_item_recent_reading, null, false, component);
  }

  public static ListItemRecentReadingBinding bind(@NonNull View view) {
    // Returns the binding cast to ListItemRecentReadingBinding; a view from any other layout fails
    // with ClassCastException.
    return DataBindingUtil.bind(view);
  }
}

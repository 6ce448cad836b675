/*
 * Holds the three views of an EPub chapter row and its bindable EPubChapter and
 * EPubChaptersFragVM. The concrete subclass implements the setters, and the static inflate methods
 * inflate R.layout.list_item_epub_chapter and cast the result to this type.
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
import tw.mivetra.easyreader.dao.EPubChapter;
import tw.mivetra.easyreader.ui.novel.EPubChaptersFragVM;

public abstract class ListItemEpubChapterBinding extends ViewDataBinding {
  @NonNull
  public final ImageView icon;

  @NonNull
  public final View separator;

  @NonNull
  public final TextView titleView;

  @Bindable
  protected EPubChapter mChapter;

  @Bindable
  protected EPubChaptersFragVM mViewModel;

  /**
   * The parameters downloading, divider and title are stored as icon, separator and titleView, so
   * a subclass must pass its views in that order.
   */
  protected ListItemEpubChapterBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView downloading, View divider, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.icon = downloading;
    this.separator = divider;
    this.titleView = title;
  }

  public abstract void setChapter(@Nullable EPubChapter Chapter);

  public abstract void setViewModel(@Nullable EPubChaptersFragVM ViewModel);

  @NonNull
  public static ListItemEpubChapterBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup root, boolean attachToRoot) {
    // Uses DataBindingUtil's default component; the four-argument overload lets a caller supply
    // its own.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ListItemEpubChapterBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    return (ListItemEpubChapterBinding)ViewDataBinding.inflateInternal(inflater, R.layout.list_item_epub_chapter, root, attachToRoot, bindingComponent);
  }
}

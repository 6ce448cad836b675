/*
 * Declares the chapter row binding: six views exposed to callers, the Chapter and
 * WebChaptersFragVM variables a subclass binds, and inflate helpers for list_item_chapter.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.Chapter;
import tw.mivetra.easyreader.ui.novel.WebChaptersFragVM;

public abstract class ListItemChapterBinding extends ViewDataBinding {
  public final View dividerView;

  public final ImageView bookmarkIcon;

  public final LinearLayout contentLayout;

  public final ImageView spacer;

  public final View icon;

  public final TextView titleText;

  protected Chapter mChapter;

  protected WebChaptersFragVM mViewModel;

  protected ListItemChapterBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View dividerView, ImageView iconView, LinearLayout mainLayout, ImageView readIcon,
      View selectionView, TextView titleText) {
    super(_bindingComponent, _root, _localFieldCount);
    // Constructor parameters are stored under different field names: iconView becomes
    // bookmarkIcon, mainLayout contentLayout, readIcon spacer and selectionView icon.
    this.dividerView = dividerView;
    this.bookmarkIcon = iconView;
    this.contentLayout = mainLayout;
    this.spacer = readIcon;
    this.icon = selectionView;
    this.titleText = titleText;
  }

  public abstract void setChapter(Chapter Chapter);

  public abstract void setViewModel(WebChaptersFragVM ViewModel);

  public static ListItemChapterBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    // Uses the default binding component from DataBindingUtil.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  public static ListItemChapterBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    // inflateInternal inflates the layout and returns the binding created for it, cast to this
    // type.
    return (ListItemChapterBinding) ViewDataBinding.inflateInternal(inflater, R.layout.list_item_chapter, root, attachToRoot, component);
  }
}

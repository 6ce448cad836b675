/*
 * Declares the bookshelf row binding: the three TextViews exposed to callers, the variables a
 * subclass binds (author, novel name, subtitle, LocalNovelLog and BookshelfFragVM) and inflate
 * helpers. Callers inflate through it and set variables via the abstract setters, which
 * ListItemBookshelfBindingImpl implements.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.LocalNovelLog;
import tw.mivetra.easyreader.ui.mynovels.BookshelfFragVM;

public abstract class ListItemBookshelfBinding extends ViewDataBinding {
  public final TextView countText;

  public final TextView subtitleText;

  public final TextView titleText;

  protected String mAuthor;

  protected String mNovelName;

  protected LocalNovelLog mNovelLog;

  protected String mSubtitle;

  protected BookshelfFragVM mViewModel;

  protected ListItemBookshelfBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView countText, TextView subtitleText, TextView titleText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.countText = countText;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
  }

  public abstract void setAuthor(String Author);

  public abstract void setNovelName(String NovelName);

  public abstract void setNovelLog(LocalNovelLog NovelLog);

  public abstract void setSubtitle(String Subtitle);

  public abstract void setBookshelfViewModel(BookshelfFragVM Viewmodel);

  public static ListItemBookshelfBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    // Delegates to the four-argument form with DataBindingUtil's default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  public static ListItemBookshelfBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    // inflateInternal inflates list_item_bookshelf and returns the binding created for that
    // layout, cast to this type.
    return (ListItemBookshelfBinding) ViewDataBinding.inflateInternal(inflater, R.layout.list_item_bookshelf, root, attachToRoot, component);
  }
}

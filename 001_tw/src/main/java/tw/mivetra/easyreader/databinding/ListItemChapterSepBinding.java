/*
 * Declares the TextView and the bindable text of a chapter-list separator row, plus static inflate
 * methods; the concrete subclass supplies setText and the rebind logic.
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

public abstract class ListItemChapterSepBinding extends ViewDataBinding {
  @NonNull
  public final TextView textView;

  @Bindable
  protected String mText;

  protected ListItemChapterSepBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView textView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.textView = textView;
  }

  /**
   * Implementations store the text and schedule a rebind rather than updating the view at once.
   */
  public abstract void setText(@Nullable String Text);

  @NonNull
  public static ListItemChapterSepBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ListItemChapterSepBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // Inflates R.layout.list_item_chapter_sep and casts the binding created for it. The
    // three-argument form passes DataBindingUtil's default component.
    return (ListItemChapterSepBinding)ViewDataBinding.inflateInternal(inflater, R.layout.list_item_chapter_sep, root, attachToRoot, bindingComponent);
  }
}
